/*
 * Callback that receives the open or closed state of the multi-source menu.
 */
package com.evvania.insight.kmsapplication.playkit.localplayer

interface RichControlsClickListener {
    fun onMultiSourceClick(isShow: Boolean)
}
