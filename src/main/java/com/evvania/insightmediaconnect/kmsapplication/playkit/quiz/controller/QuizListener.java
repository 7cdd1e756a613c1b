/*
 * Callbacks the quiz views use to report user actions to the quiz controller, and to read the
 * current question index and the shared quiz data from it.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller;

import com.kaltura.client.types.OptionalAnswer;
import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.info.BaseInfoView;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

public interface QuizListener {
    void onThankYouCompleted();

    void onSkipClicked();

    void onQuestionAnswered(QuestionCuePoint question, boolean isCorrect, boolean isNewAnswer);

    void continuePlayingQuiz();

    void onReviewClicked();

    void onSubmitClicked();

    void onContinueClicked(BaseInfoView.Type type);

    void onMinimizeClicked();

    void showNextQuestionInCluster();

    void showPrevQuestionInCluster();

    void showHint();

    void closeHint();

    int getCurrentQuestionIndex();

    /**
     * QuizController shows a spinner and saves the answer, sending the option's key and the text
     * together.
     */
    void makeQuestionAsAnswered(QuestionCuePoint question, OptionalAnswer answer, String text);

    KMSQuizData getQuizData();

    void onRetakeQuizClicked();
}
