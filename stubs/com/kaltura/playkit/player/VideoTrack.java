// Stand-in for the player SDK's VideoTrack: bitrate in bits per second (0 when unknown: the adaptive
// track) and size in pixels (0 when unknown).
package com.kaltura.playkit.player;

public class VideoTrack extends BaseTrack {

    private final long mBitrate;
    private final int mWidth;
    private final int mHeight;

    public VideoTrack(String uniqueId, long bitrate, int width, int height) {
        super(uniqueId);
        mBitrate = bitrate;
        mWidth = width;
        mHeight = height;
    }

    public long getBitrate() {
        return mBitrate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
