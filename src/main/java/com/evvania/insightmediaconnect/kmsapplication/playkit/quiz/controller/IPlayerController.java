package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller;

import android.view.View;

import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData;

/**
 * What the quiz controller needs from the player side (implemented by QuizPlugin). Positions are in
 * milliseconds.
 */
public interface IPlayerController {
    void onAttachView(View view, boolean attachToPlayerView);

    /**
     * Takes back a view earlier handed to onAttachView.
     */
    void onDetachView(View view);

    /**
     * Seeks to a position in milliseconds.
     */
    void seekTo(long position);

    void switchToSource(RichMediaSourceData source);

    boolean isPlaying();

    boolean isPlaybackEndedState();

    void play();

    void pause();

    void replay();

    long getCurrentPosition();

    long getDuration();

    boolean isFullScreen();
}
