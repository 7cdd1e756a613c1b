// Stand-in for the player SDK's PlayerState enum.
package com.kaltura.playkit;

public enum PlayerState {
    /**
     * The SDK's enum also has LOADING.
     */
    IDLE, BUFFERING, READY
}
