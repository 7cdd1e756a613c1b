// Stand-in for the player SDK's VideoTrack (bitrate in bits per second, 0 when unknown).
package com.kaltura.playkit.player;

public class VideoTrack extends BaseTrack {

    private final long mBitrate;

    public VideoTrack(String uniqueId, long bitrate) {
        super(uniqueId);
        mBitrate = bitrate;
    }

    public long getBitrate() {
        return mBitrate;
    }
}
