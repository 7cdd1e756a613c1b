/*
 * Drives an in-video quiz on top of the player. When playback reaches a second that has questions,
 * it pauses, shows them one by one in a QuizViewContainer, and resumes once they are answered or
 * skipped. Answers, submission and retake go through the KMS quiz controller. Their callbacks
 * update the shared KMSQuizData and then post view work to the main thread through mUiHandler. A
 * phone call hides the quiz until the line goes idle. onDestroy drops pending posts, the call
 * listener and the container, after which the null checks turn view methods into no-ops.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.kaltura.client.enums.QuestionType;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.OptionalAnswer;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.UserEntry;
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.QuizViewContainer;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info.BaseInfoView;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSQuizController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuizController extends BaseQuizController implements QuizListener {

    /**
     * Bound to the main looper in the constructor. View changes triggered from network callbacks
     * are posted here, and onDestroy clears any that are still pending.
     */
    Handler mUiHandler;

    /**
     * Last whole second that was handled; the starting value of -1 makes the first tick always
     * differ.
     */
    private long mLastPlaybackPosition = -1;
    /**
     * Current playback position in whole seconds, used as the key into mClusterCuePointsMap.
     */
    private int mCurrentPlaybackPosition;
    /**
     * Questions that share the current cue-point second, in the map's order; null when that second
     * has none.
     */
    private ArrayList<QuestionCuePoint> mCurrentQuizCluster;

    /**
     * Position inside mCurrentQuizCluster; -1 until a question is reached.
     */
    private int mCurrentQuestionIndexInCluster = -1;
    /**
     * Index into mQuestionCuePoints of the question on screen, which the views read through
     * getCurrentQuestionIndex.
     */
    private int mCurrentQuestionIndex = -1;

    /**
     * quiz wrapper view container
     */
    QuizViewContainer mQuizViewContainer;

    private TelephonyManager mTelephonyManager;
    /**
     * Set while a call is ringing or active, so the idle state restores the quiz only after a real
     * call.
     */
    private boolean mIncomingCall;
    private PhoneStateListener mPhoneStateListener;
    /**
     * Quiz visibility last recorded while fullscreen or on the first-play quiz;
     * onHandleLayoutChanges restores it.
     */
    private int mLastFullscreenQuizVisibility = View.GONE;

    /**
     * True after a submission shows SUBMITTED; the next Done press then shows THANK_YOU instead of
     * resuming playback.
     */
    boolean mIsShowThanksView;

    public QuizController(Context applicationContext, KMSQuizData quizData, RichMediaContentData richMediaContentData, IPlayerController playerController) {
        super(applicationContext, quizData, richMediaContentData, playerController);
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onInit() {
        // Also reached from reset after a retake, which nulls the old container first. Each call
        // builds and attaches a fresh, hidden view and re-registers the call listener.
        mQuizViewContainer = new QuizViewContainer(mContext);
        mQuizViewContainer.init(this);
        onAttachContentView(mQuizViewContainer);
        toggleQuizViewVisibility(false);
        callStateListener();
    }

    private void callStateListener() {
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Ringing and off-hook both hide the quiz and broadcast a request to turn the
                // media view to portrait. Idle restores the quiz only after one of those states,
                // and only in fullscreen.
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        toggleQuizViewVisibility(false);
                        Intent intent = new Intent();
                        intent.setAction("broadcast_mediaview_orientation_portrait");
                        mContext.sendBroadcast(intent);
                        mIncomingCall = true;
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mIncomingCall) {
                            mIncomingCall = false;
                            toggleQuizViewVisibility(isFullscreen());
                        }
                        break;
                }
            }
        };
        // This registration is kept until onDestroy. reset() calls onInit again, which drops the
        // earlier listener above before registering this one.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * This rebuilds the quiz view from scratch after a retake. It runs on the main thread because
     * the caller is a network callback. It is skipped entirely if the view was already destroyed,
     * and onDestroy drops it if it has not run yet.
     */
    private void reset() {
        if (mQuizViewContainer != null) {
            mUiHandler.post(() -> {
                mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
                pausePlayer();
                resetSeekBar();
                onDetachContentView(mQuizViewContainer);
                mQuizViewContainer = null;
                onInit();
                resetPlayer();
                handleSubmitButtonVisibility();
            });
        }
    }

    /**
     * Showing hides the rich media components, locks rotation and makes the activity's additional
     * content view visible if it was not. Hiding restores the rich media controls and unlocks
     * rotation. Nothing happens before onInit or after onDestroy.
     */
    final void toggleQuizViewVisibility(boolean isVisible) {
        if (mQuizViewContainer != null) {
            if (isVisible) {
                hideRichMediaComponents();
                mQuizViewContainer.setVisibility(View.VISIBLE);
                enableRotation(false);
                KMSActivity kmsActivity = KMSApplication.get().getCurrentActivity();
                if (kmsActivity != null) {
                    View additionalContentView = kmsActivity.getAdditionalContentView();
                    if (additionalContentView != null && additionalContentView.getVisibility() != View.VISIBLE) {
                        additionalContentView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                handleRichMediaControlsVisibility();
                mQuizViewContainer.setVisibility(View.GONE);
                enableRotation(true);
            }

            // Recording only in fullscreen or first-play mode keeps a non-fullscreen hide from
            // overwriting the state that onHandleLayoutChanges restores.
            if (mIsFullscreen || mIsFirstPlayQuiz) {
                mLastFullscreenQuizVisibility = mQuizViewContainer.getVisibility();
            }
        }
    }

    @Override
    public void updateViewStates(boolean isFullScreen) {
        // Re-adds the container to the current content view before the layout pass decides its
        // visibility.
        onAttachContentView(mQuizViewContainer);
        onHandleLayoutChanges(isFullScreen);
    }

    @Override
    protected void showWelcome() {
        if (mQuizViewContainer != null) {
            // The welcome view is shown over the player; continuing from it hides the quiz again.
            mQuizViewContainer.showInfoView(BaseInfoView.Type.WELCOME);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void showHint() {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.showInfoView(BaseInfoView.Type.HINT);
        }
    }

    @Override
    public void closeHint() {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.closeHint();
        }
    }

    @Override
    public void onHandleLayoutChanges(boolean isFullScreen) {
        super.onHandleLayoutChanges(isFullScreen);
        if (mQuizViewContainer != null) {
            // Outside fullscreen this always hides the quiz. In fullscreen the quiz is shown again
            // only if it was visible when last recorded.
            toggleQuizViewVisibility(isFullScreen && (mLastFullscreenQuizVisibility == View.VISIBLE));
        }
    }

    @Override
    public void onPlaybackPositionChanged(long positionInMS, long bufferedPositionInMS, long durationInMS) {
        super.onPlaybackPositionChanged(positionInMS, bufferedPositionInMS, durationInMS);
        // Example: 65432 ms becomes 65, so every tick within one second maps to the same cluster
        // key.
        mCurrentPlaybackPosition = ((int) positionInMS) / 1000;

        // Acts once per new second while playing and not seeking. When the base class has set
        // mAllowReachQuestion, that one tick is consumed without showing a question and the flag
        // is cleared.
        if (!mIsDragging && mLastPlaybackPosition != mCurrentPlaybackPosition && isPlaying()) {
            if (!mAllowReachQuestion) {
                // A cluster reached by playback always opens at its first question.
                mCurrentQuestionIndexInCluster = 0;
                questionReached();
            } else {
                mAllowReachQuestion = false;
            }
            mLastPlaybackPosition = mCurrentPlaybackPosition;
        }
    }

    private void questionReached() {
        // Looks up the cluster by the current second. If no question sits on that second, nothing
        // happens and playback continues.
        mCurrentQuizCluster = mClusterCuePointsMap.get(mCurrentPlaybackPosition, null);
        if (mCurrentQuizCluster != null && mQuizViewContainer != null) {
            pausePlayer();
            // Converts the position in the cluster to the index in the full question list, which
            // the views and navigation use.
            mCurrentQuestionIndex = mQuestionCuePoints.indexOf(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster));
            // show question view
            mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            // calculate question navigation
            calcNavigationQuestionInCluster();
            // update views
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void onSkipClicked() {
        // Skipping moves within the cluster first; after its last question the quiz hides and
        // playback resumes.
        if (hasNextQuestionInCluster()) {
            mCurrentQuestionIndexInCluster++;
            questionReached();
        } else {
            continuePlayingQuiz();
        }
    }

    /**
     * Example: in a cluster of 3, index 1 has a next question (2 < 3) and index 2 does not.
     */
    private boolean hasNextQuestionInCluster() {
        return mCurrentQuizCluster != null &&
                (mCurrentQuestionIndexInCluster + 1) < mCurrentQuizCluster.size();
    }

    @Override
    public void onQuestionAnswered(QuestionCuePoint questionCuePoint, boolean isCorrect, boolean isNewAnswer) {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
            // mark question cue point as answered
            if (isNewAnswer) {
                // Only first-time answers are marked; re-answers keep the earlier mark.
                markAnsweredCuePoint(questionCuePoint);
            }

            // An open question is redrawn in place rather than advancing. Other types move to the
            // next question in the cluster or, after the last one, resume playback after
            // ANSWER_QUIZ_DELAY.
            if (questionCuePoint.getQuestionType().equals(QuestionType.OPEN_QUESTION)) {
                mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            } else {
                if (hasNextQuestionInCluster()) {
                    mCurrentQuestionIndexInCluster++;
                    questionReached();
                } else {
                    mUiHandler.postDelayed(this::continuePlayingQuiz, QuizConstants.ANSWER_QUIZ_DELAY);
                }
            }
        }
    }

    @Override
    public void continuePlayingQuiz() {
        // Hides the quiz and hands the playing state back to the base class.
        toggleQuizViewVisibility(false);
        updatePlayingState();
    }

    @Override
    public void onThankYouCompleted() {
        super.onThankYouCompleted();
        // Clearing the flag makes a later Done on SUBMITTED resume playback instead of showing
        // THANK_YOU again.
        mIsShowThanksView = false;
        toggleQuizViewVisibility(false);
    }

    @Override
    public void onReviewClicked() {
        // No question is current while the video replays for review.
        mCurrentQuestionIndex = -1;
        toggleQuizViewVisibility(false);
        replayPlayer();
    }

    @Override
    public void onSubmitClicked() {
        KMSQuizController controller = KMS.getInstance(mContext).getQuizController();
        // On success the view finishes its submit state first, and the quiz data is updated inside
        // that completion callback. On failure only the view is told, and the quiz data is left
        // unchanged.
        controller.submitQuiz(getQuizData().getUserEntry().getId(), new KMSQuizController.SubmitQuizListener() {
            @Override
            public void onQuizSubmission(UserEntry userEntry) {
                if (mQuizViewContainer != null) {
                    mUiHandler.post(() -> mQuizViewContainer.submitCompleted(() -> {
                        QuizUserEntry quizUserEntry = (QuizUserEntry) userEntry;
                        Double score = quizUserEntry.getScore();
                        getQuizData().setScore(score);

                        getQuizData().setUserEntry(quizUserEntry);

                        List<UserEntry> prevUserEntries = getQuizData().getUserEntries();
                        if (prevUserEntries != null) {
                            // Replaces the entry with the same id in place. If the list exists but
                            // has no match, the new entry is not appended. When the list is null,
                            // a one-item list is created.
                            for (int i = 0; i < prevUserEntries.size(); i++) {
                                if (prevUserEntries.get(i).getId().equals(quizUserEntry.getId())) {
                                    prevUserEntries.set(i, quizUserEntry);
                                    break;
                                }
                            }
                        } else {
                            prevUserEntries = new ArrayList<>();
                            prevUserEntries.add(quizUserEntry);
                        }

                        getQuizData().setUserEntries(prevUserEntries);

                        Quiz quiz = getQuizData().getQuiz();
                        // if should show results after submition
                        if (quiz.getShowGradeAfterSubmission() && quiz.getShowCorrectAfterSubmission()) {
                            controller.getQuizAnswersCuePoint(getQuizData().getEntry().getId(),
                                    String.valueOf(getQuizData().getUserEntry().getId()), new KMSQuizController.GetQuizAnswerListener() {
                                        @Override
                                        public void onGetQuizAnswersCuePoints(List<CuePoint> questionAnswerCuePoints) {
                                            // Rebuilds the question-to-answer mapping from the
                                            // server's answer cue points for the current user
                                            // entry, then marks the quiz submitted.
                                            getQuizData().createUserQuestionAnswersMapping(mQuestionCuePoints, questionAnswerCuePoints);
                                            getQuizData().setIsQuizSubmitted(true);
                                            mUiHandler.post(() -> {
                                                mIsShowThanksView = true;
                                                mQuizViewContainer.showInfoView(BaseInfoView.Type.SUBMITTED);
                                                toggleQuizViewVisibility(true);
                                            });
                                        }

                                        @Override
                                        public void onGetQuizAnswersCuePointsFailed() {
                                            // On this failure the quiz is not marked submitted
                                            // locally, and only a toast is shown.
                                            mUiHandler.post(() -> Toast.makeText(mContext, R.string.failed_to_load_data, Toast.LENGTH_SHORT).show());
                                        }
                                    });
                        } else {
                            mUiHandler.post(() -> {
                                mIsShowThanksView = true;
                                getQuizData().setIsQuizSubmitted(true);
                                mQuizViewContainer.showInfoView(BaseInfoView.Type.SUBMITTED);
                                toggleQuizViewVisibility(true);
                            });
                        }
                    }));
                }
            }

            @Override
            public void onQuizSubmissionFailed() {
                if (mQuizViewContainer != null) {
                    mUiHandler.post(() -> mQuizViewContainer.submitFailed());
                }
            }
        });
    }

    @Override
    public void onRetakeQuizClicked() {
        if (mQuizViewContainer != null) {
            // The spinner stays until reset or the failure branch hides it.
            mQuizViewContainer.setLoadingProgressVisibility(View.VISIBLE);
        }

        KMSQuizController quizController = KMS.getInstance(mContext).getQuizController();
        // Creates a new user entry for the same entry and user. On success it becomes the current
        // entry, and earlier entries are kept in the list.
        quizController.createQuizUserEntry(getQuizData().getEntry().getId(),
                getQuizData().getUserEntry().getUserId(), new KMSQuizController.CreateQuizUserEntryListener() {
                    @Override
                    public void onCreateQuizUserEntry(UserEntry userEntry) {
                        // update playerData with new user entry
                        KMSQuizData quizData = getQuizData();
                        quizData.setIsQuizSubmitted(false);

                        List<UserEntry> prevUserEntries = quizData.getUserEntries();
                        if (prevUserEntries == null) {
                            prevUserEntries = new ArrayList<>();
                        }
                        prevUserEntries.add(userEntry);
                        quizData.setUserEntries(prevUserEntries);
                        quizData.setUserEntry((QuizUserEntry) userEntry);
                        // Answers are cleared before reset so the rebuilt views start with no
                        // answered questions.
                        quizData.clearAnswersMap();
                        // reset quiz views
                        reset();
                    }

                    @Override
                    public void onCreateQuizUserEntryFailed() {
                        mUiHandler.post(() -> {
                            if (mQuizViewContainer != null) {
                                mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
                            }
                            Toast.makeText(mContext, R.string.failed_to_load_data, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    /**
     * show relevant result info view according to the quiz parameters
     */
    @Override
    protected void showSubmitResult() {
        BaseInfoView.Type type;
        Map<QuestionCuePoint, AnswerCuePoint> map = getQuizData().getQuestionAnswerMapping();
        // Example: 5 questions with 4 stored answers gives ALMOST_DONE. 5 of 5 gives SUBMITTED if
        // the quiz was already submitted, otherwise COMPLETED.
        if (mQuestionCuePoints.size() != map.size()) { // case when not all questions answered
            type = BaseInfoView.Type.ALMOST_DONE;
        } else {
            type = getQuizData().isIsQuizSubmitted() ? BaseInfoView.Type.SUBMITTED : BaseInfoView.Type.COMPLETED;
        }
        if (mQuizViewContainer != null) {
            mQuizViewContainer.showInfoView(type);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void onContinueClicked(BaseInfoView.Type type) {
        // Only WELCOME, SUBMITTED and ALMOST_DONE have actions here; any other type does nothing.
        switch (type) {
            case WELCOME:
                onContinueWelcome();
                break;

            case SUBMITTED:
                onSubmittedDoneClicked();
                break;

            case ALMOST_DONE:
                onContinueAlmostDone();
                break;
        }
    }

    @Override
    public void onMinimizeClicked() {
        // Minimizing goes through the same path as the screen-size control.
        onScreenSizeControlClick();
    }

    @Override
    protected void onNextQuestionClicked(int playbackPosition) {
        // playbackPosition is a cluster key in seconds. Moving forward into a cluster opens its
        // first question, and moving back (below) opens its last. Unlike questionReached, neither
        // path pauses the player.
        mCurrentQuizCluster = mClusterCuePointsMap.get(playbackPosition, null);
        if (mCurrentQuizCluster != null && mQuizViewContainer != null) {
            mCurrentQuestionIndexInCluster = 0;
            mCurrentQuestionIndex = mQuestionCuePoints.indexOf(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster));
            calcNavigationQuestionInCluster();
            mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    protected void onPrevQuestionClicked(int playbackPosition) {
        mCurrentQuizCluster = mClusterCuePointsMap.get(playbackPosition, null);
        if (mCurrentQuizCluster != null && mQuizViewContainer != null) {
            mCurrentQuestionIndexInCluster = mCurrentQuizCluster.size() - 1;
            mCurrentQuestionIndex = mQuestionCuePoints.indexOf(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster));
            calcNavigationQuestionInCluster();
            mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void showNextQuestionInCluster() {
        // Steps within the cluster and reuses questionReached, which looks the cluster up again by
        // mCurrentPlaybackPosition.
        mCurrentQuestionIndexInCluster++;
        questionReached();
    }

    @Override
    public void showPrevQuestionInCluster() {
        mCurrentQuestionIndexInCluster--;
        questionReached();
    }

    @Override
    public void onContinueWelcome() {
        // The base handling runs first, then the info view is hidden.
        super.onContinueWelcome();
        toggleQuizViewVisibility(false);
    }

    @Override
    public void onContinueAlmostDone() {
        super.onContinueAlmostDone();
        toggleQuizViewVisibility(false);
    }

    private void onSubmittedDoneClicked() {
        // The first Done after a submission shows THANK_YOU, and onThankYouCompleted later clears
        // the flag. Without the flag or a container, playback resumes.
        if (mIsShowThanksView) {
            if (mQuizViewContainer != null) {
                mQuizViewContainer.showInfoView(BaseInfoView.Type.THANK_YOU);
                return;
            }
        }
        continuePlayingQuiz();
    }

    @Override
    public int getCurrentQuestionIndex() {
        // Returns -1 before any question has been shown and after onReviewClicked.
        return mCurrentQuestionIndex;
    }

    @Override
    public void makeQuestionAsAnswered(QuestionCuePoint question, OptionalAnswer optionalAnswer, String openAnswerText) {
        // With no container, no request is sent and the answer is dropped.
        if (mQuizViewContainer != null) {
            mQuizViewContainer.setLoadingProgressVisibility(View.VISIBLE);
            sendAnswer(question, optionalAnswer, openAnswerText);
        }
    }

    private void sendAnswer(QuestionCuePoint questionCuePoint, OptionalAnswer optionalAnswer, String openAnswerText) {
        // get controller
        KMSQuizController quizController = KMS.getInstance(mContext).getQuizController();
        QuizUserEntry userEntry = getQuizData().getUserEntry();
        String optionKey = optionalAnswer.getKey();
        // check if question was previously answered
        if (!getQuizData().getQuestionAnswerMapping().containsKey(questionCuePoint)) { // first time answer to question
            quizController.addQuizAnswerCuePoint(getQuizData().getEntry().getId(), userEntry.getUserId(),
                    optionKey, openAnswerText, questionCuePoint.getId(), userEntry.getId(), questionCuePoint.getQuestionType() == QuestionType.REFLECTION_POINT, new KMSQuizController.AddAnswerListener() {
                        @Override
                        public void onAnswerAddComplete(AnswerCuePoint answerCuePoint, boolean isCorrect) {
                            onAnswerComplete(answerCuePoint, isCorrect, questionCuePoint, true);
                        }

                        @Override
                        public void onAnswerAddFailed() {
                            answerFailed(questionCuePoint);
                        }
                    });
        } else { // re-answer to question
            quizController.updateQuizAnswerCuePoint(getQuizData().getEntry().getId(), userEntry.getUserId(),
                    optionKey, openAnswerText, questionCuePoint.getId(), userEntry.getId(), questionCuePoint.getQuestionType() == QuestionType.REFLECTION_POINT,
                    new KMSQuizController.UpdateAnswerListener() {
                        @Override
                        public void onAnswerUpdateComplete(AnswerCuePoint answerCuePoint, boolean isCorrect) {
                            onAnswerComplete(answerCuePoint, isCorrect, questionCuePoint, false);
                        }

                        @Override
                        public void onAnswerUpdateFailed() {
                            answerFailed(questionCuePoint);
                        }
                    });
        }
    }

    private void onAnswerComplete(AnswerCuePoint answerCuePoint, boolean isCorrect, QuestionCuePoint questionCuePoint, boolean isNewAnswer) {
        // store question with answer
        getQuizData().getQuestionAnswerMapping().put(questionCuePoint, answerCuePoint);

        // update views
        mUiHandler.post(() -> onQuestionAnswered(questionCuePoint, isCorrect, isNewAnswer));
    }

    private void answerFailed(QuestionCuePoint questionCuePoint) {
        if (mQuizViewContainer != null) {
            mUiHandler.post(() -> {
                // Hides the spinner, clears the chosen answer in the view and re-checks the submit
                // button. A failed reflection point also hides the quiz and resumes playback.
                mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
                mQuizViewContainer.unmarkedAnswer(questionCuePoint);
                handleSubmitButtonVisibility();
                if (questionCuePoint.getQuestionType() == QuestionType.REFLECTION_POINT) {
                    continuePlayingQuiz();
                }
                Toast.makeText(mContext, R.string.ivq_failed_applying_answer, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Computes the 1-based question numbers to offer as next and previous inside the cluster, or
     * -1 for none. Both come from mCurrentQuestionIndex, so they point at the neighbouring entries
     * of mQuestionCuePoints.
     */
    private void calcNavigationQuestionInCluster() {
        if (mQuizViewContainer != null) {
            int suggestedNextQuiz;
            int suggestedPreviousQuiz = -1;

            if (mCurrentQuizCluster == null || mCurrentQuizCluster.size() <= 1) {
                suggestedNextQuiz = -1;
            } else {
                // Next is offered only if the cluster has a later question and either skipping is
                // allowed or the current question is already answered.
                if ((mCurrentQuestionIndexInCluster + 1 < mCurrentQuizCluster.size()) &&
                        (getQuizData().isCanSkip() || (getQuizData().getQuestionAnswerMapping() != null && getQuizData().getQuestionAnswerMapping().containsKey(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster))))
                ) {
                    // Example: current index 5 (question number 6) gives 7, the number of the
                    // question at index 6.
                    suggestedNextQuiz = mCurrentQuestionIndex + 2; //question number index is 1 based and not 0 based
                } else {
                    suggestedNextQuiz = -1;
                }

                //check if there is another quiz in this cluster before current quiz:
                if (mCurrentQuestionIndexInCluster - 1 >= 0) {
                    // The 1-based number of the question at index mCurrentQuestionIndex - 1 equals
                    // mCurrentQuestionIndex.
                    suggestedPreviousQuiz = mCurrentQuestionIndex;
                }
            }

            mQuizViewContainer.handleClusterNavigation(suggestedNextQuiz, suggestedPreviousQuiz);
        }
    }

    @Override
    public void onPermissionChanged() {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.onPermissionChanged();
        }
    }

    @Override
    public void onScreenSizeControlClick() {
        // Hides the quiz before the base class changes the screen size.
        toggleQuizViewVisibility(false);
        super.onScreenSizeControlClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks posted by network callbacks that have not run yet would reach the null container.
        mUiHandler.removeCallbacksAndMessages(null);
        if (mTelephonyManager != null) {
            // Stops call-state updates so the listener no longer changes quiz visibility.
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        if (mQuizViewContainer != null) {
            // Detached and nulled last, so the null checks in the view methods skip their work
            // from here on.
            onDetachContentView(mQuizViewContainer);
            mQuizViewContainer = null;
        }
    }
}
