/*
 * Provides the free-text answer input for an open quiz question. The public initView looks up any
 * saved answer for the question in the quiz data's question-to-answer map. It then inflates either
 * an editable layout or an answered layout and wires the save, clear and change buttons. Save
 * hands non-empty typed text to AnswerListener. Change reruns the private initView in change mode,
 * which rebuilds the children with the editable layout prefilled. onKeyboardChanged fades out and
 * hides the question container two levels up while the keyboard is open, and restores it on close,
 * on Back, or when this view stops being visible.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.question;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OpenAnswerView extends LinearLayout  {


    private final LayoutInflater mInflater = LayoutInflater.from(getContext());
    private QuizListener mQuizListener;
    private QuestionCuePoint mQuestion;
    private AnswerListener mListener;

    /**
     * True while the user is editing an answer that was already saved; each initView call sets it.
     */
    private boolean mIsChangeAnswer;
    /**
     * Saved open answer text for the question, or null when none is recorded; it keeps its value
     * across initView calls unless the map supplies one.
     */
    private String mAddedAnswer;
    /**
     * Changing is allowed only when the quiz permits answer updates and has not been submitted;
     * recomputed on every initView.
     */
    private boolean mIsChangingAnswerAllowed;

    private EditText mInputView;
    private TextView mSaveText;
    private TextView mClearText;
    private View mSaveButton;
    private View mChangeAnswerButton;
    private View mClearButton;
    private TextView mCounterText;
    private TextView mAnswerPlaceholder;
    private TextView mChangeAnswerText;

    public OpenAnswerView(Context context) {
        this(context, null);
    }

    public OpenAnswerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OpenAnswerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private void initView(QuizListener quizListener, QuestionCuePoint question, AnswerListener answerListener, boolean isChangeAnswer) {
        mQuizListener = quizListener;
        mQuestion = question;
        mListener = answerListener;
        mIsChangeAnswer = isChangeAnswer;
        mIsChangingAnswerAllowed = (quizListener.getQuizData().getQuiz().getAllowAnswerUpdate()
                && !quizListener.getQuizData().isIsQuizSubmitted());
        // Must run first: it removes the old children, refreshes mAddedAnswer and adds the layout
        // that all following findViewById calls search.
        inflateView(quizListener, question);
        mInputView = findViewById(R.id.ivq_input_view);
        // Editable in change mode or while nothing is saved; read-only when showing a saved
        // answer.
        mInputView.setEnabled(mIsChangeAnswer || mAddedAnswer == null);
        mInputView.setRawInputType(InputType.TYPE_CLASS_TEXT);
        mInputView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        mInputView.setOnClickListener(v -> onKeyboardChanged(true));
        // Done or Enter counts as closing the keyboard; returning false leaves the default editor
        // action handling in place.
        mInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                onKeyboardChanged(false);
            }
            return false;
        });
        mAnswerPlaceholder = findViewById(R.id.ivq_add_answer_placeholder);
        // Not every layout contains these views, hence the null check before each one is used.
        if (mAnswerPlaceholder != null) {
            mAnswerPlaceholder.setText(getResources().getString(R.string.open_question_answer_placeholder));
        }

        mChangeAnswerText = findViewById(R.id.ivq_change_text);
        if (mChangeAnswerText != null) {
            // The change label is capitalized and underlined across its whole length.
            SpannableString spannableString = new SpannableString(StringUtils.capitalize(getResources().getString(R.string.change_answer)));
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            mChangeAnswerText.setText(spannableString);
        }
        mSaveText = findViewById(R.id.ivq_save_text);
        if (mSaveText != null) {
            mSaveText.setText(StringUtils.capitalize(getResources().getString(R.string.save)));
        }
        mClearText = findViewById(R.id.ivq_clear_text);
        if (mClearText != null) {

            mClearText.setText(StringUtils.capitalize(getResources().getString(R.string.clear)));
        }
        mCounterText = findViewById(R.id.ivq_symbol_counter);
        if (mCounterText != null) {
            mCounterText.setText(getResources().getString(R.string.ivq_open_question_input_counter,
                    mInputView.getText().length()));
        }
        mSaveButton = findViewById(R.id.ivq_save_button);
        if (mSaveButton != null) {
            mSaveButton.setOnClickListener(view -> {
                String text = mInputView.getText().toString();
                // An empty field saves nothing, so the listener only ever receives non-empty text.
                if (!TextUtils.isEmpty(text)) {
                    mListener.onSaveOpenQuestion(text);
                }
            });
        }
        mChangeAnswerButton = findViewById(R.id.ivq_change_button);
        if (mChangeAnswerButton != null) {
            mChangeAnswerButton.setOnClickListener(view -> {
                // Allowed changes rebuild this view in change mode, prefilled with the saved text;
                // when changes are locked a short toast is shown instead.
                if (mIsChangingAnswerAllowed) {
                    initView(quizListener, question, mListener, true);
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.you_cant_update_answers), Toast.LENGTH_SHORT).show();
                }
            });
        }
        mClearButton = findViewById(R.id.ivq_clear_button);
        if (mClearButton != null) {
            // Clearing fires the text watcher, which sets the counter to zero and grays out save.
            mClearButton.setOnClickListener(v -> mInputView.setText(""));
        }
        // With a saved answer, the text is filled in and is focused and validated only in change
        // mode. With no saved answer, the button states are refreshed from the current length, and
        // outside change mode the field also takes focus.
        if (mIsChangeAnswer && mAddedAnswer == null) {
            validateViews(mInputView.getText().length());
        } else if (mAddedAnswer != null) {
            mInputView.setText(mAddedAnswer);
            if (mIsChangeAnswer || mAddedAnswer == null) {
                mInputView.requestFocus();
                validateViews(mInputView.getText().length());
            }
        } else if (mIsChangeAnswer || mAddedAnswer == null) {
            mInputView.requestFocus();
            validateViews(mInputView.getText().length());
        }
        // A watcher is attached on every rebuild because each rebuild inflates a fresh EditText.
        addInputListener();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Losing visibility, for example when leaving the question, also brings the question
        // container back.
        if (visibility != View.VISIBLE) {
            onKeyboardChanged(false);
        }
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // in case that back button pressed close keyboard first as we require when we press close
        // on the open answer keyboard
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The key event is still passed to super, so normal Back handling continues after the
            // container is restored.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onKeyboardChanged(false);
            }
        }
        return super.dispatchKeyEventPreIme(event);
    }

    public void onKeyboardChanged(boolean isOpen) {
        // Expects this view to sit two levels below the parent that holds the question container;
        // a null container just skips the animation.
        final ViewGroup container = ((ViewGroup) getParent().getParent()).findViewById(R.id.ivq_question_container);
        if (container != null) {
            // Opening fades to alpha 0 over 400 ms and sets GONE at the end so the space is freed;
            // closing sets VISIBLE at the start so the fade back to 1 can be seen.
            container.animate().alpha(isOpen ? 0 : 1).setDuration(400).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (!isOpen) {
                        container.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (isOpen) {
                        container.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    public void initView(QuizListener quizListener, QuestionCuePoint question, AnswerListener answerListener) {
        // Normal entry point; it always starts outside change mode.
        initView(quizListener, question, answerListener, false);
    }


    private void inflateView(QuizListener quizListener, QuestionCuePoint question) {
        // Old children are dropped so repeated initView calls never stack layouts.
        removeAllViews();
        // In change mode the previously loaded mAddedAnswer is kept, so the editable layout can be
        // prefilled with it.
        if (!mIsChangeAnswer) {
            Map<QuestionCuePoint, AnswerCuePoint> addedAnswersMap = quizListener.getQuizData().getQuestionAnswerMapping();
            if (addedAnswersMap != null) {
                AnswerCuePoint answerCuePoint = addedAnswersMap.get(question);
                if (answerCuePoint != null) {
                    mAddedAnswer = answerCuePoint.getOpenAnswer();
                }
            }
        }
        View childView;
        // Uses the editable layout when nothing is saved outside change mode, or when changing a
        // saved answer; otherwise the answered layout, e.g. a saved answer outside change mode.
        if ((!mIsChangeAnswer && mAddedAnswer == null) || (mIsChangeAnswer && mAddedAnswer != null)) {
            childView = mInflater.inflate(R.layout.ivq_open_answer_layout, this, false);
        } else {
            childView = mInflater.inflate(R.layout.ivq_open_answered_answer_layout, this, false);
        }
        addView(childView);
    }

    private void addInputListener() {
        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // not needed
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateViews(s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // not needed
            }
        });
    }

    private void validateViews(int length) {
        // Any text enables save with a white background and black label; an empty field shows the
        // placeholder, disables save and grays both labels.
        if (length > 0) {
            mAnswerPlaceholder.setVisibility(View.GONE);
            mSaveButton.setClickable(true);
            mSaveText.setTextColor(getResources().getColor(R.color.black));
            mClearText.setTextColor(getResources().getColor(R.color.white));
            mSaveButton.setBackground(getResources().getDrawable(R.drawable.button_shape_white));
        } else {
            mAnswerPlaceholder.setVisibility(View.VISIBLE);
            mSaveButton.setClickable(false);
            mSaveText.setTextColor(getResources().getColor(R.color.bluescale2));
            mClearText.setTextColor(getResources().getColor(R.color.grayscale2));
            mSaveButton.setBackground(getResources().getDrawable(R.drawable.button_shape_gray));
        }
        // The counter string is formatted with the current character count, e.g. 12 after twelve
        // characters are typed.
        mCounterText.setText(getResources().getString(R.string.ivq_open_question_input_counter, length));
    }

    public void reset() {
        // Rebuilds outside change mode from the stored arguments, discarding any unsaved edit;
        // needs an earlier initView call.
        initView(mQuizListener, mQuestion, mListener);
    }

    /**
     * Receives the typed text when save is pressed with a non-empty field.
     */
    public interface AnswerListener {

        void onSaveOpenQuestion(String answer);
    }
}
