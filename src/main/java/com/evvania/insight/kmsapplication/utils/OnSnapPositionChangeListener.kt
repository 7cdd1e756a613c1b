/*
 * Single-method callback that receives the new Int position when a snap position change is
 * reported.
 */
package com.evvania.insight.kmsapplication.utils

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
