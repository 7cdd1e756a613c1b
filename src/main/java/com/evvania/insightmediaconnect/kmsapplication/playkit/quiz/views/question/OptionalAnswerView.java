/*
 * Shows one choice of a question as two alternate wrappers, selected and unselected, plus a button
 * that applies the choice. Each tap asks the AnswerListener first and changes the display only
 * when it returns true, so the listener decides which selections and applications take effect. The
 * AnswerStatus value drives which wrapper is visible and how the button looks. Subclasses override
 * inflateView and setAnswerText to supply another layout or text.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.question;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaltura.client.types.OptionalAnswer;
import com.evvania.insightmediaconnect.kmsapplication.R;

public class OptionalAnswerView extends LinearLayout {

    /**
     * Root of the inflated layout; every child lookup goes through it.
     */
    protected View mAnswerWrapper;
    protected OptionalAnswer mAnswer = null;
    /**
     * Starts as NONE and is changed only by the apply button, reset or initView; selecting alone
     * leaves it as it is.
     */
    protected AnswerStatus mCurrentStatus = AnswerStatus.NONE;
    protected AnswerListener mListener;
    protected LayoutInflater mInflater;
    protected View mSelectedAnswer;
    protected View mUnselectedAnswer;
    private TextView mButtonTV;

    public OptionalAnswerView(Context context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public OptionalAnswerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public OptionalAnswerView(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public void initView(OptionalAnswer answer, AnswerStatus currentStatus, AnswerListener answerListener) {
        // inflateView runs first, so a subclass can choose its layout before any child is looked
        // up.
        inflateView();
        mCurrentStatus = currentStatus;
        mAnswer = answer;
        mListener = answerListener;

        mAnswerWrapper.findViewById(R.id.ivq_answer_button_wrapper).setOnClickListener(v -> {
            // Once the answer is applied, the button ignores further taps.
            if (mCurrentStatus != AnswerStatus.APPLIED) {
                if (mListener.onAnswerApplied(OptionalAnswerView.this)) {
                    mCurrentStatus = AnswerStatus.APPLIED;
                    switchToAppliedButton();
                }
            }
        });

        mUnselectedAnswer = mAnswerWrapper.findViewById(R.id.ivq_unselected_answer_wrapper);
        mSelectedAnswer = mAnswerWrapper.findViewById(R.id.ivq_selected_answer_wrapper);

        mSelectedAnswer.setOnClickListener(v -> {
            // An applied answer cannot be unselected by tapping it.
            if (mCurrentStatus != AnswerStatus.APPLIED) {
                if (mListener.onAnswerUnselected(OptionalAnswerView.this)) {
                    mSelectedAnswer.setVisibility(GONE);
                    mUnselectedAnswer.setVisibility(VISIBLE);
                }
            }
        });

        mUnselectedAnswer.setOnClickListener(v -> {
            // Selecting leaves mCurrentStatus unchanged; if the answer was already applied, the
            // applied button look is restored.
            if (mListener.onAnswerSelected(OptionalAnswerView.this)) {
                mUnselectedAnswer.setVisibility(GONE);
                mSelectedAnswer.setVisibility(VISIBLE);
                if (mCurrentStatus == AnswerStatus.APPLIED) {
                    switchToAppliedButton();
                }
            }
        });
        mButtonTV = mAnswerWrapper.findViewById(R.id.ivq_answer_button);
        // Text and status are set only after both wrappers and the button label are found, because
        // both methods use them.
        setAnswerText(answer);
        checkStatus();
    }


    private void checkStatus() {
        // SELECTED and APPLIED both show the selected wrapper and differ only in the button; NONE
        // shows the unselected wrapper with the select button.
        switch (mCurrentStatus) {
            case SELECTED:
                mUnselectedAnswer.setVisibility(GONE);
                mSelectedAnswer.setVisibility(VISIBLE);
                switchToSelectedButton();
                break;
            case APPLIED:
                mUnselectedAnswer.setVisibility(GONE);
                mSelectedAnswer.setVisibility(VISIBLE);
                switchToAppliedButton();
                break;
            case NONE:
                mSelectedAnswer.setVisibility(GONE);
                mUnselectedAnswer.setVisibility(VISIBLE);
                switchToSelectedButton();
                break;
        }
    }

    protected void setAnswerText(OptionalAnswer answer) {
        TextView selectedAnswerText = mSelectedAnswer.findViewById(R.id.ivq_answer_text);
        TextView unselectedAnswerText = mUnselectedAnswer.findViewById(R.id.ivq_answer_text);
        selectedAnswerText.setText(answer.getText());
        unselectedAnswerText.setText(answer.getText());
    }

    protected void inflateView() {
        mAnswerWrapper = mInflater.inflate(R.layout.ivq_answer_layout, OptionalAnswerView.this, true);
    }

    protected void switchToAppliedButton() {
        mAnswerWrapper.findViewById(R.id.ivq_answer_button_wrapper)
                .setBackground(getResources().getDrawable(R.drawable.ivq_polygon_applied));
        mButtonTV.setText(getContext().getString(R.string.ivq_applied));
    }

    public void switchToSelectedButton() {
        mAnswerWrapper.findViewById(R.id.ivq_answer_button_wrapper)
                .setBackground(getResources().getDrawable(R.drawable.polygon_selected_answer));
        mButtonTV.setText(getContext().getString(R.string.ivq_select));
    }


    public void reset(boolean isAnswered) {
        // true shows the answer as applied; false returns it to the plain unselected state.
        mCurrentStatus = isAnswered ? AnswerStatus.APPLIED : AnswerStatus.NONE;
        checkStatus();
    }

    public void unmarkAnswer() {
        // Resets the display to unselected without touching mCurrentStatus.
        switchToSelectedButton();
        mSelectedAnswer.setVisibility(GONE);
        mUnselectedAnswer.setVisibility(VISIBLE);
    }

    public OptionalAnswer getAnswer() {
        return mAnswer;
    }

    public enum AnswerStatus {
        SELECTED,
        APPLIED,
        NONE
    }

    /**
     * Each method returns whether the tap should take effect; false leaves the view unchanged.
     */
    public interface AnswerListener {

        boolean onAnswerApplied(OptionalAnswerView answerView);

        boolean onAnswerSelected(OptionalAnswerView answerView);

        boolean onAnswerUnselected(OptionalAnswerView answerView);
    }
}
