// Stand-in for the player SDK's PlayKitManager: registers plugin factories and loads a player with its plugins.
package com.kaltura.playkit;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlayKitManager {

    private static final Map<String, PKPlugin.Factory> sFactories = new HashMap<>();

    public static void registerPlugins(Context context, PKPlugin.Factory... factories) {
        for (PKPlugin.Factory factory : factories) {
            if (sFactories.put(factory.getName(), factory) == null) {
                factory.warmUp(context);
            }
        }
    }

    public static Player loadPlayer(Context context, PKPluginConfigs pluginConfigs) {
        MessageBus messageBus = new MessageBus();
        PlayerEngine engine = new PlayerEngine(context, messageBus);
        PlayerLoader loader = new PlayerLoader(engine, messageBus);
        engine.mPositionSource = loader;
        loader.setPlayer(engine);
        for (Map.Entry<String, Object> entry : pluginConfigs.mConfigs.entrySet()) {
            PKPlugin.Factory factory = sFactories.get(entry.getKey());
            if (factory == null) {
                continue;
            }
            PKPlugin plugin = factory.newInstance();
            loader.mPlugins.put(entry.getKey(), plugin);
            plugin.onLoad(loader, entry.getValue(), messageBus, context);
            PlayerDecorator decorator = plugin.getPlayerDecorator();
            if (decorator != null) {
                decorator.setPlayer(loader.mPlayer);
                loader.setPlayer(decorator);
            }
        }
        return loader;
    }
}
