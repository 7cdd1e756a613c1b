// Stand-in for the player SDK's PKMediaConfig: the entry to play and the start position in seconds.
package com.kaltura.playkit;

public class PKMediaConfig {

    private PKMediaEntry mMediaEntry;
    private Long mStartPosition;

    public PKMediaConfig setMediaEntry(PKMediaEntry mediaEntry) {
        mMediaEntry = mediaEntry;
        return this;
    }

    public PKMediaEntry getMediaEntry() {
        return mMediaEntry;
    }

    public PKMediaConfig setStartPosition(Long startPosition) {
        mStartPosition = startPosition;
        return this;
    }

    public Long getStartPosition() {
        return mStartPosition;
    }
}
