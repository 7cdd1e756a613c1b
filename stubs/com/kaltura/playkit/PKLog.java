// Stand-in for the player SDK's PKLog: a tagged logger.
package com.kaltura.playkit;

import android.util.Log;

/**
 * This stub logs only at debug level; the real PKLog also has verbose, info, warning and error
 * levels.
 */
public class PKLog {

    private final String mTag;

    private PKLog(String tag) {
        mTag = tag;
    }

    public static PKLog get(String tag) {
        return new PKLog(tag);
    }

    public void d(String message) {
        Log.d(mTag, message);
    }
}
