/*
 * Contract for a view that hosts a quiz and switches between a question view and an info view,
 * forwarding loading, hint, submit and permission events; QuizViewContainer implements it.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views;

import android.support.annotation.NonNull;

import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info.BaseInfoView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info.CompletedView;

interface IQuizContainer {
    /**
     * In QuizViewContainer this creates the question view, so it must run before the other
     * methods.
     */
    void init(QuizListener controllerListener);

    void setLoadingProgressVisibility(int visibility);

    void showInfoView(@NonNull BaseInfoView.Type type);

    void showQuestionView(int questionIndex);

    void closeHint();

    void submitCompleted(CompletedView.AnimationListener animationListener);

    void submitFailed();

    void onPermissionChanged();
}
