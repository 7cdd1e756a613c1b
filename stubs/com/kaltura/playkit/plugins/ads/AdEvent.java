// Stand-in for the player SDK's AdEvent (only its event types are used here).
package com.kaltura.playkit.plugins.ads;

public class AdEvent {

    public enum Type {
        STARTED, RESUMED, COMPLETED
    }
}
