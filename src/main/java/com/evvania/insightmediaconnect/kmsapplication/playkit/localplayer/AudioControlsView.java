/*
 * Builds the audio player's control overlay from a layout, tints it with the app color, and turns
 * taps and seek-bar drags into ControlsEvent objects for one PlayerControlsEvents listener. The
 * player calls it the other way to push in play state, progress and time. Shared flags decide
 * which widgets are visible: force-portrait mode, full-screen state, whether an ad is showing, and
 * whether the media has cue points. The listener must be set through setControlsClickListener
 * before the user touches a control.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kaltura.playkit.PKLog;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;

import java.util.Formatter;
import java.util.Locale;

public class AudioControlsView extends BaseControlsView {

    private static final PKLog log = PKLog.get("AudioControlsView");
    /**
     * Jump size in milliseconds, sent as a signed offset with POSITION_JUMP events: -15000 for
     * backward, +15000 for forward.
     */
    private static final int FIFTEEN_SEC = 15000;
    private ProgressBar mProgressBar;
    private TextView mTimeIndicator;
    private ConstraintLayout mPlayerControls;
    private SeekBar mSeekBar;
    private ImageView mPlayPause;
    private View mPlayPauseContainer;
    private ImageView mSettings;
    private ImageView mBackIcon;
    private ImageView mJump15Forward;
    private ImageView mJump15Backward;
    private PlayerControlsEvents mControlsClickListener;
    /**
     * Last position passed to setTimePosition, returned as is by getTimePosition; it stays 0 until
     * the first update.
     */
    private long mPosition = 0;
    private boolean mIsForcePortrait;
    private LinearLayout mControlButtonsContainer;
    private ImageView mOpenCuePoints;
    private boolean mIsFullScreen = false;
    private boolean mIsAdDisplayed = false;
    private final boolean mIsMediaWithCuePoints;
    private boolean mIsRichMedia;

    /**
     * Scratch buffer that formatter writes into, reused by stringForTime on every call instead of
     * allocating a new builder.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;

    public AudioControlsView(Context context, AttributeSet attrs, boolean isForcePortrait, boolean isRichMedia, boolean isMediaWithCuePoints) {
        this(context, attrs, 0, isForcePortrait, isRichMedia, isMediaWithCuePoints);
    }

    public AudioControlsView(Context context, boolean isForcePortrait, boolean isRichMedia, boolean isMediaWithCuePoints) {
        this(context, null, isForcePortrait, isRichMedia, isMediaWithCuePoints);
    }

    public AudioControlsView(Context context, AttributeSet attrs, int defStyleAttr, boolean isForcePortrait, boolean isRichMedia, boolean isMediaWithCuePoints) {
        super(context, attrs, defStyleAttr);
        // Inflation must come before initPlayerControls, because its findViewById calls need the
        // inflated children. The flags are assigned before init because it reads them to pick the
        // starting visibility.
        LayoutInflater.from(context).inflate(R.layout.audio_controls_layout, this);
        mIsForcePortrait = isForcePortrait;
        mIsMediaWithCuePoints = isMediaWithCuePoints;
        mIsRichMedia = isRichMedia;
        initPlayerControls();
        setPlayerControlsListeners();
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
    }

    @Override
    public boolean getControlsVisibility() {
        return mPlayerControls.getVisibility() == VISIBLE;
    }

    @Override
    public void setControlsVisibility(boolean isVisible) {
        // Outside full screen this call is ignored, so only toggleControlsVisibility can hide the
        // controls there.
        if (mIsFullScreen) {
            mPlayerControls.setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }
    }

    private void initPlayerControls() {
        final int color = Utils.getAppColor(getContext());
        mProgressBar = findViewById(R.id.icon_progress_bar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(Utils.getAppColor(getContext()), PorterDuff.Mode.SRC_ATOP);
        mTimeIndicator = findViewById(R.id.time_indicator);
        mTimeIndicator.setVisibility(INVISIBLE);
        mSeekBar = findViewById(R.id.seek_bar);
        mSeekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        ImageView playPauseBg = findViewById(R.id.play_pause_bg);
        playPauseBg.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mPlayPause = findViewById(R.id.icon_play_pause);
        mPlayPauseContainer = findViewById(R.id.play_pause_container);
        mSettings = findViewById(R.id.icon_settings);
        mOpenCuePoints = findViewById(R.id.open_cue_points);
        mBackIcon = findViewById(R.id.icon_back);
        mScreenSizeIcon = findViewById(R.id.icon_screen_size);
        mPlayerControls = findViewById(R.id.player_controls);
        mJump15Forward = findViewById(R.id.jump_15s_forward);
        mJump15Backward = findViewById(R.id.jump_15s_backward);
        mPlayerControls.setVisibility(VISIBLE);
        mControlButtonsContainer = findViewById(R.id.play_pause_frame);
        mPlayPauseContainer.setVisibility(VISIBLE);

        // Force-portrait starts with time and seek bar shown and no screen-size button. Otherwise
        // the time, seek bar and button row stay hidden until handleFullScreen(true) shows them.
        if (mIsForcePortrait) {
            mTimeIndicator.setVisibility(VISIBLE);
            mSeekBar.setVisibility(VISIBLE);
            mScreenSizeIcon.setVisibility(INVISIBLE);
        } else {
            mTimeIndicator.setVisibility(INVISIBLE);
            mSeekBar.setVisibility(INVISIBLE);
            mControlButtonsContainer.setVisibility(INVISIBLE);
        }

        mOpenCuePoints.setOnClickListener((v) -> {
            if (mControlsClickListener != null) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.OPEN_CUE_POINTS));
            }
        });
        // mIsFullScreen and mIsAdDisplayed still hold their defaults here (false), so this starts
        // the cue-points button hidden. handleFullScreen and showRichMediaButtonIfNeeded set it
        // later.
        mOpenCuePoints.setVisibility(!mIsMediaWithCuePoints || !mIsFullScreen || !mIsAdDisplayed ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void setProgressBarVisibility(final boolean toShow) {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(toShow ? VISIBLE : INVISIBLE);
            }
        });
    }

    @Override
    public void setBackButtonVisibility(boolean toShow) {
        mBackIcon.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setScreenSizeButtonVisibility(boolean toShow) {
        mScreenSizeIcon.setVisibility(toShow ? VISIBLE : GONE);
    }

    @Override
    public void setSeekBarVisibility(boolean toShow) {
        log.d("setSeekBarVisibility  toShow = " + toShow);
        // Only acts in full screen outside force-portrait; in force-portrait the seek bar set up
        // in init stays as it is.
        if (!mIsForcePortrait && mIsFullScreen) {
            mSeekBar.setVisibility(toShow ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void setSeekBarProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    @Override
    public void setSeekBarMode(boolean isEnabled) {
        log.d("setSeekBarMode  isEnabled = " + isEnabled);
        mSeekBar.setEnabled(isEnabled);
    }

    @Override
    public void setSeekBarSecondaryProgress(int progress) {
        mSeekBar.setSecondaryProgress(progress);
    }

    @Override
    public void setPlayPauseVisibility(boolean toShow, boolean isPlaying) {
        setPlayPauseVisibility(toShow, isPlaying, false);
    }

    @Override
    public void setPlayPauseVisibility(boolean toShow, boolean isPlaying, boolean isAdControlsRequest) {
        // Force-portrait always shows the container. Otherwise it is shown only when requested and
        // in full screen. For example, toShow=true with mIsFullScreen=false and no force-portrait
        // hides it.
        if ((toShow && mIsFullScreen) || mIsForcePortrait) {
            if (isPlaying) {
                mPlayPause.setImageResource(R.drawable.player_play_icon);
            } else {
                mPlayPause.setImageResource(R.drawable.player_pause_icon);
            }
            mPlayPauseContainer.setVisibility(VISIBLE);
        } else {
            mPlayPauseContainer.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void setControlsClickListener(PlayerControlsEvents listener) {
        mControlsClickListener = listener;
    }

    @Override
    public void setTimePosition(long duration, long position, boolean isLiveMedia) {
        // Stored before formatting so getTimePosition reflects this call. The text is built as
        // position, separator from resources, duration, e.g. "01:05" + separator + "1:02:05".
        mPosition = position;
        StringBuilder builder = new StringBuilder();
        String separator = getContext().getString(R.string.time_indicator_separator);
        builder.append(stringForTime(position)).append(separator).append(stringForTime(duration));
        mTimeIndicator.setText(builder);
    }

    @Override
    public void showHideTimeIndicator(boolean toShow) {
    }

    @Override
    public long getTimePosition() {
        return mPosition;
    }

    private void setPlayerControlsListeners() {
        // None of these handlers check the listener for null, so setControlsClickListener must be
        // called before any of these controls is tapped.
        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.PLAY_PAUSE));
            }
        });

        mSettings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.SELECT_TRACKS_DIALOG));
            }
        });

        mBackIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.BACK_BUTTON));
            }
        });

        mScreenSizeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.FULL_SCREEN_SIZE));
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.DRAGG_STARTED));
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags raise DRAGGING, so setSeekBarProgress calls from playback
                // updates produce no events.
                if (fromUser == true) {
                    mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.DRAGGING, progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The drag end carries the seek bar's final progress, which the listener can use
                // as the seek target.
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.DRAGG_ENDED, seekBar.getProgress()));
            }
        });

        mJump15Backward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.POSITION_JUMP, -FIFTEEN_SEC));
            }
        });

        mJump15Forward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.POSITION_JUMP, FIFTEEN_SEC));
            }
        });
    }

    @Override
    public void toggleControlsVisibility(boolean toShow) {
        // Unlike setControlsVisibility, this is not gated on full screen and it also switches the
        // play/pause container.
        if (toShow) {
            mPlayerControls.setVisibility(VISIBLE);
            mPlayPauseContainer.setVisibility(VISIBLE);
        } else {
            mPlayerControls.setVisibility(INVISIBLE);
            mPlayPauseContainer.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void handleFullScreen(boolean isFullScreen, boolean isMediaPlaying) {
        // The flag is set first because setPlayPauseVisibility at the end reads it. Leaving full
        // screen without force-portrait therefore hides play/pause even though toShow is true.
        mIsFullScreen = isFullScreen;
        if (mIsFullScreen) {
            // Stops any rotate or expand animation that animateFullScreenIcon put on the
            // screen-size button, which is hidden just below.
            mScreenSizeIcon.clearAnimation();
        }
        // The cue-points button needs full screen, media with cue points, and no ad showing.
        mOpenCuePoints.setVisibility((isFullScreen && mIsMediaWithCuePoints & !mIsAdDisplayed) ? View.VISIBLE : View.INVISIBLE);
        mControlButtonsContainer.setVisibility(isFullScreen ? View.VISIBLE : View.INVISIBLE);
        mTimeIndicator.setVisibility(isFullScreen ? VISIBLE : INVISIBLE);
        mSeekBar.setVisibility(isFullScreen ? VISIBLE : INVISIBLE);
        setScreenSizeButtonVisibility(!isFullScreen);
        setBackButtonVisibility(isFullScreen);
        setPlayPauseVisibility(true, isMediaPlaying);
    }

    @Override
    public void showRichMediaButtonIfNeeded(boolean canShow) {
        // canShow=false marks an ad as shown; the visibility test is the same one handleFullScreen
        // uses.
        mIsAdDisplayed = !canShow;
        mOpenCuePoints.setVisibility((mIsMediaWithCuePoints && mIsFullScreen && !mIsAdDisplayed) ? View.VISIBLE : View.INVISIBLE);
    }

    private String stringForTime(long millis) {
        // Adding 500 before dividing rounds to the nearest second. For example, 3,725,400 ms
        // becomes 3725 s, which gives 1 hour, 2 minutes and 5 seconds, formatted "1:02:05". 65,499
        // ms becomes 65 s and formats as "01:05".
        long totalSeconds = (millis + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // The shared builder must be cleared, or each result would include every earlier formatted
        // time.
        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
}
