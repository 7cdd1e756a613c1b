/*
 * Inflates the quiz control bar and routes each tap to a QuizPlayerControlListener supplied by
 * init. The seek bar wrapper draws question markers from the listener's quiz data and reports
 * marker clicks back to it. Drags pass through a limit set with canSeekTo, so the user can't move
 * past the reachable part; a drag that ends where it began is reported as a plain end instead of a
 * seek. init must run before anything that reaches the listener, resetSeekBar included.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.VideoControlsView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizPlayerControlListener;


/**
 * Player controls of a quiz entry: play/pause/replay, a seek bar with question markers limited by
 * canSeekTo, question navigation, submit, slides, settings and minimize. Progress values are
 * percents (0-100).
 */
public class QuizControlsView extends FrameLayout {

    /**
     * Set by init; every click handler and resetSeekBar go through it.
     */
    private QuizPlayerControlListener mListener;
    private View mControlsContainer;
    private ImageView mPlayPause;
    private View mProgressBar;
    private TextView mTimeIndicator;
    private QuizSeekBarWrapper mSeekBar;
    private View mNavigation;
    private TextView mPrevQuestion;
    private TextView mNextQuestion;
    private View mOpenSlides;
    private View mSettings;
    private View mScreenSize;
    private View mSubmit;
    /**
     * -1 until canSeekTo is called; the drag limit below turns it into 0, so forward drags are
     * blocked from the start.
     */
    private int mCanSeekTo = -1;
    /**
     * Compared in onStopTrackingTouch to tell a real drag from a touch that changed nothing.
     */
    private int mDragStartProgress;

    public QuizControlsView(Context context) {
        this(context, null);
    }

    public QuizControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates straight into this view, so the lookups below search its own children.
        LayoutInflater.from(context).inflate(R.layout.quiz_controls_layout, this);
        mControlsContainer = findViewById(R.id.quiz_controls_container);
        mPlayPause = findViewById(R.id.quiz_controls_play_pause);
        mProgressBar = findViewById(R.id.quiz_controls_progress_bar);
        mTimeIndicator = findViewById(R.id.quiz_controls_time);
        mSeekBar = findViewById(R.id.quiz_controls_seek_bar);
        mNavigation = findViewById(R.id.quiz_controls_navigation);
        mPrevQuestion = findViewById(R.id.quiz_controls_prev_question);
        mNextQuestion = findViewById(R.id.quiz_controls_next_question);
        mOpenSlides = findViewById(R.id.quiz_controls_open_slides);
        mSettings = findViewById(R.id.quiz_controls_settings);
        mScreenSize = findViewById(R.id.quiz_controls_screen_size);
        mSubmit = findViewById(R.id.quiz_controls_submit);
    }

    public void init(QuizPlayerControlListener listener) {
        mListener = listener;
        // Taps that land on the root rather than a button go to onRootClick.
        setOnClickListener(v -> mListener.onRootClick());
        mPlayPause.setOnClickListener(v -> mListener.onPlayPauseControlClick());
        mScreenSize.setOnClickListener(v -> mListener.onScreenSizeControlClick());
        mSettings.setOnClickListener(v -> mListener.onSettingsControlClick());
        mOpenSlides.setOnClickListener(v -> mListener.onOpenSlidesClick());
        mSubmit.setOnClickListener(v -> mListener.onSubmitControlClick());
        mPrevQuestion.setOnClickListener(v -> mListener.onPrevQuestionControlClick());
        mNextQuestion.setOnClickListener(v -> mListener.onNextQuestionControlClick());
        // Markers are built from the listener's quiz data, and tapping one calls
        // onQuestionPointClicked.
        mSeekBar.init(mListener.getQuizData(), mListener::onQuestionPointClicked);
        mSeekBar.setSeekBarListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragStartProgress = seekBar.getProgress();
                // The listener learns the starting percent along with the drag start.
                mListener.onSeekBarStateChanged(ButtonClickEvent.DRAGG_STARTED, mDragStartProgress);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code, as in setSeekBarProgress, is not reported; only the
                // user's drags are.
                if (!fromUser) {
                    return;
                }
                // The thumb can't pass the part of the media the quiz lets the user reach.
                int limit = Math.max(mCanSeekTo, 0);
                // With canSeekTo 40, dragging to 65 snaps the thumb back to 40 and DRAGGING
                // reports 40; with -1 the limit is 0.
                if (progress > limit) {
                    seekBar.setProgress(limit);
                    progress = limit;
                }
                mListener.onSeekBarStateChanged(ButtonClickEvent.DRAGGING, progress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A drag that ends on its start percent, such as a tap or one held at the limit,
                // calls onDraggingEnd instead of asking for a seek.
                if (seekBar.getProgress() == mDragStartProgress) {
                    mListener.onDraggingEnd();
                } else {
                    mListener.onSeekBarStateChanged(ButtonClickEvent.DRAGG_ENDED, seekBar.getProgress());
                }
            }
        });
    }

    public void setNextQuestionNumber(int number) {
        setQuestionNumber(mNextQuestion, number);
    }

    public void setPrevQuestionNumber(int number) {
        setQuestionNumber(mPrevQuestion, number);
    }

    private void setQuestionNumber(TextView view, int number) {
        // A negative number hides that button but keeps its space; any other number shows it and
        // the navigation group, which stays up until hideNavigationView.
        if (number < 0) {
            view.setVisibility(INVISIBLE);
        } else {
            view.setText(String.valueOf(number));
            view.setVisibility(VISIBLE);
            mNavigation.setVisibility(VISIBLE);
        }
    }

    public void hideNavigationView() {
        mNavigation.setVisibility(GONE);
    }

    public void setControlsVisibility(boolean isVisible) {
        // INVISIBLE keeps the container's space in the layout.
        mControlsContainer.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    public boolean getControlsVisibility() {
        return mControlsContainer.getVisibility() == VISIBLE;
    }

    public void toggleControlsVisibility(boolean toShow) {
        setControlsVisibility(toShow);
        // Unlike setControlsVisibility, this also shows or hides the play/pause button.
        mPlayPause.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    public void setPlayPauseVisibility(boolean toShow, boolean isPlay) {
        setPlayPauseVisibility(toShow, isPlay, false);
    }

    /**
     * isPlay shows the play glyph (the player is paused), otherwise pause; replay wins over both.
     */
    public void setPlayPauseVisibility(boolean toShow, boolean isPlay, boolean replay) {
        // The glyph changes only when showing; a hidden button keeps its last glyph.
        if (toShow) {
            mPlayPause.setImageResource(replay ? android.R.drawable.ic_menu_rotate
                    : isPlay ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause);
        }
        mPlayPause.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    public void setProgressBarVisibility(boolean toShow) {
        // GONE, unlike the other toggles here, frees the spinner's space.
        mProgressBar.setVisibility(toShow ? VISIBLE : GONE);
    }

    public void setOpenCuePointIconVisibility(int visibility) {
        mOpenSlides.setVisibility(visibility);
    }

    public void displayQuizSubmitButton(boolean show, boolean animate) {
        mSubmit.setVisibility(show ? VISIBLE : GONE);
        if (show && animate) {
            // Grows to 1.2 times around its centre over 300 ms and, with 3 reversing repeats, ends
            // back at normal size after four runs, 1.2 s in all.
            ScaleAnimation pulse = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            pulse.setDuration(300);
            pulse.setRepeatCount(3);
            pulse.setRepeatMode(Animation.REVERSE);
            mSubmit.startAnimation(pulse);
        }
    }

    public void setTimePosition(long duration, long position, boolean isDragging) {
        // Shown as position, separator string, duration, each formatted by
        // VideoControlsView.formatTime.
        mTimeIndicator.setText(VideoControlsView.formatTime(position) + getContext().getString(R.string.time_indicator_separator) + VideoControlsView.formatTime(duration));
    }

    public void showHideTimeIndicator(boolean toShow) {
        mTimeIndicator.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    public void setSeekBarProgress(int progress) {
        mSeekBar.setSeekBarProgress(progress);
    }

    public void setSeekBarSecondaryProgress(int progress) {
        mSeekBar.setSeekBarSecondaryProgress(progress);
    }

    /**
     * Furthest percent the user may drag to; -1 allows none, 100 the whole bar.
     */
    public void canSeekTo(int progress) {
        // Only stored; the next drag reads it through the limit in onProgressChanged.
        mCanSeekTo = progress;
    }

    /**
     * Back to the start, with the question markers rebuilt from the current answers (after a retake).
     */
    public void resetSeekBar() {
        // Both progress layers go back to 0 before the markers are rebuilt from the listener's
        // current quiz data.
        mSeekBar.setSeekBarProgress(0);
        mSeekBar.setSeekBarSecondaryProgress(0);
        mSeekBar.init(mListener.getQuizData(), mListener::onQuestionPointClicked);
    }

    public void markAnsweredCuePoint(String questionId) {
        mSeekBar.markAnsweredCuePoint(questionId);
    }

    public void emphasizeUnansweredCuePoints() {
        mSeekBar.emphasizeUnansweredCuePoints();
    }
}
