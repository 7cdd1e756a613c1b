/*
 * Holds a single quiz info panel at a time. initView clears the container, builds the panel that
 * matches the type, initialises it with the listener and adds it. submitCompleted, submitFailed
 * and onPermissionChanged pass on to the last built panel, but only when it has the matching
 * class.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;

public class InfoContainerView extends FrameLayout {

    /**
     * The last panel built; it is still referenced after the panel removes itself from this
     * container.
     */
    private BaseInfoView mInfoView = null;

    public InfoContainerView(@NonNull Context context) {
        this(context, null);
    }

    public InfoContainerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoContainerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    public void initView(BaseInfoView.Type type, QuizListener listener) {
        // Clearing first keeps one panel in the container even when initView is called repeatedly.
        removeAllViews();
        addView(type, listener);
    }

    private void addView(BaseInfoView.Type type, QuizListener listener) {
        switch (type) {
            case WELCOME:
                mInfoView = new WelcomeView(getContext());
                break;
            case ALMOST_DONE:
                mInfoView = new AlmostDoneView(getContext());
                break;
            case COMPLETED:
                mInfoView = new CompletedView(getContext());
                break;
            case SUBMITTED:
                mInfoView = new SubmittedView(getContext());
                break;
            case THANK_YOU:
                mInfoView = new ThanksView(getContext());
                break;
            case HINT:
                mInfoView = new HintView(getContext());
                break;
        }
        // initView runs before addView, so the panel is fully wired before it is attached.
        mInfoView.initView(listener);
        addView(mInfoView);
    }

    /**
     * Does nothing unless the current panel is a CompletedView, in which case the listener is
     * never called.
     */
    public void submitCompleted(CompletedView.AnimationListener listener) {
        if (mInfoView instanceof CompletedView) {
            ((CompletedView) mInfoView).completeAnimation(listener);
        }
    }

    /**
     * Re-enables the completed panel's buttons after a failed submit; it has no effect on other
     * panels.
     */
    public void submitFailed() {
        if (mInfoView instanceof CompletedView) {
            ((CompletedView) mInfoView).reset();
        }
    }

    /**
     * Passed on only to a WelcomeView; it has no effect for other panel types.
     */
    public void onPermissionChanged() {
        if (mInfoView instanceof WelcomeView) {
            ((WelcomeView) mInfoView).onPermissionChanged();
        }
    }
}
