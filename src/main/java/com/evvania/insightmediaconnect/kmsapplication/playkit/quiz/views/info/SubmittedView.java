/*
 * Fills the post-submission quiz screen from the listener's quiz data. It shows a percentage
 * score, one correct or incorrect row per graded question, and Retake and Continue buttons.
 * initView reads everything through listener.getQuizData(). The score and the answer rows appear
 * only when the quiz object is present and its matching show flag is exactly TRUE, so a null flag
 * hides them. Both buttons hand control back to the listener, which decides what screen follows.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaltura.client.enums.QuestionType;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.Quiz;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

import java.util.List;
import java.util.Map;

/**
 * Shown after the quiz is submitted: the score and which answers were right when the quiz allows,
 * a retake while attempts remain, and Continue.
 */
public class SubmittedView extends BaseInfoView {

    public SubmittedView(@NonNull Context context) {
        super(context);
        // Inflated with attachToRoot true, so the layout's views become children of this view and
        // the findViewById calls in initView find them.
        LayoutInflater.from(context).inflate(R.layout.quiz_submitted_layout, this, true);
    }

    @Override
    protected void initView(QuizListener listener) {
        KMSQuizData quizData = listener.getQuizData();
        Quiz quiz = quizData.getQuiz();
        TextView scoreText = findViewById(R.id.quiz_submitted_score);
        // The score is a fraction of 1.
        if (quiz != null && Boolean.TRUE.equals(quiz.getShowGradeAfterSubmission()) && quizData.getScore() != null) {
            // A score of 0.857 gives Math.round(85.7) = 86 as the percentage argument of the
            // string.
            scoreText.setText(getResources().getString(R.string.quiz_submitted_score, Math.round(quizData.getScore() * 100)));
        } else {
            scoreText.setVisibility(GONE);
        }

        Map<QuestionCuePoint, AnswerCuePoint> answers = quizData.getQuestionAnswerMapping();
        List<QuestionCuePoint> questions = quizData.getQuestionsList();
        if (quiz != null && Boolean.TRUE.equals(quiz.getShowCorrectAfterSubmission()) && answers != null && questions != null) {
            LinearLayout answersList = findViewById(R.id.quiz_submitted_answers);
            // Rows are numbered by position in the questions list, so ungraded or unanswered
            // questions leave gaps: if question 2 is open, the rows read 1 and 3.
            for (int i = 0; i < questions.size(); i++) {
                QuestionCuePoint question = questions.get(i);
                // A question with no entry in the mapping, or whose answer has a null correctness
                // flag, gets no row.
                AnswerCuePoint answer = answers.get(question);
                // Open questions and reflection points are not graded.
                if (answer != null && answer.getIsCorrect() != null && question.getQuestionType() != QuestionType.OPEN_QUESTION
                        && question.getQuestionType() != QuestionType.REFLECTION_POINT) {
                    TextView row = new TextView(getContext());
                    // Rows are built in code, so their text color is set here, to opaque white.
                    row.setTextColor(0xFFFFFFFF);
                    row.setText(getResources().getString(R.string.quiz_submitted_answer, i + 1,
                            getResources().getString(answer.getIsCorrect() ? R.string.quiz_submitted_correct : R.string.quiz_submitted_incorrect)));
                    answersList.addView(row);
                }
            }
        }

        // Any attempt count other than exactly 0 from Utils shows Retake.
        findViewById(R.id.quiz_submitted_retake).setVisibility(Utils.getQuizAvailableAttempts(quizData) != 0 ? VISIBLE : GONE);
        findViewById(R.id.quiz_submitted_retake).setOnClickListener(v -> listener.onRetakeQuizClicked());
        findViewById(R.id.quiz_submitted_continue).setOnClickListener(v -> {
            // Removed first: Continue may replace the info view with the thank-you view.
            removeView();
            listener.onContinueClicked(getType());
        });
    }

    @Override
    protected Type getType() {
        return Type.SUBMITTED;
    }
}
