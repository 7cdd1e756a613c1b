// Stand-in for the player SDK's PKPlugin base class: the player loads a plugin through its Factory and drives it.
package com.kaltura.playkit;

import android.content.Context;

public abstract class PKPlugin {

    public interface Factory {
        String getName();

        String getVersion();

        void warmUp(Context context);

        PKPlugin newInstance();
    }

    protected void onLoad(Player player, Object config, MessageBus messageBus, Context context) {
    }

    protected void onUpdateMedia(PKMediaConfig mediaConfig) {
    }

    protected void onUpdateConfig(Object config) {
    }

    protected void onApplicationPaused() {
    }

    protected void onApplicationResumed() {
    }

    protected void onDestroy() {
    }

    protected PlayerDecorator getPlayerDecorator() {
        return null;
    }
}
