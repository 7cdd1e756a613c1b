// Stand-in for the Flurry analytics agent (not served); events are not sent anywhere.
package com.flurry.android;

import java.util.Map;

public class FlurryAgent {
    /**
     * This method does nothing here, while Flurry's own agent records the event for upload.
     */
    public static void logEvent(String eventId) {
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
    }
}
