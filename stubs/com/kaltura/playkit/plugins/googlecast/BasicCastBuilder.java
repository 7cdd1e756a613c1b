// Stand-in for the cast plugin's BasicCastBuilder: keeps the cast values and builds a MediaInfo.
package com.kaltura.playkit.plugins.googlecast;

import com.google.android.gms.cast.MediaInfo;

public abstract class BasicCastBuilder {

    public enum StreamType {
        VOD
    }

    String mMwEmbedUrl;
    String mPartnerId;
    String mUiConfId;
    String mMediaEntryId;
    StreamType mStreamType;

    public BasicCastBuilder setMwEmbedUrl(String mwEmbedUrl) {
        mMwEmbedUrl = mwEmbedUrl;
        return this;
    }

    public BasicCastBuilder setPartnerId(String partnerId) {
        mPartnerId = partnerId;
        return this;
    }

    public BasicCastBuilder setUiConfId(String uiConfId) {
        mUiConfId = uiConfId;
        return this;
    }

    public BasicCastBuilder setMediaEntryId(String mediaEntryId) {
        mMediaEntryId = mediaEntryId;
        return this;
    }

    public BasicCastBuilder setStreamType(StreamType streamType) {
        mStreamType = streamType;
        return this;
    }

    /**
     * In this stub, build ignores every value set above and returns an empty MediaInfo. The
     * plugin's builder builds from those values.
     */
    public MediaInfo build() {
        return new MediaInfo();
    }
}
