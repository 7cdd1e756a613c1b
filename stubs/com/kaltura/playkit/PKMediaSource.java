// Stand-in for the player SDK's PKMediaSource: one playable URL of an entry and its format.
package com.kaltura.playkit;

public class PKMediaSource {

    private String mId;
    private String mUrl;
    private PKMediaFormat mMediaFormat;

    public PKMediaSource setId(String id) {
        mId = id;
        return this;
    }

    public String getId() {
        return mId;
    }

    public PKMediaSource setUrl(String url) {
        mUrl = url;
        return this;
    }

    public String getUrl() {
        return mUrl;
    }

    public PKMediaSource setMediaFormat(PKMediaFormat mediaFormat) {
        mMediaFormat = mediaFormat;
        return this;
    }

    public PKMediaFormat getMediaFormat() {
        return mMediaFormat;
    }
}
