/*
 * Hosts the quiz on a clickable background, with the QuizView at child index 0 and, when needed,
 * an InfoContainerView at index 1. Showing an info view hides the quiz view and attaches the info
 * view on top; showing a question or closing a hint removes the info view and shows the quiz view
 * again. The info container is created once, on the first showInfoView, and reused after that, so
 * submit, failure and permission events reach it only after that first call. init must run before
 * the other methods, since they use the QuizView it creates.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info.BaseInfoView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info.CompletedView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info.InfoContainerView;

public class QuizViewContainer extends RelativeLayout implements IQuizContainer {

    /**
     * Child positions: the quiz view goes first, and the info view is added after it so it is
     * drawn on top.
     */
    private static final int QUIZ_VIEW_INDEX = 0;
    private static final int ADDITIONAL_VIEWS_INDEX = 1;
    private QuizView mQuizView;
    private InfoContainerView mInfoContainerView;
    private QuizListener mQuizListener;

    public QuizViewContainer(@NonNull Context context) {
        super(context);
        setBackground(context);
        // Being clickable makes the container take touches so they do not reach views beneath it.
        setClickable(true);
    }

    public QuizViewContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setBackground(context);
        setClickable(true);
    }

    public QuizViewContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackground(context);
        setClickable(true);

    }

    private void setBackground(Context context) {
        this.setBackground(ContextCompat.getDrawable(context, R.drawable.ivq_background));
    }

    @Override
    public void init(QuizListener controllerListener) {
        this.mQuizListener = controllerListener;
        mQuizView = new QuizView(getContext());
        mQuizView.init(mQuizListener);
        addView(mQuizView, QUIZ_VIEW_INDEX);
    }

    private void toggleQuizViewVisibility(boolean isVisible) {
        if(isVisible) {
            mQuizView.setVisibility(VISIBLE);
        } else {
            mQuizView.setVisibility(GONE);
        }
    }

    @Override
    public void setLoadingProgressVisibility(int visibility) {
        mQuizView.setLoadingProgressVisibility(visibility);
    }

    @Override
    public void showInfoView(@NonNull BaseInfoView.Type infoViewType) {
        // The info view is removed before it is added again, because addView throws for a child
        // that still has a parent.
        removeNonQuizViews();
        toggleQuizViewVisibility(false);
        if(mInfoContainerView == null) {
            mInfoContainerView = new InfoContainerView(getContext());
        }
        // Re-initialised with the requested type on every call, so one instance serves every info
        // type.
        mInfoContainerView.initView(infoViewType, mQuizListener);
        addView(mInfoContainerView, ADDITIONAL_VIEWS_INDEX);
    }

    @Override
    public void showQuestionView(int questionIndex) {
        removeNonQuizViews();
        toggleQuizViewVisibility(true);
        mQuizView.showQuestionNumber(questionIndex);
    }

    private void removeNonQuizViews() {
        // Only the info view is removed; the quiz view stays attached and is just hidden or shown.
        if(mInfoContainerView != null) removeView(mInfoContainerView);
    }

    public void handleClusterNavigation (int nextQuestionNumber, int prevQuestionNumber) {
        mQuizView.handleClusterNavigation(nextQuestionNumber, prevQuestionNumber);
    }

    public void unmarkedAnswer(QuestionCuePoint questionCuePoint) {
        mQuizView.unmarkedAnswer(questionCuePoint);
    }

    @Override
    public void closeHint() {
        removeNonQuizViews();
        // Same as showQuestionView, but it leaves the current question and labels unchanged.
        toggleQuizViewVisibility(true);
    }

    @Override
    public void submitCompleted(CompletedView.AnimationListener completedViewListener) {
        // Null until the first showInfoView; after that the call is forwarded even when the info
        // view is currently detached.
        if(mInfoContainerView != null) {
            mInfoContainerView.submitCompleted(completedViewListener);
        }
    }

    @Override
    public void submitFailed() {
        if(mInfoContainerView != null) {
            mInfoContainerView.submitFailed();
        }
    }

    @Override
    public void onPermissionChanged() {
        if(mInfoContainerView != null) {
            mInfoContainerView.onPermissionChanged();
        }
    }
}
