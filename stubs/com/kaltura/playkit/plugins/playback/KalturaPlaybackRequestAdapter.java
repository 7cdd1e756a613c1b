// Stand-in for the player SDK's playback request adapter. The stand-in player fetches no media,
// so there is no request to tag with the referrer.
package com.kaltura.playkit.plugins.playback;

import com.kaltura.playkit.Player;

public class KalturaPlaybackRequestAdapter {

    /**
     * Does nothing here; the SDK's version sets a request adapter on the player.
     */
    public static void install(Player player, String referrer) {
    }
}
