// Stand-in part of the player SDK: the player itself. Nothing is decoded or drawn; the position
// runs on SystemClock while playing and stops at the duration. The tracks are those the prepared
// media holds (PKMediaEntry.setMediaTracks), or for media known only by its source one picture
// (none for audio files) and one sound; changeTrack selects one and reports it.
package com.kaltura.playkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.BaseTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.player.VideoTrack;

import java.util.ArrayList;
import java.util.List;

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
    private PKTracks mTracks;
    private final int[] mSelected = new int[3];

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
        mTracks = tracksOf(entry);
        mSelected[0] = mTracks.getDefaultVideoTrackIndex();
        mSelected[1] = mTracks.getDefaultAudioTrackIndex();
        mSelected[2] = mTracks.getDefaultTextTrackIndex();
        mMessageBus.post(new PlayerEvent.TracksAvailable(mTracks));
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

    /**
     * Counts the whole media as buffered once it is prepared, whereas a real player reports only
     * how far it has loaded.
     */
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
        if (mSource == null || mTracks == null) {
            return;
        }
        List<?>[] kinds = {mTracks.getVideoTracks(), mTracks.getAudioTracks(), mTracks.getTextTracks()};
        for (int kind = 0; kind < kinds.length; kind++) {
            for (int i = 0; i < kinds[kind].size(); i++) {
                BaseTrack track = (BaseTrack) kinds[kind].get(i);
                if (track.getUniqueId().equals(uniqueId)) {
                    if (mSelected[kind] != i) {
                        mSelected[kind] = i;
                        mMessageBus.post(kind == 0 ? new PlayerEvent.VideoTrackChanged((VideoTrack) track)
                                : kind == 1 ? new PlayerEvent.AudioTrackChanged((AudioTrack) track)
                                : new PlayerEvent.TextTrackChanged((TextTrack) track));
                    }
                    return;
                }
            }
        }
    }

    @Override
    public void updatePluginConfig(String pluginName, Object config) {
    }

    /**
     * Empty here, so the position clock keeps running while the application is in the background,
     * whereas a real player stops playback when the application is paused.
     */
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

    /**
     * Several renditions are offered with an adaptive track (bitrate 0) first, which the player
     * starts on; it starts with no captions.
     */
    private PKTracks tracksOf(PKMediaEntry entry) {
        List<VideoTrack> video = new ArrayList<>();
        if (entry.getMediaVideoTracks() == null) {
            if (mSource.getMediaFormat() != PKMediaFormat.mp3) {
                video.add(new VideoTrack("Video:0", 0, 0, 0));
            }
        } else {
            if (entry.getMediaVideoTracks().size() > 1) {
                video.add(new VideoTrack("Video:auto", 0, 0, 0));
            }
            video.addAll(entry.getMediaVideoTracks());
        }
        List<AudioTrack> audio = new ArrayList<>();
        if (entry.getMediaAudioTracks() == null || entry.getMediaAudioTracks().isEmpty()) {
            audio.add(new AudioTrack("Audio:0", null, null));
        } else {
            audio.addAll(entry.getMediaAudioTracks());
        }
        List<TextTrack> text = entry.getMediaTextTracks() == null ? new ArrayList<>() : entry.getMediaTextTracks();
        return new PKTracks(video, audio, text, video.isEmpty() ? -1 : 0, 0, -1);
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
