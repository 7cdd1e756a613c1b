/*
 * Builds the on-screen form of one quiz question from a question cue point and decides whether the
 * viewer may still pick or change an answer. initView must run first: it reads the quiz data from
 * the listener, finds any answer already recorded for this question, and then inflates the layout
 * that fits the question type. Each answer view is stored in a map and reports back through the
 * answer-listener callbacks, which consult the shared applied flag and the change-allowed flag
 * before accepting a selection. reset later restores every answer view from the recorded answers.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.question;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaltura.client.enums.QuestionType;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.OptionalAnswer;
import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages the view of each question inside the quiz board.
 */

public class QuestionView extends LinearLayout implements OptionalAnswerView.AnswerListener, OpenAnswerView.AnswerListener {

    private QuestionCuePoint mQuestion;
    /**
     * Links each optional answer to the view showing it; the callbacks walk its values to unmark
     * every other choice, and reset walks it to restore them. Being a HashMap, its iteration order
     * is not the order the answers were added.
     */
    private Map<OptionalAnswer, ViewGroup> mAnswerViews = new HashMap<>();

    private LinearLayout mAnswersWrapper;
    private TextView mQuestionText;
    private Context mContext = null;
    private QuizListener mQuizListener = null;
    private QuestionType questionType;
    /**
     * True once an answer counts as applied, either from a recorded answer at init or from
     * onAnswerApplied; when it is true and changes are not allowed, further selections are
     * refused.
     */
    private boolean isAnsweredApplied = false;
    /**
     * The view whose answer was last applied in this session; null until then and again after
     * unmarkedAppliedAnswer.
     */
    private OptionalAnswerView mAppliedAnswer = null;
    private boolean mIsChangingAnswerAllowed = false;
    /**
     * Key of the answer already recorded for this question, or null when there is none.
     */
    private String mAnswerKey;
    private LayoutInflater mInflater;

    public QuestionView(Context context) {
        this(context, null);
    }

    public QuestionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the inflater is prepared here; nothing is laid out until initView is called.
     */
    public QuestionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void initView(QuestionCuePoint question, QuizListener quizListener) {
        mQuestion = question;
        mQuizListener = quizListener;
        // Changes are allowed only while the quiz permits answer updates and has not been
        // submitted; for example, updates allowed but already submitted gives false, which locks
        // any applied answer.
        mIsChangingAnswerAllowed = (mQuizListener.getQuizData().getQuiz().getAllowAnswerUpdate()
                && !mQuizListener.getQuizData().isIsQuizSubmitted());
        mAnswerKey = null;
        Map<QuestionCuePoint, AnswerCuePoint> questionAnswerMapping = quizListener.getQuizData().getQuestionAnswerMapping();
        // mAnswerKey stays null when the mapping has no entry or holds a null answer, so no answer
        // view starts out applied.
        if (questionAnswerMapping.containsKey(mQuestion)) {
            AnswerCuePoint answerCuePoint = questionAnswerMapping.get(mQuestion);
            if (answerCuePoint != null) {
                mAnswerKey = answerCuePoint.getAnswerKey();
            }

        }

        initOptionalQuestionView();
    }

    private void initOptionalQuestionView() {
        questionType = mQuestion.getQuestionType();
        // Any type not listed reaches the default branch, which inflates nothing and leaves
        // mAnswersWrapper unset.
        switch (questionType) {
            case OPEN_QUESTION:
                mInflater.inflate(R.layout.ivq_open_question_layout, this, true);
                OpenAnswerView openAnswerView = new OpenAnswerView(mContext);
                // setQuestionAndHint must follow the inflate, because it looks up views in the new
                // layout, and must come before addView, because it assigns mAnswersWrapper.
                setQuestionAndHint();
                openAnswerView.initView(mQuizListener, mQuestion, this);
                openAnswerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The open answer view is keyed by the first optional answer, so an open question
                // needs at least one optional answer.
                mAnswerViews.put(mQuestion.getOptionalAnswers().get(0), openAnswerView);
                mAnswersWrapper.addView(openAnswerView);
                break;
            case MULTIPLE_CHOICE_ANSWER:
                mInflater.inflate(R.layout.ivq_question_layout, this, true);
                setQuestionAndHint();
                createMultipleAnswerQuestion();

                break;
            case TRUE_FALSE:
                mInflater.inflate(R.layout.ivq_boolean_question_layout, this, true);
                setQuestionAndHint();
                createBooleanQuestions();
                break;

            case REFLECTION_POINT:
                // A reflection point shows only the text and hint; no answer views are created or
                // registered.
                mInflater.inflate(R.layout.ivq_reflaction_point_question_layout, this, true);
                setQuestionAndHint();
                break;

            default:
                break;
        }
    }

    @Override
    public void onSaveOpenQuestion(String answer) {
        // Free text is saved against the first optional answer, the same one the open view is
        // keyed by in initOptionalQuestionView.
        mQuizListener.makeQuestionAsAnswered(mQuestion, mQuestion.getOptionalAnswers().get(0), answer);
    }

    /**
     * The first optional answer goes to the "true" view and the second to the "false" view, so at
     * least two answers are required.
     */
    private void createBooleanQuestions() {
        List<OptionalAnswer> answerList = mQuestion.getOptionalAnswers();
        BooleanAnswerView boolView;
        boolView = new BooleanAnswerView(mContext);
        boolView.setAnswerType(true);
        configureAnswer(mAnswersWrapper, answerList.get(0), boolView);
        boolView = new BooleanAnswerView(mContext);
        boolView.setAnswerType(false);
        configureAnswer(mAnswersWrapper, answerList.get(1), boolView);

    }

    private void createMultipleAnswerQuestion() {
        OptionalAnswerView answerView;
        for (OptionalAnswer answer : mQuestion.getOptionalAnswers()) {
            answerView = new OptionalAnswerView(mContext);
            configureAnswer(mAnswersWrapper, answer, answerView);
        }
    }

    /**
     * Clicks are ignored while the answer is locked. Otherwise the applied flag is cleared, a
     * previously applied view other than the clicked one is turned back to selected, and every
     * other option view is unmarked. The starting status is APPLIED only when the answer key
     * matches the recorded key, ignoring case. With no recorded key, equalsIgnoreCase(null) is
     * false, so every answer starts as NONE.
     */
    public void configureAnswer(LinearLayout parent, final OptionalAnswer answer, OptionalAnswerView answerView) {
        answerView.setOnClickListener(v -> {
            if (isAnsweredApplied && !mIsChangingAnswerAllowed) {
                return;
            }
            isAnsweredApplied = false;
            OptionalAnswerView ansView = (OptionalAnswerView) v;
            if (ansView != mAppliedAnswer) {
                unmarkedAppliedAnswer();
            }
            for (ViewGroup currentView : mAnswerViews.values()) {
                if (currentView instanceof OptionalAnswerView && ansView != currentView) {
                    ((OptionalAnswerView) currentView).unmarkAnswer();
                }
            }
        });
        if (answer.getKey().equalsIgnoreCase(mAnswerKey)) {
            answerView.initView(answer, OptionalAnswerView.AnswerStatus.APPLIED, this);
            isAnsweredApplied = true;
        } else {
            answerView.initView(answer, OptionalAnswerView.AnswerStatus.NONE, this);
        }
        mAnswerViews.put(answer, answerView);
        parent.addView(answerView);
    }

    @Override
    public boolean onAnswerApplied(OptionalAnswerView optionalAnswerView) {
        // Returning false tells the answer view the apply was refused. On success the choice is
        // reported with null text, since only open questions pass text.
        if (isAnsweredApplied && !mIsChangingAnswerAllowed) {
            return false;
        }
        isAnsweredApplied = true;
        mAppliedAnswer = optionalAnswerView;
        mQuizListener.makeQuestionAsAnswered(mQuestion, mAppliedAnswer.getAnswer(), null);
        return true;
    }

    @Override
    public boolean onAnswerSelected(OptionalAnswerView optionalAnswerView) {
        // Same lock test as the click handler, but here the viewer sees a short message saying
        // answers can't be updated.
        if (isAnsweredApplied && !mIsChangingAnswerAllowed) {
            Toast.makeText(getContext(), getResources().getString(R.string.you_cant_update_answers), Toast.LENGTH_SHORT).show();
            return false;
        }
        for (ViewGroup view : mAnswerViews.values()) {
            if (view instanceof OptionalAnswerView && view != optionalAnswerView) {
                ((OptionalAnswerView) view).unmarkAnswer();
            }
        }
        return true;
    }

    @Override
    public boolean onAnswerUnselected(OptionalAnswerView v) {
        // Unselecting is refused only when an answer is applied and changes are not allowed, the
        // same state that blocks selecting and applying.
        return !isAnsweredApplied || mIsChangingAnswerAllowed;
    }

    /**
     * Each option view is reset with a flag that is true only when its key equals the recorded
     * answer key. This comparison uses case-sensitive equals, while configureAnswer ignores case.
     * Open answer views are reset with no flag.
     */
    public void reset() {
        for (ViewGroup view : mAnswerViews.values()) {
            if (view instanceof OptionalAnswerView) {
                boolean isCorrectAnswer = false;
                Map<QuestionCuePoint, AnswerCuePoint> questionAnswerMapping = mQuizListener.getQuizData().getQuestionAnswerMapping();
                if (questionAnswerMapping != null) {
                    AnswerCuePoint answerCuePoint = questionAnswerMapping.get(mQuestion);
                    if (answerCuePoint != null) {
                        isCorrectAnswer = answerCuePoint.getAnswerKey().equals(((OptionalAnswerView) view).getAnswer().getKey());
                    }
                }
                ((OptionalAnswerView) view).reset(isCorrectAnswer);
            } else if (view instanceof OpenAnswerView) {
                ((OpenAnswerView) view).reset();
            }
        }
        // containsKey is true even for an entry mapped to null, so such an entry still marks the
        // question as answered.
        isAnsweredApplied = mQuizListener.getQuizData().getQuestionAnswerMapping().containsKey(mQuestion);
    }

    // when the user can update an answer we have to unmark the last applied (clicked) answer and change its state to selected.
    private void unmarkedAppliedAnswer() {
        // The earlier choice is shown as selected rather than applied, so the viewer can apply
        // another answer.
        if (mAppliedAnswer != null) {
            mAppliedAnswer.switchToSelectedButton();
        }
        mAppliedAnswer = null;
        isAnsweredApplied = false;
    }

    protected void setQuestionAndHint() {
        // The lookups need the layout already inflated, and all question layouts are expected to
        // supply these view ids.
        mAnswersWrapper = findViewById(R.id.ivq_answers_wrapper);
        mQuestionText = findViewById(R.id.ivq_question_text);
        Utils.setTextWithLinks(mQuestionText, mQuestion.getQuestion());
        View hintWrapper = findViewById(R.id.ivq_hint_wrapper);
        TextView revealHintText = findViewById(R.id.ivq_hint_tv);
        revealHintText.setText(mContext.getString(R.string.hint));

        // A null or empty hint hides the hint area; otherwise tapping it asks the listener to show
        // the hint.
        if (TextUtils.isEmpty(mQuestion.getHint())) {
            hintWrapper.setVisibility(GONE);
        } else {
            hintWrapper.setVisibility(VISIBLE);
            hintWrapper.setOnClickListener(v -> mQuizListener.showHint());
        }
    }
}
