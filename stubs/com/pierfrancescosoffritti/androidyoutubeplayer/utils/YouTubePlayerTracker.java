// Stand-in for the YouTube web player library's YouTubePlayerTracker (that version is not served).
package com.pierfrancescosoffritti.androidyoutubeplayer.utils;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;

public class YouTubePlayerTracker extends AbstractYouTubePlayerListener {
    private PlayerConstants.PlayerState mState = PlayerConstants.PlayerState.UNKNOWN;
    private float mCurrentSecond;
    private float mVideoDuration;
    private String mVideoId;

    @Override
    public void onStateChange(PlayerConstants.PlayerState state) {
        mState = state;
    }

    @Override
    public void onCurrentSecond(float second) {
        mCurrentSecond = second;
    }

    @Override
    public void onVideoDuration(float duration) {
        mVideoDuration = duration;
    }

    @Override
    public void onVideoId(String videoId) {
        mVideoId = videoId;
    }

    public PlayerConstants.PlayerState getState() {
        return mState;
    }

    public float getCurrentSecond() {
        return mCurrentSecond;
    }

    public float getVideoDuration() {
        return mVideoDuration;
    }

    public String getVideoId() {
        return mVideoId;
    }
}
