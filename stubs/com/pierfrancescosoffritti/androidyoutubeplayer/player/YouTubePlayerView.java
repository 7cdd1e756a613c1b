// Stand-in for the YouTube web player library's YouTubePlayerView (that version is not served); it plays nothing.
// While "playing", the position runs on SystemClock and is reported every 100 ms, as the web player
// reports its current second; the video's length is not known here, so it never ends.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
    private Player mPlayer;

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
    // A new player replaces the view's earlier one, which stops.
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        // The handleNetworkEvents argument is ignored in this stub, unlike the library, which uses
        // it to watch for network changes; no web page loads here, so onReady is posted at once
        // instead of after the player page has loaded.
        if (mPlayer != null) {
            mPlayer.release();
        }
        final Player player = new Player();
        mPlayer = player;
        mHandler.post(() -> initListener.onInitSuccess(player));
        player.dispatch(YouTubePlayerListener::onReady);
    }

    public PlayerUIController getPlayerUIController() {
        return mPlayerUIController;
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Here only the flag changes and the listeners are told; the library's view also resizes
     * itself to fill its parent.
     */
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
        private static final long TICK_MS = 100;

        private final List<YouTubePlayerListener> mListeners = new ArrayList<>();
        private final Runnable mTick = this::tick;
        private PlayerConstants.PlayerState mState = PlayerConstants.PlayerState.UNSTARTED;
        private String mVideoId;
        // Seconds at mPlayStartTime; while playing the position runs on from there.
        private float mSecond;
        private long mPlayStartTime;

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

        private float currentSecond() {
            if (mState != PlayerConstants.PlayerState.PLAYING) {
                return mSecond;
            }
            return mSecond + (SystemClock.elapsedRealtime() - mPlayStartTime) / 1000f;
        }

        private void reportSecond() {
            float second = currentSecond();
            dispatch(listener -> listener.onCurrentSecond(second));
        }

        private void tick() {
            if (mState == PlayerConstants.PlayerState.PLAYING) {
                reportSecond();
                mHandler.postDelayed(mTick, TICK_MS);
            }
        }

        void release() {
            mHandler.removeCallbacks(mTick);
            mListeners.clear();
            mVideoId = null;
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
            mHandler.removeCallbacks(mTick);
            mVideoId = videoId;
            float second = Math.max(0, startSeconds);
            mSecond = second;
            dispatch(listener -> listener.onVideoId(videoId));
            dispatch(listener -> listener.onCurrentSecond(second));
            setState(PlayerConstants.PlayerState.VIDEO_CUED);
        }

        @Override
        public void play() {
            if (mVideoId == null || mState == PlayerConstants.PlayerState.PLAYING) {
                return;
            }
            mPlayStartTime = SystemClock.elapsedRealtime();
            setState(PlayerConstants.PlayerState.PLAYING);
            mHandler.removeCallbacks(mTick);
            mHandler.postDelayed(mTick, TICK_MS);
        }

        @Override
        public void pause() {
            if (mState != PlayerConstants.PlayerState.PLAYING) {
                return;
            }
            mSecond = currentSecond();
            mHandler.removeCallbacks(mTick);
            setState(PlayerConstants.PlayerState.PAUSED);
            reportSecond();
        }

        /**
         * The volume is ignored in this stub, whereas in the library this call sets the web
         * player's volume.
         */
        @Override
        public void setVolume(int volumePercent) {
        }

        @Override
        public void seekTo(float time) {
            mSecond = Math.max(0, time);
            mPlayStartTime = SystemClock.elapsedRealtime();
            reportSecond();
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
