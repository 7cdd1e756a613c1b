/*
 * Declares a callback for reporting when the multi-source control is opened or closed.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer

interface RichControlsClickListener {
    fun onMultiSourceClick(isShow: Boolean)
}
