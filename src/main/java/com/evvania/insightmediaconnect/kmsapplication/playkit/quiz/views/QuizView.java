/*
 * Shows one quiz question at a time in a pager that cannot be swiped, with a progress bar, a
 * "question N of total" label, a remaining-count label, a skip/continue button and previous/next
 * arrows for moving inside a question cluster. init must run after construction and before any
 * other call: it finds the child views the constructor inflated, builds the pager adapter and
 * reads the starting progress from the listener's quiz data. showQuestionNumber then moves the
 * pager and refreshes the labels, progress and skip state from that same quiz data, which this
 * view only reads. handleClusterNavigation decides which arrows are active, and arrow and skip
 * clicks go back to the listener.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kaltura.client.enums.QuestionType;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.adapters.QuizQuestionPagerAdapter;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.views.NoSwipingViewPager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QuizView extends LinearLayout {

    private NoSwipingViewPager mViewPager;

    private ConstraintLayout mClusterNavigationWrapper;
    private TextView mQuestionNavigationPrevText;
    private View mQuestionNavigationPrevWrapper;
    private TextView mQuestionNavigationNextText;
    private View mQuestionNavigationNextWrapper;
    private View mDisableNavigationPrevWrapper;
    private View mDisableNavigationNextWrapper;

    private TextView mProgressNumber;
    private TextView mQuestionToComplete;
    private TextView mSkipText;
    private ProgressBar mSpinnerProgressBar;
    private ProgressBar mProgressBar;
    private QuizListener mQuizListener;
    /**
     * The current question and whether it is a reflection point, both set by updateUiComponents
     * and read by the skip handler; before the first showQuestionNumber they are null and false,
     * so a skip click then goes straight to onSkipClicked.
     */
    private QuestionCuePoint mQuestionCuePoint;
    private View mSkipButton;
    private boolean mIsReflectionPoint;
    private QuizQuestionPagerAdapter mQuestionPagerAdapter;
    /**
     * Gate the arrow click handlers; they stay false until handleClusterNavigation passes a
     * positive question number.
     */
    private boolean mIsMoveToNextEnable = false;
    private boolean mIsMoveToPrevEnable = false;


    public QuizView(Context context) {
        this(context, null);
    }

    public QuizView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuizView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaches the inflated layout to this view so the findViewById calls in init can find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.ivq_quiz_content_layout, this, true);
    }

    public void init(QuizListener quizListener) {
        this.mQuizListener = quizListener;
        mClusterNavigationWrapper = findViewById(R.id.ivq_question_navigation);
        mQuestionNavigationPrevWrapper = findViewById(R.id.ivq_question_navigation_back_wrapper);
        mQuestionNavigationNextWrapper = findViewById(R.id.ivq_question_navigation_next_wrapper);
        mDisableNavigationNextWrapper = findViewById(R.id.ivq_disable_navigation_next);
        mDisableNavigationPrevWrapper = findViewById(R.id.ivq_disable_navigation_back);
        // When the quiz does not allow skipping, the next arrow starts hidden.
        if (!mQuizListener.getQuizData().isCanSkip()) {
            mQuestionNavigationNextWrapper.setVisibility(GONE);
        }
        mQuestionNavigationPrevText = findViewById(R.id.ivq_question_navigation_prev_text);
        mQuestionNavigationNextText = findViewById(R.id.ivq_question_navigation_next_text);
        mQuestionNavigationNextWrapper.setOnClickListener(view -> {
            if(mIsMoveToNextEnable) {
                mQuizListener.showNextQuestionInCluster();
            }
        });
        mQuestionNavigationPrevWrapper.setOnClickListener(view -> {
            if(mIsMoveToPrevEnable) {
                mQuizListener.showPrevQuestionInCluster();
            }
        });
        mProgressNumber = findViewById(R.id.ivq_question_number);
        mQuestionToComplete = findViewById(R.id.ivq_question_to_completion);
        mSpinnerProgressBar = findViewById(R.id.ivq_spinner_progressBar);
        mProgressBar = findViewById(R.id.ivq_progressbar);
        mSkipText = findViewById(R.id.ivq_skip_question_text);
        mSkipButton = findViewById(R.id.ivq_skip_wrapper);
        mViewPager = findViewById(R.id.view_pager);
        mQuestionPagerAdapter = new QuizQuestionPagerAdapter(getContext(), mQuizListener);
        mViewPager.setAdapter(mQuestionPagerAdapter);
        // With paging off, the page changes only through setCurrentItem in showQuestionNumber, not
        // by swiping.
        mViewPager.setPagingEnabled(false);
        initClickHandlers();
        initProgressValues();
        setTexts();
    }

    private void initClickHandlers() {
        mSkipButton.setOnClickListener(view -> {

            // A non-reflection question, or no current question yet, is an ordinary skip.
            if (!mIsReflectionPoint || mQuestionCuePoint == null) {
                mQuizListener.onSkipClicked();
            } else {
                // An unanswered reflection point is marked as answered with its first option
                Map<QuestionCuePoint, AnswerCuePoint> questionAnswerMapping = mQuizListener
                        .getQuizData().getQuestionAnswerMapping();
                // Marks the first optional answer only when the reflection point has no answer
                // yet, so it assumes at least one optional answer; an answered reflection point
                // just moves on with onSkipClicked.
                if (questionAnswerMapping == null
                        || questionAnswerMapping.get(mQuestionCuePoint) == null) {
                    mQuizListener.makeQuestionAsAnswered(mQuestionCuePoint, mQuestionCuePoint
                            .getOptionalAnswers().get(0), null);
                } else {
                    mQuizListener.onSkipClicked();
                }
            }
        });
    }

    private void setTexts() {
        mQuestionToComplete.setText(getResources().getString(R.string.to_complete));
    }

    /**
     * Sets the bar's maximum to the number of questions and its progress to the number answered,
     * skipping each step whose list or map is null.
     */
    private void initProgressValues() {
        if (mQuizListener.getQuizData().getQuestionsList() != null) {
            mProgressBar.setMax(mQuizListener.getQuizData().getQuestionsList().size());
        }

        if (mQuizListener.getQuizData().getQuestionAnswerMapping() != null) {
            mProgressBar.setProgress(mQuizListener.getQuizData().getQuestionAnswerMapping().size());
        }
    }


    public void setLoadingProgressVisibility(int visibility) {
        mSpinnerProgressBar.setVisibility(visibility);
    }

    /**
     * questionIndex is a zero-based index into the questions list and must be in range.
     */
    public void showQuestionNumber(int questionIndex) {
        mViewPager.setCurrentItem(questionIndex);
        mQuestionPagerAdapter.redrawView(questionIndex);
        // Refreshes the labels and the skip button for the newly shown question.
        updateUiComponents(questionIndex);
    }

    /**
     * Unlike initProgressValues, this assumes the questions list and the answer mapping are both
     * non-null. Example: 5 questions, 2 answered, index 1 gives the label arguments 2 and 5 and a
     * remaining text of "3 " plus the to-complete string; with all 5 answered it shows the
     * completed string instead.
     */
    private void updateUiComponents(int questionIndex) {
        List<QuestionCuePoint> questionsList = mQuizListener.getQuizData().getQuestionsList();
        int totalQuestionsCount = questionsList.size();
        int answeredQuestions = mQuizListener.getQuizData().getQuestionAnswerMapping().size();
        int questionsLeft = totalQuestionsCount - answeredQuestions;
        mProgressNumber.setText(getResources().getString(R.string.ivq_current_question,
                                                                questionIndex + 1,
                                                                totalQuestionsCount));

        if (questionsLeft == 0) {
            mQuestionToComplete.setText(getResources().getString(R.string.ivq_completed));
        } else {
            mQuestionToComplete.setText(String.format(Locale.getDefault(), "%d %s", questionsLeft, getResources().getString(R.string.to_complete)));
        }

        mQuestionCuePoint = questionsList.get(questionIndex);

        boolean answerExists = mQuizListener.getQuizData().getQuestionAnswerMapping().containsKey(mQuestionCuePoint);
        mIsReflectionPoint = mQuestionCuePoint.getQuestionType() == QuestionType.REFLECTION_POINT;
        mProgressBar.setProgress(answeredQuestions);
        // The label reads "skip" only for an unanswered question that is not a reflection point;
        // otherwise it reads "continue".
        mSkipText.setText(getResources().getString(!answerExists && !mIsReflectionPoint ? R.string.skip : R.string.ivq_continue));

        // A question that is unanswered, not a reflection point and in a quiz that forbids
        // skipping disables the button until it is answered.
        boolean skipEnabled = mIsReflectionPoint
                                     || mQuizListener.getQuizData().isCanSkip()
                                     || answerExists;
        mSkipText.setEnabled(skipEnabled);
        mSkipButton.setEnabled(skipEnabled);
    }

    public void handleClusterNavigation (int nextQuestionNumber, int prevQuestionNumber) {
        // The navigation block is hidden only when both numbers are -1; any other non-positive
        // pair keeps it visible with both arrows disabled.
        mClusterNavigationWrapper.setVisibility(nextQuestionNumber == -1 && prevQuestionNumber == -1 ? View.GONE : View.VISIBLE);
        setNextQuestionNumber(nextQuestionNumber);
        setPrevQuestionNumber(prevQuestionNumber);
    }

    /**
     * A positive number shows the active arrow with that number; zero or less shows the disabled
     * placeholder and blocks clicks, and INVISIBLE keeps the layout space in both cases.
     */
    private void setNextQuestionNumber(int nextQuestionNumber) {
        if(nextQuestionNumber > 0){
            mIsMoveToNextEnable = true;
            mQuestionNavigationNextWrapper.setVisibility(VISIBLE);
            mDisableNavigationNextWrapper.setVisibility(INVISIBLE);
            mQuestionNavigationNextText.setText(String.valueOf(nextQuestionNumber));
        } else {
            mIsMoveToNextEnable = false;
            mDisableNavigationNextWrapper.setVisibility(VISIBLE);
            mQuestionNavigationNextWrapper.setVisibility(INVISIBLE);
        }
    }

    /**
     * Mirrors setNextQuestionNumber for the previous arrow.
     */
    private void setPrevQuestionNumber(int prevQuestionNumber) {
        if(prevQuestionNumber > 0){
            mIsMoveToPrevEnable = true;
            mQuestionNavigationPrevWrapper.setVisibility(VISIBLE);
            mDisableNavigationPrevWrapper.setVisibility(INVISIBLE);
            mQuestionNavigationPrevText.setText(String.valueOf(prevQuestionNumber));
        } else {
            mIsMoveToPrevEnable = false;
            mDisableNavigationPrevWrapper.setVisibility(VISIBLE);
            mQuestionNavigationPrevWrapper.setVisibility(INVISIBLE);
        }
    }

    /**
     * Passes the question to the pager adapter, which holds the question pages.
     */
    public void unmarkedAnswer(QuestionCuePoint questionCuePoint) {
        mQuestionPagerAdapter.unmarkedAnswer(questionCuePoint);
    }
}
