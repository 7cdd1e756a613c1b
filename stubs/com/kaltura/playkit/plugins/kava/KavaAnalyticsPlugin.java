// Stand-in for the player SDK's analytics (Kava) plugin: it loads, but no analytics are sent.
package com.kaltura.playkit.plugins.kava;

import android.content.Context;

import com.kaltura.playkit.PKPlugin;

public class KavaAnalyticsPlugin extends PKPlugin {

    public static final Factory factory = new Factory() {
        @Override
        public String getName() {
            return "kava";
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
            return new KavaAnalyticsPlugin();
        }
    };
}
