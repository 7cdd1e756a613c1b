/*
 * Callbacks a quiz player's controls raise for playback, screen size, settings, slides, submit,
 * seek bar, question navigation, root clicks and the end of dragging, plus a getter for the quiz
 * data they act on.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller;

import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

public interface QuizPlayerControlListener {
    void onPlayPauseControlClick();

    void onScreenSizeControlClick();

    void onSettingsControlClick();

    void onOpenSlidesClick();

    void onSubmitControlClick();

    /**
     * Delivers the seek bar event together with the progress value it carries.
     */
    void onSeekBarStateChanged(BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent buttonClickEvent, int progress);

    void onQuestionPointClicked(int uiPos);

    void onPrevQuestionControlClick();

    void onNextQuestionControlClick();

    /**
     * Called when the root view of the player controls is clicked.
     */
    void onRootClick();

    KMSQuizData getQuizData();

    void onDraggingEnd();
}
