/*
 * Three watch-later states, with no values or behavior attached.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

public enum WatchLaterMode {
    WATCH_LATER_DEFAULT,
    WATCH_LATER_ACTIVE,
    WATCH_LATER_DISABLED
}
