// Stand-in for the player SDK's PKMediaEntry: id, name, duration in milliseconds, type and sources.
package com.kaltura.playkit;

import java.util.List;

public class PKMediaEntry {

    public enum MediaEntryType {
        Vod, Live, Unknown
    }

    private String mId;
    private String mName;
    private long mDuration;
    private List<PKMediaSource> mSources;
    private MediaEntryType mMediaType;

    public PKMediaEntry setId(String id) {
        mId = id;
        return this;
    }

    public String getId() {
        return mId;
    }

    public PKMediaEntry setName(String name) {
        mName = name;
        return this;
    }

    public String getName() {
        return mName;
    }

    public PKMediaEntry setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public long getDuration() {
        return mDuration;
    }

    public PKMediaEntry setSources(List<PKMediaSource> sources) {
        mSources = sources;
        return this;
    }

    public List<PKMediaSource> getSources() {
        return mSources;
    }

    public PKMediaEntry setMediaType(MediaEntryType mediaType) {
        mMediaType = mediaType;
        return this;
    }

    public MediaEntryType getMediaType() {
        return mMediaType;
    }
}
