/*
 * Forwards every control to the PlayerControlsEvents listener as a ControlsEvent paired with a
 * position. Seek bar events carry its progress; buttons carry 0. handleFullScreen sets which
 * controls exist in each mode and resets the controls to visible. The constructor ends by applying
 * inline mode with playback stopped. The controls can be hidden through setControlsVisibility only
 * in full screen, while toggleControlsVisibility acts in either mode. The cue points button needs
 * full screen, cue points on the media and no ad showing. That condition is kept the same in
 * handleFullScreen and showRichMediaButtonIfNeeded.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent;

import java.util.Locale;

/**
 * Controls overlay for video playback, the counterpart of AudioControlsView. Inline it shows
 * play/pause and the full screen button; in full screen also back, tracks, cue points, VR (360
 * entries), the seek bar and minimize. A tap on the video toggles the controls in full screen.
 */
public class VideoControlsView extends BaseControlsView {

    /**
     * Forced portrait keeps the seek bar and time visible inline and removes the full screen
     * button.
     */
    private final boolean mIsForcePortrait;
    private final boolean mIs360;
    private final boolean mIsMediaWithCuePoints;
    private boolean mIsFullScreen;
    /**
     * True while canShow was last false; hides the cue points button even in full screen.
     */
    private boolean mIsAdDisplayed;
    /**
     * Last position given to setTimePosition; getTimePosition returns this rather than asking the
     * player.
     */
    private long mPosition;
    /**
     * Null until set; send then drops events silently.
     */
    private PlayerControlsEvents mControlsClickListener;

    private final View mPlayerControls;
    private final ImageView mPlayPause;
    private final View mProgressBar;
    private final TextView mTimeIndicator;
    private final SeekBar mSeekBar;
    private final View mBackIcon;
    private final View mSettings;
    private final View mVrIcon;
    private final View mOpenCuePoints;
    private final View mMinimize;

    public VideoControlsView(Context context, boolean isForcePortrait, boolean is360, boolean isMediaWithCuePoints) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.video_controls_layout, this);
        mIsForcePortrait = isForcePortrait;
        mIs360 = is360;
        mIsMediaWithCuePoints = isMediaWithCuePoints;
        mPlayerControls = findViewById(R.id.video_controls_container);
        mPlayPause = findViewById(R.id.video_controls_play_pause);
        mProgressBar = findViewById(R.id.video_controls_progress_bar);
        mTimeIndicator = findViewById(R.id.video_controls_time);
        mSeekBar = findViewById(R.id.video_controls_seek_bar);
        mBackIcon = findViewById(R.id.video_controls_back);
        mSettings = findViewById(R.id.video_controls_settings);
        mVrIcon = findViewById(R.id.video_controls_vr);
        mOpenCuePoints = findViewById(R.id.video_controls_cue_points);
        mMinimize = findViewById(R.id.video_controls_minimize);
        // mScreenSizeIcon is declared in BaseControlsView and assigned here from this layout.
        mScreenSizeIcon = findViewById(R.id.video_controls_screen_size);

        // Button events carry position 0; only the seek bar sends real progress.
        mPlayPause.setOnClickListener(v -> send(ButtonClickEvent.PLAY_PAUSE, 0));
        mBackIcon.setOnClickListener(v -> send(ButtonClickEvent.BACK_BUTTON, 0));
        mSettings.setOnClickListener(v -> send(ButtonClickEvent.SELECT_TRACKS_DIALOG, 0));
        mVrIcon.setOnClickListener(v -> send(ButtonClickEvent.TOGGLE_VR, 0));
        mOpenCuePoints.setOnClickListener(v -> send(ButtonClickEvent.OPEN_CUE_POINTS, 0));
        mMinimize.setOnClickListener(v -> send(ButtonClickEvent.MINIMIZE_SCREEN, 0));
        mScreenSizeIcon.setOnClickListener(v -> send(ButtonClickEvent.FULL_SCREEN_SIZE, 0));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Drag start, drag and drag end each carry the bar's progress, so the listener can
                // seek on release.
                send(ButtonClickEvent.DRAGG_STARTED, seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check stops setSeekBarProgress updates from being reported as
                // drags.
                if (fromUser) {
                    send(ButtonClickEvent.DRAGGING, progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                send(ButtonClickEvent.DRAGG_ENDED, seekBar.getProgress());
            }
        });
        // A tap on the overlay itself toggles the controls only in full screen; inline it does
        // nothing.
        setOnClickListener(v -> {
            if (mIsFullScreen) {
                toggleControlsVisibility(!getControlsVisibility());
            }
        });
        // Starts inline and not playing, so the play icon shows.
        handleFullScreen(false, false);
    }

    private void send(ButtonClickEvent event, int position) {
        if (mControlsClickListener != null) {
            mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(event, position));
        }
    }

    @Override
    public void setControlsClickListener(PlayerControlsEvents listener) {
        mControlsClickListener = listener;
    }

    @Override
    public void handleFullScreen(boolean isFullScreen, boolean isMediaPlaying) {
        mIsFullScreen = isFullScreen;
        // The timeline is made INVISIBLE rather than GONE, so the layout keeps its space.
        boolean showTimeline = isFullScreen || mIsForcePortrait;
        // Each mode change shows the controls again, even if they were hidden in full screen.
        mPlayerControls.setVisibility(VISIBLE);
        mBackIcon.setVisibility(isFullScreen ? VISIBLE : GONE);
        mSettings.setVisibility(isFullScreen ? VISIBLE : GONE);
        mMinimize.setVisibility(isFullScreen ? VISIBLE : GONE);
        mVrIcon.setVisibility(isFullScreen && mIs360 ? VISIBLE : GONE);
        mOpenCuePoints.setVisibility(isFullScreen && mIsMediaWithCuePoints && !mIsAdDisplayed ? VISIBLE : GONE);
        // The full screen button shows only inline and never with forced portrait.
        setScreenSizeButtonVisibility(!isFullScreen && !mIsForcePortrait);
        mSeekBar.setVisibility(showTimeline ? VISIBLE : INVISIBLE);
        mTimeIndicator.setVisibility(showTimeline ? VISIBLE : INVISIBLE);
        setPlayPauseVisibility(true, isMediaPlaying);
    }

    @Override
    public void setControlsVisibility(boolean isVisible) {
        // Inline the controls always stay; only full screen hides them.
        if (mIsFullScreen) {
            // INVISIBLE keeps the controls' space, and getControlsVisibility then reports false.
            mPlayerControls.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean getControlsVisibility() {
        return mPlayerControls.getVisibility() == VISIBLE;
    }

    @Override
    public void toggleControlsVisibility(boolean toShow) {
        // Unlike setControlsVisibility this applies in any mode and also hides the play/pause
        // button.
        mPlayerControls.setVisibility(toShow ? VISIBLE : INVISIBLE);
        mPlayPause.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setPlayPauseVisibility(boolean toShow, boolean isPlaying) {
        // Passes false for the ad flag; the three-argument version sets the same icon and
        // visibility whatever that flag is.
        setPlayPauseVisibility(toShow, isPlaying, false);
    }

    @Override
    public void setPlayPauseVisibility(boolean toShow, boolean isPlaying, boolean isAdControlsRequest) {
        // The button shows the action to take: pause while playing, play otherwise.
        mPlayPause.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPlayPause.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setProgressBarVisibility(boolean toShow) {
        mProgressBar.setVisibility(toShow ? VISIBLE : GONE);
    }

    @Override
    public void setBackButtonVisibility(boolean toShow) {
        mBackIcon.setVisibility(toShow ? VISIBLE : GONE);
    }

    @Override
    public void setScreenSizeButtonVisibility(boolean toShow) {
        mScreenSizeIcon.setVisibility(toShow ? VISIBLE : GONE);
    }

    @Override
    public void setSeekBarProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    @Override
    public void setSeekBarSecondaryProgress(int progress) {
        mSeekBar.setSecondaryProgress(progress);
    }

    @Override
    public void setSeekBarMode(boolean isEnabled) {
        mSeekBar.setEnabled(isEnabled);
    }

    @Override
    public void setSeekBarVisibility(boolean toShow) {
        mSeekBar.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setTimePosition(long duration, long position, boolean isLiveMedia) {
        mPosition = position;
        // Example: position 65000 and duration 3723000 give "01:05", the separator string, then
        // "1:02:03".
        mTimeIndicator.setText(formatTime(position) + getContext().getString(R.string.time_indicator_separator) + formatTime(duration));
    }

    @Override
    public void showHideTimeIndicator(boolean toShow) {
        mTimeIndicator.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public long getTimePosition() {
        return mPosition;
    }

    @Override
    public void showRichMediaButtonIfNeeded(boolean canShow) {
        // canShow is false while an ad plays.
        mIsAdDisplayed = !canShow;
        // Same condition as in handleFullScreen, so ad state and full screen mode agree in either
        // order of calls.
        mOpenCuePoints.setVisibility(mIsFullScreen && mIsMediaWithCuePoints && !mIsAdDisplayed ? VISIBLE : GONE);
    }

    /**
     * Position text of the player controls, e.g. "01:05" or "1:02:03".
     */
    public static String formatTime(long millis) {
        // Adding 500 before dividing rounds to the nearest second: 1499 ms gives 1, 1500 ms gives
        // 2.
        long totalSeconds = (millis + 500) / 1000;
        long hours = totalSeconds / 3600;
        // 3723000 ms is 3723 s, so 1 hour, 2 minutes, 3 seconds gives "1:02:03"; below an hour,
        // 65000 ms gives "01:05".
        return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60)
                : String.format(Locale.getDefault(), "%02d:%02d", (totalSeconds / 60) % 60, totalSeconds % 60);
    }
}
