// Stand-in for the player SDK's VRInteractionMode enum.
package com.kaltura.playkit.player.vr;

public enum VRInteractionMode {
    CardboardMotionWithTouch
}
