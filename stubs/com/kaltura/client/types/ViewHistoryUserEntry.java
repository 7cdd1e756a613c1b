// Stand-in for the API client's view history user entry type (the real client is not available here).
package com.kaltura.client.types;

public class ViewHistoryUserEntry extends UserEntry {
    private Integer mLastTimeReached;
    private String mPlaybackContext;
    private String mExtendedStatus;

    public Integer getLastTimeReached() {
        return mLastTimeReached;
    }

    public void setLastTimeReached(Integer lastTimeReached) {
        mLastTimeReached = lastTimeReached;
    }

    public String getPlaybackContext() {
        return mPlaybackContext;
    }

    public void setPlaybackContext(String playbackContext) {
        mPlaybackContext = playbackContext;
    }

    public String getExtendedStatus() {
        return mExtendedStatus;
    }

    public void setExtendedStatus(String extendedStatus) {
        mExtendedStatus = extendedStatus;
    }
}
