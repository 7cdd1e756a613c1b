// Stand-in for the player SDK's analytics (Phoenix) plugin: it loads, but no analytics are sent.
package com.kaltura.playkit.plugins.ott;

import android.content.Context;

import com.kaltura.playkit.PKPlugin;

public class PhoenixAnalyticsPlugin extends PKPlugin {

    public static final Factory factory = new Factory() {
        @Override
        public String getName() {
            return "phoenixAnalytics";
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
            return new PhoenixAnalyticsPlugin();
        }
    };
}
