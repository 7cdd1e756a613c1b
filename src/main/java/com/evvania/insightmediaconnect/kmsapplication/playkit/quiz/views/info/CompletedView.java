/*
 * Panel shown when the quiz is done, with Review and Submit buttons. A Submit click disables both
 * buttons, shows the sending text, starts an endlessly repeating shake and calls onSubmitClicked.
 * On success completeAnimation stops the shake and plays a fly animation, then notifies its
 * listener when that ends. On failure reset restores the buttons and text. initView must run
 * first, because it loads the animations and looks up the views the other methods use.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;

public class CompletedView extends BaseInfoView {

    private RelativeLayout mSubmitButton;
    private Animation mShakeAnimation;
    private Animation mFlyAnimation;
    private View mSubmitView;
    private TextView mSubmitText;
    private View mReviewButton;

    public CompletedView(@NonNull Context context) {
        this(context, null);
    }

    public CompletedView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompletedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.ivq_completed_layout, this, true);
    }

    @Override
    protected void initView(QuizListener listener) {
        initAnimation();
        ((TextView) findViewById(R.id.ivq_completed_text)).setText(getResources().getString(R.string.ivq_completed));
        ((TextView) findViewById(R.id.ivq_it_appears_text)).setText(getResources().getString(R.string.take_moment_to_review_your_answers_below));
        ((TextView) findViewById(R.id.ivq_review_text)).setText(getResources().getString(R.string.ivq_review));
        mSubmitText = findViewById(R.id.ivq_submit_text);
        mSubmitText.setText(getResources().getString(R.string.ivq_submit));
        mReviewButton = findViewById(R.id.ivq_review_button);
        mReviewButton.setOnClickListener(view -> listener.onReviewClicked());
        mSubmitView = findViewById(R.id.image_submit_button);
        mSubmitButton = findViewById(R.id.ivq_submit_button);
        mSubmitButton.setOnClickListener(view -> {
            // Both buttons are disabled so the user cannot review or submit again while a submit
            // is pending.
            mReviewButton.setClickable(false);
            mSubmitButton.setClickable(false);
            mSubmitText.setText(getContext().getString(R.string.ivq_sending));
            mSubmitView.startAnimation(mShakeAnimation);
            listener.onSubmitClicked();
        });
    }

    @Override
    protected Type getType() {
        return Type.COMPLETED;
    }

    public void completeAnimation(final AnimationListener listener) {
        // The shake repeats without end, so it has to be cancelled and cleared before the fly
        // animation can replace it.
        mShakeAnimation.cancel();
        mSubmitView.clearAnimation();
        // Each call replaces the previous listener, so only the latest caller is notified.
        mFlyAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mSubmitView.startAnimation(mFlyAnimation);
    }

    public void reset() {
        // Detached first because cancelling a running animation can fire onAnimationEnd, which
        // would report a completed submit after a failure.
        mFlyAnimation.setAnimationListener(null);
        mFlyAnimation.cancel();
        mShakeAnimation.cancel();
        mSubmitView.clearAnimation();
        mSubmitText.setText(getResources().getString(R.string.ivq_submit));
        mReviewButton.setClickable(true);
        mSubmitButton.setClickable(true);
    }

    private void initAnimation() {
        mShakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        // The shake keeps running until completeAnimation or reset cancels it.
        mShakeAnimation.setRepeatCount(Animation.INFINITE);
        mFlyAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fly);
    }

    public interface AnimationListener {
        void onAnimationEnd();
    }
}
