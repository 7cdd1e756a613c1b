// Stand-in for the YouTube web player library's YouTubePlayerView (that version is not served); it plays nothing.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class YouTubePlayerView extends FrameLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PlayerUIController mPlayerUIController = new PlayerUIController();
    private final List<YouTubePlayerFullScreenListener> mFullScreenListeners = new ArrayList<>();
    private boolean mIsFullScreen;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Player events arrive later on the main thread, as from the web player.
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        final Player player = new Player();
        mHandler.post(() -> initListener.onInitSuccess(player));
        player.dispatch(YouTubePlayerListener::onReady);
    }

    public PlayerUIController getPlayerUIController() {
        return mPlayerUIController;
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public void enterFullScreen() {
        if (mIsFullScreen) {
            return;
        }
        mIsFullScreen = true;
        for (YouTubePlayerFullScreenListener listener : new ArrayList<>(mFullScreenListeners)) {
            listener.onYouTubePlayerEnterFullScreen();
        }
    }

    public void exitFullScreen() {
        if (!mIsFullScreen) {
            return;
        }
        mIsFullScreen = false;
        for (YouTubePlayerFullScreenListener listener : new ArrayList<>(mFullScreenListeners)) {
            listener.onYouTubePlayerExitFullScreen();
        }
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return mFullScreenListeners.add(listener);
    }

    public boolean removeFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return mFullScreenListeners.remove(listener);
    }

    private final class Player implements YouTubePlayer {
        private final List<YouTubePlayerListener> mListeners = new ArrayList<>();
        private PlayerConstants.PlayerState mState = PlayerConstants.PlayerState.UNSTARTED;

        void dispatch(Consumer<YouTubePlayerListener> event) {
            mHandler.post(() -> {
                for (YouTubePlayerListener listener : new ArrayList<>(mListeners)) {
                    event.accept(listener);
                }
            });
        }

        private void setState(PlayerConstants.PlayerState state) {
            if (mState != state) {
                mState = state;
                dispatch(listener -> listener.onStateChange(state));
            }
        }

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            cueVideo(videoId, startSeconds);
            play();
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            if (videoId == null || videoId.isEmpty()) {
                dispatch(listener -> listener.onError(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST));
                return;
            }
            dispatch(listener -> listener.onVideoId(videoId));
            dispatch(listener -> listener.onCurrentSecond(startSeconds));
            setState(PlayerConstants.PlayerState.VIDEO_CUED);
        }

        @Override
        public void play() {
            setState(PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void pause() {
            setState(PlayerConstants.PlayerState.PAUSED);
        }

        @Override
        public void setVolume(int volumePercent) {
        }

        @Override
        public void seekTo(float time) {
            dispatch(listener -> listener.onCurrentSecond(time));
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return mListeners.add(listener);
        }

        @Override
        public boolean removeListener(YouTubePlayerListener listener) {
            return mListeners.remove(listener);
        }
    }
}
