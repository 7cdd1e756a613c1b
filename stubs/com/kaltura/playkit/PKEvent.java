// Stand-in for the player SDK's PKEvent interface (the real SDK is not available here).
package com.kaltura.playkit;

public interface PKEvent {

    interface Listener<E extends PKEvent> {
        void onEvent(E event);
    }

    Enum eventType();
}
