// Stand-in part of the player SDK: the player handed to the app and the plugins; drives the loaded plugins.
package com.kaltura.playkit;

import java.util.LinkedHashMap;
import java.util.Map;

class PlayerLoader extends PlayerDecorator {

    final Map<String, PKPlugin> mPlugins = new LinkedHashMap<>();
    private final PlayerEngine mEngine;
    private final MessageBus mMessageBus;

    PlayerLoader(PlayerEngine engine, MessageBus messageBus) {
        mEngine = engine;
        mMessageBus = messageBus;
    }

    @Override
    public void prepare(PKMediaConfig mediaConfig) {
        for (PKPlugin plugin : mPlugins.values()) {
            plugin.onUpdateMedia(mediaConfig);
        }
        super.prepare(mediaConfig);
    }

    @Override
    public void updatePluginConfig(String pluginName, Object config) {
        PKPlugin plugin = mPlugins.get(pluginName);
        if (plugin != null) {
            plugin.onUpdateConfig(config);
        }
    }

    @Override
    public void onApplicationPaused() {
        for (PKPlugin plugin : mPlugins.values()) {
            plugin.onApplicationPaused();
        }
    }

    @Override
    public void onApplicationResumed() {
        for (PKPlugin plugin : mPlugins.values()) {
            plugin.onApplicationResumed();
        }
    }

    @Override
    public void destroy() {
        for (PKPlugin plugin : mPlugins.values()) {
            plugin.onDestroy();
        }
        mPlugins.clear();
        mEngine.destroy();
        mMessageBus.removeAllListeners();
    }
}
