// Stand-in part of the player SDK: the player itself. Nothing is decoded or drawn; the position
// runs on SystemClock while playing and stops at the duration.
package com.kaltura.playkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.player.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;

class PlayerEngine implements Player, Player.Settings {

    private static final long TICK_MS = 100;

    Player mPositionSource = this;
    private final MessageBus mMessageBus;
    private final FrameLayout mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private PKMediaFormat mPreferredFormat;
    private PlayerState mState = PlayerState.IDLE;
    private PKMediaSource mSource;
    private long mDuration;
    private long mPosition;
    private long mPlayStartTime;
    private boolean mPlaying;
    private float mRate = 1f;

    PlayerEngine(Context context, MessageBus messageBus) {
        mMessageBus = messageBus;
        mView = new FrameLayout(context);
    }

    @Override
    public Settings getSettings() {
        return this;
    }

    @Override
    public Settings setPreferredMediaFormat(PKMediaFormat format) {
        mPreferredFormat = format;
        return this;
    }

    @Override
    public Settings setHideVideoViews(boolean hide) {
        // No video surface is drawn, so there is nothing to hide.
        return this;
    }

    @Override
    public void addEventListener(PKEvent.Listener<? extends PKEvent> listener, Enum... eventTypes) {
        for (Enum type : eventTypes) {
            mMessageBus.addListener(null, type, listener);
        }
    }

    @Override
    public void addStateChangedListener(PKEvent.Listener<? extends PKEvent> listener) {
        mMessageBus.addListener(null, PlayerEvent.Type.STATE_CHANGED, listener);
    }

    @Override
    public void prepare(PKMediaConfig mediaConfig) {
        halt();
        mSource = null;
        PKMediaEntry entry = mediaConfig.getMediaEntry();
        if (entry != null && entry.getSources() != null) {
            for (PKMediaSource source : entry.getSources()) {
                if (mSource == null || source.getMediaFormat() == mPreferredFormat && mSource.getMediaFormat() != mPreferredFormat) {
                    mSource = source;
                }
            }
        }
        if (mSource == null) {
            mMessageBus.post(new PlayerEvent.Error("No playable source"));
            return;
        }
        mDuration = entry.getDuration();
        Long start = mediaConfig.getStartPosition();
        mPosition = clamp(start == null ? 0 : start * 1000);
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.DURATION_CHANGE));
        mMessageBus.post(new PlayerEvent.TracksAvailable(new PKTracks(
                Collections.singletonList(new VideoTrack("Video:0,0,0", 0)),
                Collections.singletonList(new AudioTrack("Audio:0,0,0", null, null)),
                new ArrayList<TextTrack>())));
        changeState(PlayerState.READY);
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.CAN_PLAY));
    }

    @Override
    public void play() {
        if (mSource == null || mPlaying) {
            return;
        }
        mPlaying = true;
        mPlayStartTime = SystemClock.elapsedRealtime();
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.PLAY));
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.PLAYING));
        mHandler.post(mTick);
    }

    @Override
    public void pause() {
        if (mPlaying) {
            halt();
            mMessageBus.post(new PlayerEvent(PlayerEvent.Type.PAUSE));
        }
    }

    @Override
    public void replay() {
        if (mSource == null) {
            return;
        }
        seekTo(0);
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.REPLAY));
        play();
    }

    @Override
    public void stop() {
        if (mSource == null) {
            return;
        }
        halt();
        mSource = null;
        mPosition = 0;
        mDuration = 0;
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.STOPPED));
        changeState(PlayerState.IDLE);
    }

    @Override
    public void destroy() {
        halt();
        mSource = null;
    }

    @Override
    public void seekTo(long position) {
        if (mSource == null) {
            return;
        }
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.SEEKING));
        mPosition = clamp(position);
        mPlayStartTime = SystemClock.elapsedRealtime();
        mMessageBus.post(new PlayerEvent(PlayerEvent.Type.SEEKED));
        if (mPlaying) {
            mHandler.removeCallbacks(mTick);
            mHandler.post(mTick);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (!mPlaying) {
            return mPosition;
        }
        return clamp(mPosition + (long) ((SystemClock.elapsedRealtime() - mPlayStartTime) * mRate));
    }

    @Override
    public long getBufferedPosition() {
        return mDuration;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void setVolume(float volume) {
        // Nothing is heard.
    }

    @Override
    public void setPlaybackRate(float rate) {
        if (mPlaying) {
            mPosition = getCurrentPosition();
            mPlayStartTime = SystemClock.elapsedRealtime();
        }
        mRate = rate;
    }

    @Override
    public void changeTrack(String uniqueId) {
        // Nothing is decoded, so there is no rendition to switch.
    }

    @Override
    public void updatePluginConfig(String pluginName, Object config) {
    }

    @Override
    public void onApplicationPaused() {
    }

    @Override
    public void onApplicationResumed() {
    }

    @Override
    public ViewGroup getView() {
        return mView;
    }

    private void tick() {
        if (!mPlaying) {
            return;
        }
        // Read through the plugins' decorators, as a player polls its position while playing.
        mPositionSource.getCurrentPosition();
        if (!mPlaying) {
            return;
        }
        long position = getCurrentPosition();
        mHandler.removeCallbacks(mTick);
        if (mDuration > 0 && position >= mDuration) {
            halt();
            mMessageBus.post(new PlayerEvent(PlayerEvent.Type.ENDED));
        } else {
            long left = mDuration > 0 ? (long) ((mDuration - position) / mRate) : TICK_MS;
            mHandler.postDelayed(mTick, Math.max(1, Math.min(TICK_MS, left)));
        }
    }

    private void halt() {
        mPosition = getCurrentPosition();
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    private long clamp(long position) {
        return Math.max(0, mDuration > 0 ? Math.min(position, mDuration) : position);
    }

    private void changeState(PlayerState state) {
        PlayerState old = mState;
        mState = state;
        mMessageBus.post(new PlayerEvent.StateChanged(state, old));
    }
}
