// Stand-in for the player SDK's VideoTrack: bitrate in bits per second (0 when unknown), size in pixels
// (0 when unknown); the adaptive track lets the player choose among the others.
package com.kaltura.playkit.player;

public class VideoTrack extends BaseTrack {

    private final long mBitrate;
    private final int mWidth;
    private final int mHeight;
    private final boolean mIsAdaptive;

    public VideoTrack(String uniqueId, long bitrate, int width, int height, boolean isAdaptive) {
        super(uniqueId);
        mBitrate = bitrate;
        mWidth = width;
        mHeight = height;
        mIsAdaptive = isAdaptive;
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

    public boolean isAdaptive() {
        return mIsAdaptive;
    }
}
