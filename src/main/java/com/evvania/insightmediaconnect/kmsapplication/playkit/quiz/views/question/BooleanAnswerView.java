/*
 * Variant of OptionalAnswerView for true/false answers. The flag from setAnswerType picks a true
 * or a false answer layout when the base initView calls inflateView, so setAnswerType has to be
 * called before initView.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.question;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.kaltura.client.types.OptionalAnswer;
import com.evvania.insightmediaconnect.kmsapplication.R;

public class BooleanAnswerView extends OptionalAnswerView {

    private boolean answerType;

    public BooleanAnswerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BooleanAnswerView(Context context) {
        super(context);
    }

    public BooleanAnswerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void inflateView() {
        // answerType defaults to false, so without a setAnswerType call the false layout is used.
        if (answerType) {
            mAnswerWrapper = mInflater.inflate(R.layout.ivq_boolean_true_answer_layout, this, true);
        } else {
            mAnswerWrapper = mInflater.inflate(R.layout.ivq_boolean_false_answer_layout, this, true);
        }
    }

    @Override
    protected void setAnswerText(OptionalAnswer answer) {
        // Reads mAnswer instead of the parameter, which works because the base initView assigns
        // mAnswer before calling this method; it also sets the button label to the select text.
        TextView selectedAnswerText = mSelectedAnswer.findViewById(R.id.ivq_answer_text);
        TextView unselectedAnswerText = mUnselectedAnswer.findViewById(R.id.ivq_answer_text);
        selectedAnswerText.setText(mAnswer.getText());
        unselectedAnswerText.setText(mAnswer.getText());
        ((TextView) mSelectedAnswer.findViewById(R.id.ivq_answer_button)).setText(getContext().getString(R.string.ivq_select));
    }

    public void setAnswerType(boolean booleanAnswerType) {
        answerType = booleanAnswerType;
    }
}
