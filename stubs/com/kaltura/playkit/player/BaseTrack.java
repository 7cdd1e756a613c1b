// Stand-in for the player SDK's BaseTrack: a track is selected by its unique id (Player.changeTrack).
package com.kaltura.playkit.player;

public class BaseTrack {

    private final String mUniqueId;

    public BaseTrack(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }
}
