/*
 * Shows one media entry's player with a controls overlay, turns the user's control actions into
 * player calls and reports playback to the media view's listener. The constructor builds or
 * accepts the overlay and its helpers (tracks, rich media), then setMedia slides the player's view
 * beneath the overlay and subscribes to player and ad events. From then on, player events, the
 * half-second progress loop and control events all read the shared mPlayer, and mIsDragging keeps
 * the time display on the user's drag. destroyPresenter stops the loop and clears mPlayer, after
 * which the player's events are ignored.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.cast.MediaInfo;
import com.kaltura.playkit.PKEvent;
import com.kaltura.playkit.PKMediaConfig;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.player.vr.VRPKMediaEntry;
import com.kaltura.playkit.plugins.ads.AdEvent;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData;
import com.evvania.insightmediaconnect.kmsapplication.data.ThumbExpandedCuePointData;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.AudioControlsView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.RichMediaController;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.SwitchSourceController;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.TracksController;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.VideoControlsView;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

/**
 * Puts the player's view and a controls overlay (audio or video) into the PresenterView, runs the
 * controls' events on the player and reports to the media view. Quiz entries get no overlay here:
 * the quiz plugin draws its own controls on the player.
 */
public class PresenterController implements BaseControlsView.PlayerControlsEvents {

    /**
     * Passed to the listener's handleError whenever the player reports an ERROR event.
     */
    public static final int ERROR_TYPE_PLAYBACK = 1;
    /**
     * Delay between progress refreshes while playing; at 500 ms the time and seek bar update twice
     * a second.
     */
    private static final int PROGRESS_INTERVAL_MS = 500;

    private final PresenterView mPresenterView;
    private final KMSEntry mEntry;
    private final Context mContext;
    private final OnPresenterControllerEventListener mListener;
    /**
     * Stays null only when no overlay was passed in and quiz data exists, so each use outside the
     * control events checks it.
     */
    private BaseControlsView mControlsView;
    private TracksController mTracksController;
    private RichMediaController mRichMediaController;
    private SwitchSourceController mSwitchSourceController;
    private Player mPlayer;
    /**
     * Kept so TOGGLE_VR can reach the media entry's VR settings.
     */
    private PKMediaConfig mMediaConfig;
    private boolean mIsFullScreen;
    /**
     * True from DRAGG_STARTED to DRAGG_ENDED; while set, updateProgress leaves the time and seek
     * bar alone so they follow the finger instead of playback.
     */
    private boolean mIsDragging;
    /**
     * Bound to the main looper, so the progress loop always runs on the UI thread whichever thread
     * starts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending post, so at most one
     * refresh is ever queued.
     */
    private final Runnable mProgressRunnable = this::updateProgress;

    /**
     * controlsView replaces the built overlay when not null. Rich media is driven here only for
     * entries without quiz data.
     */
    public PresenterController(PresenterView presenterView, KMSEntry entry, RichMediaContentData richMediaContentData, boolean isForcePortrait,
                               BaseControlsView controlsView, Context context, KMSQuizData quizData, OnPresenterControllerEventListener listener) {
        mPresenterView = presenterView;
        mEntry = entry;
        mContext = context;
        mListener = listener;
        // Clears whatever an earlier presenter put into the shared view before new children are
        // added.
        mPresenterView.removeAllViews();

        mControlsView = controlsView;
        // Nothing is built for quiz entries, and a caller-supplied overlay is used as is.
        if (mControlsView == null && quizData == null) {
            // False both when there is no rich media data and when its cue point list is empty.
            boolean hasCuePoints = richMediaContentData != null && !richMediaContentData.getCuePoints().isEmpty();
            // Media type 5 gets the audio overlay, whose third argument says whether rich media
            // data exists; any other type gets the video overlay, told whether the entry is a 360
            // video.
            mControlsView = entry.getMediaType() == 5
                    ? new AudioControlsView(context, isForcePortrait, richMediaContentData != null, hasCuePoints)
                    : new VideoControlsView(context, isForcePortrait, Utils.is360Video(entry), hasCuePoints);
        }
        // Returning here leaves the tracks and rich media controllers null, which is why later
        // code checks them.
        if (mControlsView == null) {
            return;
        }
        mControlsView.setControlsClickListener(this);
        // The overlay goes in first; setMedia later inserts the player's view at index 0 so it
        // draws beneath the controls.
        mPresenterView.addView(mControlsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTracksController = new TracksController(mControlsView);
        // When the tracks controller hands back control, the overlay is shown again.
        mTracksController.setControlsClickListener(() -> mControlsView.toggleControlsVisibility(true));

        if (richMediaContentData != null) {
            mRichMediaController = new RichMediaController(mControlsView, richMediaContentData, entry, context,
                    new RichMediaController.RichMediaControllerListener() {
                        @Override
                        public void onCuePointItemClick(ThumbExpandedCuePointData cuePointData) {
                            // A cue point may have no start time, and before setMedia there is no
                            // player; either way the click does nothing.
                            Integer startTime = cuePointData.getThumbCuePoint().getStartTime();
                            if (mPlayer != null && startTime != null) {
                                mPlayer.seekTo(startTime);
                            }
                        }

                        @Override
                        public void onSwitchSourceClick(RichMediaSourceData source) {
                            // The switch-source controller exists only after setMedia, so clicks
                            // before then are dropped.
                            if (mSwitchSourceController != null) {
                                mSwitchSourceController.switchToSource(source);
                            }
                        }
                    });
            // The controls step aside while the source menu is open.
            mRichMediaController.setControlsListener(isShow -> mControlsView.toggleControlsVisibility(!isShow));
            // Only entries of type 7 start the live fetcher timer; destroyPresenter stops it.
            if (entry.getType() == 7) {
                mRichMediaController.startLiveRichMediaFetcherTimer();
            }
        }
    }

    /**
     * Must follow the constructor. A later call with another player rebinds everything to it, and
     * the earlier player's listener then goes quiet through the identity check below.
     */
    public void setMedia(Player player, PKMediaConfig mediaConfig, MediaInfo mediaInfo, boolean autoPlay) {
        mPlayer = player;
        mMediaConfig = mediaConfig;
        ViewGroup playerView = player.getView();
        // An Android view can have only one parent, so it is detached from any earlier container
        // before being added.
        if (playerView.getParent() != null) {
            ((ViewGroup) playerView.getParent()).removeView(playerView);
        }
        // Index 0 puts the player's view under the overlay added in the constructor.
        mPresenterView.addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (mTracksController != null) {
            mTracksController.setPlayer(player);
        }
        if (mRichMediaController != null) {
            // Built per player, and only when rich media is driven, since it switches sources on
            // this player.
            mSwitchSourceController = new SwitchSourceController(mContext, mEntry, player);
        }
        // Events of a player this presenter no longer shows are ignored.
        player.addEventListener(event -> {
            // Also filters everything after destroyPresenter sets mPlayer to null.
            if (mPlayer == player) {
                onPlayerEvent(event);
            }
        }, PlayerEvent.Type.STATE_CHANGED, PlayerEvent.Type.CAN_PLAY, PlayerEvent.Type.TRACKS_AVAILABLE, PlayerEvent.Type.PLAY,
                PlayerEvent.Type.PAUSE, PlayerEvent.Type.ENDED, PlayerEvent.Type.SEEKED, PlayerEvent.Type.ERROR,
                AdEvent.Type.STARTED, AdEvent.Type.COMPLETED);

        if (autoPlay) {
            player.play();
        }
        // Pushes the starting position at once; the loop keeps going from here only if the player
        // already reports playing, otherwise the PLAY event restarts it.
        updateProgress();
    }

    private void onPlayerEvent(PKEvent event) {
        Enum type = event.eventType();
        if (type == PlayerEvent.Type.STATE_CHANGED) {
            if (mControlsView != null) {
                // The spinner shows only in the BUFFERING state; any other new state hides it.
                mControlsView.setProgressBarVisibility(((PlayerEvent.StateChanged) event).newState == PlayerState.BUFFERING);
            }
        } else if (type == PlayerEvent.Type.CAN_PLAY) {
            mListener.onPlayerCanPlay();
        } else if (type == PlayerEvent.Type.TRACKS_AVAILABLE) {
            if (mTracksController != null) {
                mTracksController.tracksAvailable((PlayerEvent.TracksAvailable) event);
            }
        } else if (type == PlayerEvent.Type.ERROR) {
            if (mControlsView != null) {
                mControlsView.setProgressBarVisibility(false);
            }
            // The player's message is logged, but the listener only learns the generic playback
            // error type.
            mListener.logEvent(((PlayerEvent.Error) event).message);
            mListener.handleError(ERROR_TYPE_PLAYBACK);
        } else if (type == AdEvent.Type.STARTED || type == AdEvent.Type.COMPLETED) {
            // STARTED sets the flag and COMPLETED clears it; the rich media button is hidden for
            // the ad's length.
            boolean isAdDisplayed = type == AdEvent.Type.STARTED;
            mListener.setIsAdDisplayed(isAdDisplayed);
            if (mControlsView != null) {
                mControlsView.showRichMediaButtonIfNeeded(!isAdDisplayed);
            }
            if (mRichMediaController != null) {
                mRichMediaController.isAdDisplayed = isAdDisplayed;
                // The switch-source icon needs both full screen and no ad; mIsFullScreen comes
                // from handleScreenOrientationChange.
                mRichMediaController.showSwitchSourceIconIfNeeded(mIsFullScreen && !isAdDisplayed);
            }
        } else {
            // PLAY, PAUSE, ENDED, SEEKED
            if (mControlsView != null) {
                // The button reflects the current state, then updateProgress restarts the loop
                // after PLAY and lets it stop after PAUSE or ENDED.
                mControlsView.setPlayPauseVisibility(true, mPlayer.isPlaying());
            }
            updateProgress();
        }
    }

    /**
     * Pushes position and duration to the controls and the listener; repeats while playing.
     */
    private void updateProgress() {
        // Cancelling first means calls from events and from the loop itself never leave two
        // refreshes queued.
        mHandler.removeCallbacks(mProgressRunnable);
        if (mPlayer == null) {
            return;
        }
        long position = mPlayer.getCurrentPosition();
        long duration = mPlayer.getDuration();
        if (mControlsView != null && !mIsDragging) {
            mControlsView.setTimePosition(duration, position, mEntry.getType() == 7);
            // E.g. position 30000 of duration 120000 gives 25.
            mControlsView.setSeekBarProgress(percent(position, duration));
            mControlsView.setSeekBarSecondaryProgress(percent(mPlayer.getBufferedPosition(), duration));
        }
        if (mRichMediaController != null) {
            mRichMediaController.updatePlayerProgress(position);
        }
        // The listener always gets the real position, even while the user drags.
        mListener.updatePlayerProgress(position);
        // Reschedules only while playing; a pause or the end stops the loop until a later event or
        // onApplicationResumed.
        if (mPlayer.isPlaying()) {
            mHandler.postDelayed(mProgressRunnable, PROGRESS_INTERVAL_MS);
        }
    }

    private static int percent(long position, long duration) {
        // An unknown or zero duration yields 0 instead of dividing by zero; the product is taken
        // in long, e.g. 30000 * 100 / 120000 = 25.
        return duration > 0 ? (int) (position * 100 / duration) : 0;
    }

    @Override
    public void onControlsEvent(ControlsEvent controlsEvent) {
        // Actions on playback need a player; the dialog and cue point actions below run
        // regardless.
        if (mPlayer != null) {
            long duration = mPlayer.getDuration();
            switch (controlsEvent.getButtonClickEvent()) {
                case PLAY_PAUSE:
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else if (duration > 0 && mPlayer.getCurrentPosition() >= duration) {
                        mPlayer.replay();
                    } else {
                        mPlayer.play();
                    }
                    break;
                case POSITION_JUMP:
                    // The position is a signed jump in milliseconds.
                    mPlayer.seekTo(Math.max(0, Math.min(mPlayer.getCurrentPosition() + controlsEvent.getPosition(), duration)));
                    break;
                case DRAGG_STARTED:
                    // From here updateProgress stops painting the bar and time.
                    mIsDragging = true;
                    break;
                case DRAGGING:
                    // Shows the time under the finger without seeking: 50 percent of 120000 shows
                    // 60000.
                    mControlsView.setTimePosition(duration, controlsEvent.getPosition() * duration / 100, mEntry.getType() == 7);
                    break;
                case DRAGG_ENDED:
                    // The flag is cleared before seeking, so the SEEKED event's refresh repaints
                    // the bar from the real position.
                    mIsDragging = false;
                    mPlayer.seekTo(controlsEvent.getPosition() * duration / 100);
                    break;
                case TOGGLE_VR:
                    // Media that isn't a VR entry ignores the toggle.
                    if (mMediaConfig.getMediaEntry() instanceof VRPKMediaEntry) {
                        VRPKMediaEntry vrEntry = (VRPKMediaEntry) mMediaConfig.getMediaEntry();
                        vrEntry.getVrSettings().setVrModeEnabled(!vrEntry.getVrSettings().isVrModeEnabled());
                    }
                    break;
                default:
                    break;
            }
        }
        // The track dialog swaps places with the controls, and the toggle back restores them.
        switch (controlsEvent.getButtonClickEvent()) {
            case SELECT_TRACKS_DIALOG:
                mControlsView.toggleControlsVisibility(false);
                mTracksController.toggleTrackSelectionDialogVisibility(true);
                break;
            case CLOSE_TRACK_SELECTION_DIALOG:
                mTracksController.toggleTrackSelectionDialogVisibility(false);
                mControlsView.toggleControlsVisibility(true);
                break;
            case OPEN_CUE_POINTS:
                if (mRichMediaController != null) {
                    // The local sheet and the listener are both told, and only when rich media is
                    // driven.
                    mRichMediaController.showRichMediaBottomSheet(true);
                    mListener.onCuePointsViewEvent(true);
                    mListener.showRichMediaBottomSheet(true);
                }
                break;
            default:
                break;
        }
        // Full screen, back and minimize are the media view's to handle.
        mListener.onPlayerControlsEvent(controlsEvent);
    }

    /**
     * show is true in full screen, where the whole overlay is offered.
     */
    public void showUI(boolean show) {
        if (mControlsView != null) {
            // The second argument is the live playing state, false before setMedia.
            mControlsView.handleFullScreen(show, mPlayer != null && mPlayer.isPlaying());
        }
    }

    public void handleScreenOrientationChange(boolean isFullscreen) {
        // Remembered so later ad events can decide the switch-source icon.
        mIsFullScreen = isFullscreen;
        showUI(isFullscreen);
        // The track dialog belongs to full screen and is closed when leaving it.
        if (!isFullscreen && mTracksController != null) {
            mTracksController.toggleTrackSelectionDialogVisibility(false);
        }
        if (mRichMediaController != null) {
            // Shown only in full screen and outside ads, while the listener below is told the
            // full-screen state alone.
            mRichMediaController.showSwitchSourceIconIfNeeded(isFullscreen && !mRichMediaController.isAdDisplayed);
            if (!isFullscreen) {
                // The multi-source view is hidden on leaving full screen.
                mRichMediaController.hideMultiSourceView();
            }
            mListener.showSwitchSourceIconIfNeeded(isFullscreen);
        }
    }

    public void handlePortraitEntryFullScreen(Boolean isFullScreen) {
        if (mRichMediaController != null) {
            mRichMediaController.handlePortraitEntryFullScreen(isFullScreen);
        }
    }

    /**
     * Playback goes on in the background (audio keeps playing); only the screen updates stop.
     */
    public void onApplicationPaused() {
        // Stops the screen updates; the player itself is not paused here.
        mHandler.removeCallbacks(mProgressRunnable);
        if (mTracksController != null) {
            mTracksController.toggleTrackSelectionDialogVisibility(false);
        }
    }

    public void onApplicationResumed() {
        if (mPlayer != null && mControlsView != null) {
            mControlsView.setPlayPauseVisibility(true, mPlayer.isPlaying());
        }
        // Refreshes once and restarts the loop if the player is still playing.
        updateProgress();
    }

    public void destroyPresenter() {
        // The loop is stopped first so no queued refresh touches views after teardown.
        mHandler.removeCallbacks(mProgressRunnable);
        if (mTracksController != null) {
            mTracksController.toggleTrackSelectionDialogVisibility(false);
        }
        if (mRichMediaController != null) {
            mRichMediaController.stopAndInvalidateFetcherTimerIfNeeded();
        }
        // With mPlayer null, setMedia's listener ignores later events and updateProgress returns
        // early.
        mPlayer = null;
        // Removes both the player's view and the overlay.
        mPresenterView.removeAllViews();
    }

    /**
     * Implemented by the media view that owns this presenter; it receives control events,
     * progress, ad state, errors and playability.
     */
    public interface OnPresenterControllerEventListener {
        void onPlayerControlsEvent(BaseControlsView.PlayerControlsEvents.ControlsEvent controlsEvent);

        void updatePlayerProgress(long progress);

        void onCuePointsViewEvent(boolean show);

        void setIsAdDisplayed(boolean isAdDisplayed);

        void showRichMediaBottomSheet(boolean show);

        void handleError(int errorType);

        void showSwitchSourceIconIfNeeded(boolean show);

        void logEvent(String log);

        void onPlayerCanPlay();

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
