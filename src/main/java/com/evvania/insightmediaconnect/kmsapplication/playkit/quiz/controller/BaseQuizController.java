/*
 * Drives the on-screen controls of a quiz video player: it turns player callbacks (state, playback
 * events, position ticks, ads, tracks) into control visibility, seek limits and question
 * navigation, and turns control clicks into player commands through the player controller. The
 * init method must run first, because it builds the question clusters, the controls view, the
 * tracks controller and the optional rich media controller that every later callback uses. The
 * question cue points are grouped into clusters keyed by start time in a sparse array, and each
 * position tick updates the next and previous cluster from it. Fullscreen mode, the first-play
 * flag and the seek limit are shared state that decide which controls appear. Subclasses supply
 * the welcome, result and question screens through the abstract hooks.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.ViewHistoryUserEntry;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.plugins.ads.AdEvent;
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData;
import com.evvania.insightmediaconnect.kmsapplication.data.ThumbExpandedCuePointData;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.RichControlsClickListener;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.RichMediaController;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.TracksController;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.controls.QuizControlsView;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

abstract class BaseQuizController implements IQuizController, QuizPlayerControlListener, RichControlsClickListener {

    /**
     * Main-looper handler that runs the hide-controls runnable after a delay; it is cancelled on
     * leaving fullscreen and in onDestroy.
     */
    private final Handler mHideControlsHandler;
    private final Runnable mHideControlsRunnable;

    /**
     * Used to build views, show toasts and send the orientation broadcasts.
     */
    protected final Context mContext;
    private final KMSQuizData mQuizData;
    private final IPlayerController mPlayerController;

    /**
     * Null when the entry has no rich media; then no rich media controller is created and every
     * rich media call is skipped.
     */
    @Nullable
    private final RichMediaContentData mRichMediaContentData;

    private QuizControlsView mControlsView;

    /**
     * True until handleFirstPlayQuiz has run once; while true, the play and navigation buttons run
     * the first-play handling instead of their normal action. resetPlayer sets it back to true.
     */
    boolean mIsFirstPlayQuiz = true;

    /**
     * Question cue points as the quiz data returns them; a question's number shown to the user is
     * its index in this list plus one.
     */
    List<QuestionCuePoint> mQuestionCuePoints;
    /**
     * Clusters of nearby questions keyed by the start time of the cluster's first question, which
     * is in seconds since it is multiplied by 1000 before seeking.
     */
    SparseArray<ArrayList<QuestionCuePoint>> mClusterCuePointsMap;
    /**
     * Current navigation targets, updated from the playback position in
     * calcNavigationQuestionByPosition.
     */
    private ArrayList<QuestionCuePoint> mNextQuestionCluster;
    private ArrayList<QuestionCuePoint> mPrevQuestionCluster;

    private RichMediaController mRichMediaController;

    private TracksController mTrackController;

    /**
     * Set before each jump to a question through the navigation controls; its consumers are in
     * subclasses.
     */
    boolean mAllowReachQuestion;

    /**
     * True while the user drags the seek bar; position ticks then leave the seek bar and
     * navigation alone, and the auto-hide runnable does nothing.
     */
    boolean mIsDragging;
    boolean mIsFullscreen = false;

    /**
     * True until the first READY state has restored the view history position.
     */
    private boolean mIsFirstSetupQuiz = true;

    /**
     * Either flag lets the play button start playback; CAN_PLAY sets the first for good, while the
     * second follows the latest player state.
     */
    private boolean mIsCanPlay;
    private boolean mIsPlayerReady;

    /**
     * Set once playback passes the last cluster, so the submit button can show before every
     * question is answered; the animate flag makes that first display animated and is cleared
     * after one use.
     */
    private boolean mIsForceShowSubmitButton;
    private boolean mIsAnimateSubmitButton;
    /**
     * When true the next position tick schedules the auto-hide; resetHideControlsHandler clears it
     * so later ticks do not push the timer back, and showAllControls sets it again.
     */
    private boolean mIsAutoHideEnabled = true;

    /**
     * Seek limit in progress-bar units handed to the controls view: -1 before any progress,
     * PROGRESS_BAR_MAX when seeking is fully allowed, otherwise the furthest progress reached so
     * far.
     */
    private int mCanSeekTo = -1;
    /**
     * Last whole second for which navigation was computed, so the cluster search runs at most once
     * per second of playback.
     */
    private int mLastCalcNavigationPosition = -1;

    BaseQuizController(Context context,
                       KMSQuizData quizData,
                       @Nullable RichMediaContentData richMediaContentData,
                       IPlayerController playerController) {
        mContext = context;
        mQuizData = quizData;
        mRichMediaContentData = richMediaContentData;
        mPlayerController = playerController;

        // Posting on the main looper lets the runnable touch views whatever thread builds the
        // controller.
        mHideControlsHandler = new Handler(Looper.getMainLooper());
        mHideControlsRunnable = instantiateHideControlsRunnable();
    }

    /**
     * Init sub controllers
     *
     * @param player - current player
     */
    @Override
    public void init(Player player) {
        // Order matters: the controls view must exist before the tracks and rich media
        // controllers, which are both given it, and questions must be loaded before the view's
        // question numbers are used.
        onInit();
        initQuestionsData();
        initControlsView();
        initTracksController(player);
        initRichController();
    }

    private void initQuestionsData() {
        // Questions are grouped by how far apart they sit as a fraction of the entry duration.
        // With a threshold of 5 and a 200-second entry, questions at 10, 15 and 30 seconds give
        // ratios 0.05, 0.075 and 0.15: 15 is 2.5 points from 10 and joins the cluster keyed 10,
        // while 30 is 10 points away and starts the cluster keyed 30.
        mQuestionCuePoints = mQuizData.getQuestionsList();
        mClusterCuePointsMap = new SparseArray<>();
        int entryDuration = getQuizData().getEntry().getDuration();
        if (mQuestionCuePoints.size() > 0) {
            // The reference ratio and key move only when a new cluster starts, so distance is
            // measured from a cluster's first question, not from its previous neighbour.
            float prev = entryDuration > 0 ? ((float) mQuestionCuePoints.get(0).getStartTime()) / entryDuration : 0;
            int prevStartTime = mQuestionCuePoints.get(0).getStartTime();
            for (QuestionCuePoint cuePoint : mQuestionCuePoints) {
                int startTime = cuePoint.getStartTime();
                float curr = entryDuration > 0 ? ((float) startTime) / entryDuration : startTime;
                if ((curr - prev) * 100 >= QuizConstants.CLUSTERING_PERCENTAGE_THRESHOLD) {
                    prev = curr;
                    prevStartTime = startTime;
                }
                // Create map with key - grouping QuestionCuePoints
                Utils.toMultiSparseArray(prevStartTime, cuePoint, mClusterCuePointsMap);
            }
            // Point on first cluster
            mNextQuestionCluster = mClusterCuePointsMap.get(mClusterCuePointsMap.keyAt(0));
            // Before playback the first cluster is the next target and there is nothing behind.
            mPrevQuestionCluster = null;
        }
    }

    private void initControlsView() {
        mControlsView = new QuizControlsView(mContext);
        mControlsView.init(this);
        // Question numbers are one-based; -1 tells the view there is no target in that direction.
        mControlsView.setNextQuestionNumber(1);
        mControlsView.setPrevQuestionNumber(-1);

        // Everything starts hidden with the spinner shown until the player reports a state.
        hideAllControls();
        showLoadingProgress();

        // The controls view is attached to the player through the controller, with true passed
        // where content views from onAttachContentView pass false.
        mPlayerController.onAttachView(mControlsView, true);
    }

    private void initRichController() {
        if (mRichMediaContentData != null) {
            // Slide clicks seek to the slide's start time and source clicks switch the stream,
            // both through the player controller.
            mRichMediaController = new RichMediaController(mControlsView, mRichMediaContentData, getQuizData().getEntry(), mContext,
                    new RichMediaController.RichMediaControllerListener() {
                        @Override
                        public void onCuePointItemClick(@NotNull ThumbExpandedCuePointData cuePointDTO) {
                            mPlayerController.seekTo(cuePointDTO.getThumbCuePoint().getStartTime());
                        }

                        @Override
                        public void onSwitchSourceClick(@NotNull RichMediaSourceData source) {
                            mPlayerController.switchToSource(source);
                        }
                    });
            // Lets the rich media controller report multi-source toggles back through
            // onMultiSourceClick.
            mRichMediaController.setControlsListener(this);
        }
    }

    private void initHistory() {
        // Runs only on the first READY state; lastTimeReached is in seconds, so 42 seconds becomes
        // a seek to 42000 ms, and the seek bar is moved at once rather than waiting for a position
        // tick.
        if (mIsFirstSetupQuiz) {
            ViewHistoryUserEntry viewHistoryUserEntry = mQuizData.getViewHistoryUserEntry();
            if (viewHistoryUserEntry != null) {
                int time = viewHistoryUserEntry.getLastTimeReached() * 1000;
                mPlayerController.seekTo(time);
                mControlsView.setSeekBarProgress(progressBarValue(time, mPlayerController.getDuration()));
            }
            mIsFirstSetupQuiz = false;
        }
    }

    private void initTracksController(Player player) {
        // The tracks controller is kept across repeated init calls; only its listener and player
        // are replaced.
        if (mTrackController == null) {
            mTrackController = new TracksController(mControlsView);
        }
        // Closing the track dialog brings the controls back.
        mTrackController.setControlsClickListener(() -> {
            mControlsView.toggleControlsVisibility(true);
            mTrackController.toggleTrackSelectionDialogVisibility(false);
        });
        mTrackController.setPlayer(player);
    }

    private Runnable instantiateHideControlsRunnable() {
        // Hides controls only while playing and not dragging, so paused video or an active drag
        // keeps them on screen.
        return () -> {
            if (mControlsView != null && mPlayerController != null
                    && mPlayerController.isPlaying() && !mIsDragging) {
                hideAllControls();
                hidePlayPauseButton();
            }
        };
    }

    @Override
    public void onTracksAvailable(PlayerEvent.TracksAvailable tracksAvailable) {
        mTrackController.tracksAvailable(tracksAvailable);
    }

    @Override
    public void onMultiSourceClick(boolean isDisplayed) {
        if (isDisplayed) {
            hideSubmitButton();
            hideAllControls();
        } else {
            handleSubmitButtonVisibility();
        }
    }

    /**
     * Decide what controls to display or hide
     *
     * @param isShow - true to display all controls, false to hide
     */
    private void handleControlsVisibility(boolean isShow) {
        // Play/pause, rich media and submit visibility are worked out again after the main
        // controls change, since each depends on fullscreen and quiz state.
        if (isShow) {
            showAllControls();
        } else {
            hideAllControls();
        }

        handlePlayPauseControl();
        handleRichMediaControlsVisibility();
        handleSubmitButtonVisibility();
    }

    /**
     * Display play/pause depending on player state
     */
    private void handlePlayPauseControl() {
        // Outside fullscreen no play/pause button is shown; inside it shows pause while playing,
        // replay at the end, or play once the player is ready or can play.
        if (mIsFullscreen) {
            if (mPlayerController.isPlaying()) {
                showPlayPauseButton(false);
            } else if (mPlayerController.getDuration() > 0 && mPlayerController.getCurrentPosition() >= mPlayerController.getDuration()) {
                showPlayPauseButton(true, true);
            } else if (mIsPlayerReady || mIsCanPlay) {
                showPlayPauseButton(true);
            }
        } else {
            hidePlayPauseButton();
        }
    }

    /**
     * Play player
     */
    void updatePlayingState() {
        // Playing from the end restarts at zero instead of staying at the end.
        if (mPlayerController.getDuration() <= mPlayerController.getCurrentPosition()) {
            mPlayerController.seekTo(0);
        }
        mPlayerController.play();
    }

    /**
     * Depending on quiz status handle different case
     */
    private void handleFirstPlayQuiz() {
        // Requests landscape first, which pauses the player when not yet fullscreen.
        handleLandscapeMode();

        // A submitted quiz goes straight to the result screen on first play; later calls in this
        // branch change nothing but the flag.
        if (mQuizData.isIsQuizSubmitted()) {
            if (mIsFirstPlayQuiz) {
                mPlayerController.pause();
                showSubmitResult();
            }
        } else {
            Map<QuestionCuePoint, AnswerCuePoint> answerQuestionMap = getQuizData().getQuestionAnswerMapping();

            // History counts as empty when there is no entry or it stopped at second zero.
            boolean isHistoryEmpty = mQuizData.getViewHistoryUserEntry() == null || mQuizData.getViewHistoryUserEntry().getLastTimeReached() == 0;
            boolean isWelcomeMode = !(mQuizData.isIsQuizSubmitted() && !isHistoryEmpty)
                    && mQuizData.isShowWelcomePage() && mIsFirstPlayQuiz;

            // All questions answered but not submitted goes to the submit screen; otherwise the
            // welcome page on first play, otherwise resume from the saved second, converted to
            // milliseconds.
            if (answerQuestionMap != null && mQuestionCuePoints.size() > 0 && mQuestionCuePoints.size() == answerQuestionMap.size()) {
                if (mPlayerController.isPlaying()) {
                    mPlayerController.pause();
                }
                showSubmitResult();
            } else if (isWelcomeMode) {
                if (mPlayerController.isPlaying()) {
                    mPlayerController.pause();
                }
                showWelcome();
            } else if (mIsFirstPlayQuiz && !isHistoryEmpty && mIsFirstSetupQuiz) {
                mPlayerController.seekTo(mQuizData.getViewHistoryUserEntry().getLastTimeReached() * 1000);
            }
        }
        // Cleared whatever branch ran, so the first-play handling runs once per reset.
        mIsFirstPlayQuiz = false;
    }

    private void showAllControls() {
        // Arms the auto-hide so the next position tick schedules it.
        mIsAutoHideEnabled = true;
        mControlsView.setControlsVisibility(true);
    }

    private void hideAllControls() {
        // Disarms auto-hide so hidden controls are not scheduled to hide again; the track dialog
        // closes with them.
        mIsAutoHideEnabled = false;
        hidePlayPauseButton();

        mControlsView.setControlsVisibility(false);
        if (mTrackController != null) {
            mTrackController.toggleTrackSelectionDialogVisibility(false);
        }
    }

    /**
     * Pause/play controller
     */
    private void togglePlayPause() {
        // Mirrors handlePlayPauseControl: pause while playing, replay at the end, or play once
        // ready.
        if (mPlayerController.isPlaying()) {
            mPlayerController.pause();
        } else if (mPlayerController.getDuration() > 0 && mPlayerController.getCurrentPosition() >= mPlayerController.getDuration()) {
            mPlayerController.replay();
        } else if (mIsPlayerReady || mIsCanPlay) {
            mPlayerController.play();
        }
    }

    /**
     * Show play button
     */
    private void showPlayPauseButton(boolean isPlay) {
        mControlsView.setPlayPauseVisibility(true, isPlay);
    }

    /**
     * Show play or replay button
     */
    private void showPlayPauseButton(boolean isPlay, boolean replay) {
        mControlsView.setPlayPauseVisibility(true, isPlay, replay);
    }

    /**
     * Hide play/replay button
     */
    private void hidePlayPauseButton() {
        mControlsView.setPlayPauseVisibility(false, false);
    }

    /**
     * Show progress bar
     */
    private void showLoadingProgress() {
        mControlsView.setProgressBarVisibility(true);
    }

    /**
     * Hide progress bar
     */
    private void hideLoadingProgress() {
        mControlsView.setProgressBarVisibility(false);
    }

    /**
     * Handle rich media controls visibility
     */
    void handleRichMediaControlsVisibility() {
        // Only entries with rich media cue points get the slides icon; it stays in the layout but
        // is invisible outside fullscreen, and the bottom sheet is always closed here.
        if (mRichMediaController != null
                && mRichMediaController.getRichMediaContentData().getCuePoints().size() > 0) {
            mControlsView.setOpenCuePointIconVisibility(mIsFullscreen ? View.VISIBLE : View.INVISIBLE);
            mRichMediaController.showSwitchSourceIconIfNeeded(mIsFullscreen);
            mRichMediaController.showRichMediaBottomSheet(false);
        }
    }

    /**
     * Handle submit button visibility
     */
    void handleSubmitButtonVisibility() {
        // Submit is offered only in fullscreen after the first-play handling has run.
        if (!mIsFirstPlayQuiz && mIsFullscreen) {
            showSubmitButton();
        } else {
            hideSubmitButton();
        }
    }

    /**
     * Show submit button and animate it, if it's first submit button display after quiz play
     */
    private void showSubmitButton() {
        // Shown when every question has an answer or the last cluster has been passed; the
        // animation plays on one display and is then switched off.
        if (mQuizData.getQuestionAnswerMapping() != null
                && mQuestionCuePoints != null
                && (mIsForceShowSubmitButton || mQuizData.getQuestionAnswerMapping().size() == mQuestionCuePoints.size())) {
            mControlsView.displayQuizSubmitButton(true, mIsAnimateSubmitButton);
            if (mIsAnimateSubmitButton) {
                mIsAnimateSubmitButton = false;
            }
        }
    }

    private void hideSubmitButton() {
        mControlsView.displayQuizSubmitButton(false, false);
    }

    @Override
    public void onRootClick() {
        // Taps toggle controls only in fullscreen; showing them also restores the right play/pause
        // button, and any open multi-source view is closed.
        if (mIsFullscreen) {
            if (mControlsView.getControlsVisibility()) {
                hideAllControls();
            } else {
                showAllControls();
                handlePlayPauseControl();
            }

            if (mRichMediaController != null) {
                mRichMediaController.hideMultiSourceView();
            }
            handleSubmitButtonVisibility();
        }
    }

    @Override
    public void onSubmitControlClick() {
        mPlayerController.pause();
        showSubmitResult();
    }

    @Override
    public void onOpenSlidesClick() {
        if (mRichMediaController != null) {
            mRichMediaController.showRichMediaBottomSheet(mIsFullscreen);
            hideAllControls();
            hideSubmitButton();
        }
    }

    @Override
    public void onQuestionPointClicked(int position) {
        //handling click on navigate questions block
        if (mQuizData.isIsQuizSubmitted()) {
            if (mIsFirstPlayQuiz) {
                handleFirstPlayQuiz();
                return;
            }

            mAllowReachQuestion = true;
            int pointPosition = mClusterCuePointsMap.keyAt(position);
            mPlayerController.seekTo(pointPosition * 1000);
            mPlayerController.pause();
            onNextQuestionClicked(pointPosition);
        }
    }

    @Override
    public void onNextQuestionControlClick() {
        if (mIsFirstPlayQuiz) {
            handleFirstPlayQuiz();
            return;
        }

        // Seeks to the next cluster's key and pauses there, then hands the key to the subclass to
        // show the question.
        if (mNextQuestionCluster != null) {
            mAllowReachQuestion = true;
            // The index is looked up by value, which matches the cluster list held in
            // mNextQuestionCluster.
            int index = mClusterCuePointsMap.indexOfValue(mNextQuestionCluster);
            int pointPosition = mClusterCuePointsMap.keyAt(index);
            mPlayerController.seekTo(pointPosition * 1000);
            mPlayerController.pause();
            onNextQuestionClicked(pointPosition);
        }
    }

    @Override
    public void onPrevQuestionControlClick() {
        if (mIsFirstPlayQuiz) {
            handleFirstPlayQuiz();
            return;
        }

        // Same as the next-question path, but for the cluster behind the playhead.
        if (mPrevQuestionCluster != null) {
            mAllowReachQuestion = true;
            int index = mClusterCuePointsMap.indexOfValue(mPrevQuestionCluster);
            int pointPosition = mClusterCuePointsMap.keyAt(index);
            mPlayerController.seekTo(pointPosition * 1000);
            mPlayerController.pause();
            onPrevQuestionClicked(pointPosition);
        }
    }

    /**
     * Identify next/prev question according to player position
     *
     * @param currentPosition - current player position
     */
    private void calcNavigationQuestionByPosition(int currentPosition) {
        // Works in whole seconds. With clusters keyed 10, 30 and 60 and position 35, the forward
        // loop passes 10 and 30 and stops at 60, making it next; the backward loop starts at 60,
        // rejects it as not behind, and takes 30 as previous.
        if (mQuestionCuePoints != null
                && mQuestionCuePoints.size() > 0
                && mClusterCuePointsMap != null
                && mClusterCuePointsMap.size() > 0) {

            int prevCuePosition = 0;
            int i = 0;

            for (; i < mClusterCuePointsMap.size(); i++) {
                int cuePosition = mClusterCuePointsMap.keyAt(i);

                ArrayList<QuestionCuePoint> questionCuePoints = mClusterCuePointsMap.get(cuePosition);

                if (questionCuePoints != null) {
                    int questionIndex = mQuestionCuePoints.indexOf(questionCuePoints.get(0));

                    // A cluster at or after the current second is the next target; questions at
                    // exactly the current second still count as ahead.
                    if (cuePosition >= currentPosition) {
                        mIsForceShowSubmitButton = false;
                        mIsAnimateSubmitButton = false;
                        mNextQuestionCluster = questionCuePoints;
                        mControlsView.setNextQuestionNumber(questionIndex + 1);
                        break;
                    } else {
                        prevCuePosition = i;
                    }
                }

                // Once the last cluster is behind the position, the submit button is forced on and
                // animated the first time.
                if (!mIsForceShowSubmitButton && prevCuePosition >= mClusterCuePointsMap.size() - 1) {
                    mIsAnimateSubmitButton = true;
                    mIsForceShowSubmitButton = true;
                    handleSubmitButtonVisibility();
                }

                // Shows no next question; when a later cluster breaks the loop it sets the number
                // again first.
                mControlsView.setNextQuestionNumber(-1);
            }

            // No next cluster found, search back from the last passed one
            if (i >= mClusterCuePointsMap.size()) {
                i = prevCuePosition;
            }

            for (; i >= 0; i--) {
                int cuePosition = mClusterCuePointsMap.keyAt(i);

                ArrayList<QuestionCuePoint> questionCuePoints = mClusterCuePointsMap.get(cuePosition);

                if (questionCuePoints != null) {
                    // The previous number is the last question in that cluster, not the first.
                    int questionIndex = mQuestionCuePoints.indexOf(questionCuePoints.get(questionCuePoints.size() - 1));
                    // At second zero on first play nothing counts as behind, so no previous target
                    // is offered.
                    if (cuePosition < currentPosition && (currentPosition > 0 || !mIsFirstPlayQuiz)) {
                        mPrevQuestionCluster = questionCuePoints;
                        mControlsView.setPrevQuestionNumber(questionIndex + 1);
                        break;
                    }
                }
                mControlsView.setPrevQuestionNumber(-1);
            }
        } else {
            // With no questions both directions are cleared and the navigation view hidden.
            mControlsView.setNextQuestionNumber(-1);
            mControlsView.setPrevQuestionNumber(-1);
            mControlsView.hideNavigationView();
        }

        // Quizzes that do not allow skipping never show the navigation view.
        if (!getQuizData().isCanSkip()) {
            mControlsView.hideNavigationView();
        }
    }

    @Override
    public void onPlayPauseControlClick() {
        if (mIsFirstPlayQuiz) {
            handleFirstPlayQuiz();
        } else {
            togglePlayPause();
        }
    }

    @Override
    public void onSettingsControlClick() {
        mControlsView.toggleControlsVisibility(false);
        // Controls are hidden while the track selection dialog is open; the dialog's click
        // listener brings them back.
        mTrackController.toggleTrackSelectionDialogVisibility(true);
    }

    @Override
    public void onScreenSizeControlClick() {
        hideAllControls();
        final Intent intent = new Intent();
        // Sends a broadcast with the portrait action and leaves the rotation to its receivers.
        intent.setAction("broadcast_mediaview_orientation_portrait");
        mContext.sendBroadcast(intent);
    }

    @Override
    public void onSeekBarStateChanged(BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent eventType, int progress) {
        handleScrubBarDragging(eventType, progress);
    }

    private void handleScrubBarDragging(BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent eventType, long progress) {
        switch (eventType) {
            case DRAGG_STARTED:
                // During the drag only the time label follows the finger; the seek happens once on
                // release.
                mIsDragging = true;
                break;
            case DRAGGING:
                setTimeIndicator(positionValue(progress), mPlayerController.getDuration());
                break;
            case DRAGG_ENDED:
                mIsDragging = false;
                mPlayerController.seekTo(positionValue(progress));
                break;
        }
    }

    @Override
    public void onDraggingEnd() {
        mIsDragging = false;
    }

    private long positionValue(long progress) {
        // Maps seek-bar progress back to milliseconds; with a maximum of 1000 and a 120000 ms
        // entry, progress 250 gives 30000 ms.
        return (progress * mPlayerController.getDuration()) / QuizConstants.PROGRESS_BAR_MAX;
    }

    private int progressBarValue(long currentPosition, long duration) {
        // Inverse of positionValue, returning 0 for a zero duration so nothing divides by zero;
        // 30000 ms of 120000 ms with a maximum of 1000 gives 250.
        return duration > 0 ? (int) ((currentPosition * QuizConstants.PROGRESS_BAR_MAX) / duration) : 0;
    }

    private void setTimeIndicator(long currentPosition, long duration) {
        mControlsView.setTimePosition(duration, currentPosition, mIsDragging);
    }

    @Override
    public void onPlayerStateChanged(PlayerState event) {
        // Ready only in the READY state; any other state, and any error, clears it.
        mIsPlayerReady = event.equals(PlayerState.READY);

        switch (event) {
            case IDLE:
                hideLoadingProgress();
                break;

            case BUFFERING:
                showLoadingProgress();
                break;

            case READY:
                hideLoadingProgress();

                // Controls are set up only if READY arrives while not playing.
                if (!mPlayerController.isPlaying()) {
                    handleControlsVisibility(mIsFullscreen);
                }

                boolean isFinishedQuiz = mQuizData.getQuestionAnswerMapping() != null
                        && mQuestionCuePoints != null
                        && mQuizData.getQuestionAnswerMapping().size() == mQuestionCuePoints.size();

                // Seeking is fully unlocked when the quiz is submitted, every question has an
                // answer, or skipping is allowed and seeking not banned; && binds before ||.
                if (mQuizData.isIsQuizSubmitted() || isFinishedQuiz
                        || mQuizData.isCanSkip() && !mQuizData.isBanSeek()) {
                    mCanSeekTo = QuizConstants.PROGRESS_BAR_MAX;
                    mControlsView.canSeekTo(mCanSeekTo);
                }

                if (mTrackController != null) {
                    mTrackController.toggleTrackSelectionDialogVisibility(false);
                }

                // Restores the saved position on the first READY only.
                initHistory();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAdEvent(@NotNull AdEvent.Type type) {
        // While an ad runs the switch-source icon is hidden and the rich media controller is told
        // an ad is showing; both are restored on completion.
        if (mRichMediaController != null) {
            switch (type) {
                case STARTED:
                    mRichMediaController.isAdDisplayed = true;
                    mRichMediaController.showSwitchSourceIconIfNeeded(false);
                    break;
                case COMPLETED:
                    mRichMediaController.isAdDisplayed = false;
                    mRichMediaController.showSwitchSourceIconIfNeeded(true);
                    break;
            }
        }
    }

    @Override
    public void onPlaybackChanged(PlayerEvent.Type event) {
        switch (event) {
            case CAN_PLAY:
                // CAN_PLAY lays the controls out for the current screen mode, which also runs the
                // first-play handling in fullscreen.
                mIsCanPlay = true;
                onHandleLayoutChanges(mPlayerController.isFullScreen());
                break;

            case REPLAY:
            case PLAY:
                // Playback always hides the controls; the first play may instead pause for a
                // welcome or result screen.
                handleLandscapeMode();
                if (mIsFirstPlayQuiz) {
                    handleFirstPlayQuiz();
                }

                hideAllControls();
                hidePlayPauseButton();

                break;
            case ENDED:
                // The result screen follows the end only after the first play and history restore
                // are done and the player is ready.
                if (!mIsFirstPlayQuiz && !mIsFirstSetupQuiz && mIsPlayerReady) {
                    showSubmitResult();
                }

                handlePlayPauseControl();
                handleRichMediaControlsVisibility();
                break;
            default:
                break;
        }

        // Any event while controls are visible refreshes the play/pause button to the new player
        // state.
        if (mControlsView.getControlsVisibility()) {
            handlePlayPauseControl();
        }
    }

    @Override
    public void onPlaybackPositionChanged(long currentPosition, long bufferedPosition, long duration) {
        // Each armed tick schedules the hide runnable once; later ticks skip this until controls
        // are shown again.
        if (mIsAutoHideEnabled) {
            resetHideControlsHandler();
        }
        int progressBarValue = progressBarValue(currentPosition, duration);

        // While dragging, the seek bar and time label follow the finger, not the player.
        if (!mIsDragging) {
            if (duration == 0) {
                mControlsView.showHideTimeIndicator(false);
            } else {
                mControlsView.showHideTimeIndicator(true);
            }
            setTimeIndicator(currentPosition, duration);
            mControlsView.setSeekBarProgress(progressBarValue);
        }

        // The buffered amount is drawn even while dragging.
        mControlsView.setSeekBarSecondaryProgress(progressBarValue(bufferedPosition, duration));

        // The seek limit only grows, up to the furthest progress reached, unless it is already
        // fully unlocked.
        if (mCanSeekTo != QuizConstants.PROGRESS_BAR_MAX && mCanSeekTo < progressBarValue) {
            mCanSeekTo = progressBarValue;
            mControlsView.canSeekTo(mCanSeekTo);
        }

        // Only when player is not in scrubbing mode, we will check if navigation question point changed
        int currentSeconds = (int) (currentPosition / 1000);
        if (!mIsDragging && mLastCalcNavigationPosition != currentSeconds) {
            calcNavigationQuestionByPosition(currentSeconds);
            mLastCalcNavigationPosition = currentSeconds;
        }

        if (mRichMediaController != null) {
            mRichMediaController.updatePlayerProgress(currentPosition);
        }
    }

    @Override
    public void onPlayerError(PlayerEvent.Error error) {
        // Clears readiness so the play button stops starting playback until the player is ready
        // again.
        mIsPlayerReady = false;
        Toast.makeText(mContext, mContext.getString(R.string.play_error), Toast.LENGTH_SHORT).show();
        hideAllControls();
        hideLoadingProgress();
    }

    /**
     * Handle different controller behavior depending on orientation
     *
     * @param isFullScreen - true if fulscreen mode, false otherwise
     */
    @Override
    public void onHandleLayoutChanges(boolean isFullScreen) {
        this.mIsFullscreen = isFullScreen;
        // Leaving fullscreen pauses playback and cancels any pending hide; entering it on first
        // play runs the first-play handling and arms the submit animation.
        if (!mIsFullscreen) {
            mPlayerController.pause();
            mHideControlsHandler.removeCallbacks(mHideControlsRunnable);
        }
        if (mIsFullscreen && mIsFirstPlayQuiz) {
            handleFirstPlayQuiz();
            mIsAnimateSubmitButton = true;
        }

        handleControlsVisibility(mIsFullscreen);
    }

    private void handleLandscapeMode() {
        // Outside fullscreen this pauses and sends a broadcast with the landscape action; in
        // fullscreen it does nothing.
        if (!isFullscreen()) {
            mPlayerController.pause();
            final Intent intent = new Intent();
            intent.setAction("broadcast_mediaview_orientation_landscape");
            mContext.sendBroadcast(intent);
        }
    }

    private void resetHideControlsHandler() {
        // Removing the callback before posting keeps one pending hide at a time.
        mHideControlsHandler.removeCallbacks(mHideControlsRunnable);
        mHideControlsHandler.postDelayed(mHideControlsRunnable, QuizConstants.REMOVE_CONTROLS_TIMEOUT);
        mIsAutoHideEnabled = false;
    }

    @Override
    public void onDestroy() {
        // Cancelling the pending hide keeps the runnable from touching the controls after the
        // controller is destroyed.
        mHideControlsHandler.removeCallbacks(mHideControlsRunnable);
        if (mControlsView != null) {
            onDetachContentView(mControlsView);
        }
    }

    void onAttachContentView(View view) {
        mPlayerController.onAttachView(view, false);
    }

    void onDetachContentView(View view) {
        mPlayerController.onDetachView(view);
    }

    /**
     * Resets the seek limit to -1, so seeking is locked again until progress is made.
     */
    void resetSeekBar() {
        mControlsView.resetSeekBar();
        mCanSeekTo = -1;
        mControlsView.canSeekTo(mCanSeekTo);
    }

    void markAnsweredCuePoint(QuestionCuePoint sourceQuestionCuePoint) {
        mControlsView.markAnsweredCuePoint(sourceQuestionCuePoint.getId());
    }

    protected void onContinueWelcome() {
        // Logs an analytics event before starting playback and re-arms the auto-hide.
        FlurryAgent.logEvent("IVQ Entry Started");
        mPlayerController.play();
        mIsAutoHideEnabled = true;
    }

    protected void onContinueAlmostDone() {
        // Restarts from the beginning and highlights the questions still unanswered.
        mPlayerController.seekTo(0);
        mPlayerController.play();
        mControlsView.emphasizeUnansweredCuePoints();
    }

    protected void onThankYouCompleted() {
        mPlayerController.pause();
    }

    void pausePlayer() {
        mPlayerController.pause();
    }

    boolean isPlaying() {
        return mPlayerController.isPlaying();
    }

    void resetPlayer() {
        // Makes the next play or navigation click run the first-play handling again.
        mIsFirstPlayQuiz = true;
        mPlayerController.seekTo(0);
    }

    void replayPlayer() {
        mPlayerController.seekTo(0);
        mPlayerController.play();
    }

    @Override
    public KMSQuizData getQuizData() {
        return mQuizData;
    }

    /**
     * Hide slides view
     */
    void hideRichMediaComponents() {
        if (mRichMediaController != null) {
            mRichMediaController.showRichMediaBottomSheet(false);
        }
    }

    /**
     * Activity rotation mode
     *
     * @param isEnabled true if rotation allowed, false otherwise
     */
    void enableRotation(boolean isEnabled) {
        // Uses the application's current activity; rotation follows fullscreen when enabled and is
        // locked otherwise, and failures are only printed.
        KMSActivity activity = KMSApplication.get().getCurrentActivity();
        if (activity != null) {
            try {
                if (isEnabled) {
                    activity.setRequestedOrientation(mPlayerController.isFullScreen() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    boolean isFullscreen() {
        return mPlayerController.isFullScreen();
    }

    protected abstract void onInit();

    protected abstract void showWelcome();

    protected abstract void showSubmitResult();

    /**
     * Called after the player has been sought to and paused at the cluster key, in seconds.
     */
    protected abstract void onNextQuestionClicked(int questionCuePointPosition);

    protected abstract void onPrevQuestionClicked(int questionCuePointPosition);

}
