/*
 * Declares the entry points a quiz controller exposes: setup with a Player, full-screen and layout
 * changes, playback position, tracks, player state, playback, error and ad events, permission
 * changes and teardown. Every method returns void, so results show up only through the
 * implementation's own effects.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller;

import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.plugins.ads.AdEvent;

/**
 * The quiz controller as QuizPlugin drives it: player events and layout changes go in here.
 */
public interface IQuizController {
    void init(Player player);

    void updateViewStates(boolean isFullScreen);

    void onHandleLayoutChanges(boolean isFullScreen);

    void onPlaybackPositionChanged(long currentPosition, long bufferedPosition, long duration);

    void onTracksAvailable(PlayerEvent.TracksAvailable tracksAvailable);

    void onPlayerStateChanged(PlayerState state);

    void onPlaybackChanged(PlayerEvent.Type event);

    void onPlayerError(PlayerEvent.Error error);

    void onAdEvent(AdEvent.Type type);

    void onDestroy();

    void onPermissionChanged();
}
