// Stand-in for the player SDK's VRPKMediaEntry: a media entry with 360/VR settings.
package com.kaltura.playkit.player.vr;

import com.kaltura.playkit.PKMediaEntry;

public class VRPKMediaEntry extends PKMediaEntry {

    public static class VRSettings {
        private VRInteractionMode mInteractionMode;
        private boolean mVrModeEnabled;

        public void setInteractionMode(VRInteractionMode interactionMode) {
            mInteractionMode = interactionMode;
        }

        public VRInteractionMode getInteractionMode() {
            return mInteractionMode;
        }

        public void setVrModeEnabled(boolean vrModeEnabled) {
            mVrModeEnabled = vrModeEnabled;
        }

        public boolean isVrModeEnabled() {
            return mVrModeEnabled;
        }
    }

    private final VRSettings mVrSettings = new VRSettings();

    public VRSettings getVrSettings() {
        return mVrSettings;
    }
}
