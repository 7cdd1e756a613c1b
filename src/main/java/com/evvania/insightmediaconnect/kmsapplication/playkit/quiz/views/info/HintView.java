/*
 * Panel that shows the hint of the current question with links made clickable, plus a close button
 * that asks the listener to close the hint. The question comes from the listener's quiz data at
 * the listener's current question index.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;

import java.util.List;

public class HintView extends BaseInfoView {

    public HintView(@NonNull Context context) {
        this(context, null);
    }

    public HintView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HintView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.ivq_hint_layout, this, true);
    }

    @Override
    protected void initView(QuizListener listener) {
        findViewById(R.id.ivq_hint_close).setOnClickListener(view -> listener.closeHint());
        List<QuestionCuePoint> questionsList = listener.getQuizData().getQuestionsList();
        // A null or empty list leaves the hint text as the layout set it.
        if (questionsList != null && questionsList.size() != 0) {
            // Precondition: the current index must be within the list, since it is not checked
            // here.
            QuestionCuePoint currentQuestion = questionsList.get(listener.getCurrentQuestionIndex());
            String hint = currentQuestion.getHint();
            Utils.setTextWithLinks(findViewById(R.id.ivq_hint_text), hint);
        }
    }

    @Override
    protected Type getType() {
        return Type.HINT;
    }
}
