// Stand-in for the player SDK's ads (IMA) plugin: it loads, but no ads are requested or shown.
package com.kaltura.playkit.plugins.ima;

import android.content.Context;

import com.kaltura.playkit.PKPlugin;

public class IMAPlugin extends PKPlugin {

    public static final Factory factory = new Factory() {
        @Override
        public String getName() {
            return "ima";
        }

        @Override
        public String getVersion() {
            return "";
        }

        @Override
        public void warmUp(Context context) {
        }

        @Override
        public PKPlugin newInstance() {
            return new IMAPlugin();
        }
    };
}
