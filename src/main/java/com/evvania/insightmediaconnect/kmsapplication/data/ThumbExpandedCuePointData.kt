package com.evvania.insightmediaconnect.kmsapplication.data

import com.kaltura.client.types.ThumbCuePoint

/**
 * A slide or chapter cue point (start time in ms) with the image shown for it.
 */
class ThumbExpandedCuePointData(val thumbCuePoint: ThumbCuePoint, val imageUrl: String?)
