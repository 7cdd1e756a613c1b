// Stand-in for the player SDK's PKMediaEntry: id, name, duration in milliseconds, type and sources.
// Nothing is decoded here, so the media's own renditions, audio languages and captions, which a
// player reads from the stream, are carried on the entry (setMediaTracks) by the media provider.
package com.kaltura.playkit;

import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.player.VideoTrack;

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
    private List<VideoTrack> mVideoTracks;
    private List<AudioTrack> mAudioTracks;
    private List<TextTrack> mTextTracks;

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

    /**
     * Stand-in only: the renditions, audio languages and captions the media holds; null lists when
     * nothing is known of the media beyond its sources.
     */
    public PKMediaEntry setMediaTracks(List<VideoTrack> videoTracks, List<AudioTrack> audioTracks, List<TextTrack> textTracks) {
        mVideoTracks = videoTracks;
        mAudioTracks = audioTracks;
        mTextTracks = textTracks;
        return this;
    }

    public List<VideoTrack> getMediaVideoTracks() {
        return mVideoTracks;
    }

    public List<AudioTrack> getMediaAudioTracks() {
        return mAudioTracks;
    }

    public List<TextTrack> getMediaTextTracks() {
        return mTextTracks;
    }
}
