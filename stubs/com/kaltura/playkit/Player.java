// Stand-in for the player SDK's Player interface (the real SDK is not available here).
package com.kaltura.playkit;

import android.view.ViewGroup;

/**
 * Declares part of the SDK's interface only; the real one also has members such as getSessionId.
 */
public interface Player {

    interface Settings {
        Settings setPreferredMediaFormat(PKMediaFormat format);

        Settings setHideVideoViews(boolean hide);
    }

    Settings getSettings();

    void addEventListener(PKEvent.Listener<? extends PKEvent> listener, Enum... eventTypes);

    void addStateChangedListener(PKEvent.Listener<? extends PKEvent> listener);

    void prepare(PKMediaConfig mediaConfig);

    void play();

    void pause();

    void replay();

    void stop();

    void destroy();

    void seekTo(long position);

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    boolean isPlaying();

    void setVolume(float volume);

    void setPlaybackRate(float rate);

    void changeTrack(String uniqueId);

    void updatePluginConfig(String pluginName, Object config);

    void onApplicationPaused();

    void onApplicationResumed();

    ViewGroup getView();
}
