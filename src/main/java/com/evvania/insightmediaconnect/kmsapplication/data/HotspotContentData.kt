package com.evvania.insightmediaconnect.kmsapplication.data

/**
 * The hotspots of one entry, drawn over the player by HotspotPlugin.
 */
class HotspotContentData(val hotspots: List<Hotspot>) {

    /**
     * A clickable label shown from startTime to endTime (ms); x, y, width and height are fractions
     * of the player's size. url is opened on a click when set.
     */
    class Hotspot(val text: String?, val url: String?, val startTime: Long, val endTime: Long,
                  val x: Float, val y: Float, val width: Float, val height: Float)
}
