// Stand-in for the player SDK's PKPluginConfigs: plugin name to config, in the order they were set.
package com.kaltura.playkit;

import java.util.LinkedHashMap;
import java.util.Map;

public class PKPluginConfigs {

    final Map<String, Object> mConfigs = new LinkedHashMap<>();

    public void setPluginConfig(String pluginName, Object config) {
        mConfigs.put(pluginName, config);
    }
}
