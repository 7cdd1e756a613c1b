// Stand-in for the player SDK's PlayerDecorator: wraps a Player and forwards every call to it.
package com.kaltura.playkit;

import android.view.ViewGroup;

public class PlayerDecorator implements Player {

    Player mPlayer;

    void setPlayer(Player player) {
        mPlayer = player;
    }

    @Override public Settings getSettings() { return mPlayer.getSettings(); }
    @Override public void addEventListener(PKEvent.Listener<? extends PKEvent> listener, Enum... eventTypes) { mPlayer.addEventListener(listener, eventTypes); }
    @Override public void addStateChangedListener(PKEvent.Listener<? extends PKEvent> listener) { mPlayer.addStateChangedListener(listener); }
    @Override public void prepare(PKMediaConfig mediaConfig) { mPlayer.prepare(mediaConfig); }
    @Override public void play() { mPlayer.play(); }
    @Override public void pause() { mPlayer.pause(); }
    @Override public void replay() { mPlayer.replay(); }
    @Override public void stop() { mPlayer.stop(); }
    @Override public void destroy() { mPlayer.destroy(); }
    @Override public void seekTo(long position) { mPlayer.seekTo(position); }
    @Override public long getCurrentPosition() { return mPlayer.getCurrentPosition(); }
    @Override public long getBufferedPosition() { return mPlayer.getBufferedPosition(); }
    @Override public long getDuration() { return mPlayer.getDuration(); }
    @Override public boolean isPlaying() { return mPlayer.isPlaying(); }
    @Override public void setVolume(float volume) { mPlayer.setVolume(volume); }
    @Override public void setPlaybackRate(float rate) { mPlayer.setPlaybackRate(rate); }
    @Override public void changeTrack(String uniqueId) { mPlayer.changeTrack(uniqueId); }
    @Override public void updatePluginConfig(String pluginName, Object config) { mPlayer.updatePluginConfig(pluginName, config); }
    @Override public void onApplicationPaused() { mPlayer.onApplicationPaused(); }
    @Override public void onApplicationResumed() { mPlayer.onApplicationResumed(); }
    @Override public ViewGroup getView() { return mPlayer.getView(); }
}
