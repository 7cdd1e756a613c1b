/*
 * A callback that receives an integer position when a snap position changes.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange( position: Int)
}
