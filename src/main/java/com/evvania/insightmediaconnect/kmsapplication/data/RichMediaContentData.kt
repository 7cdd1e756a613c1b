package com.evvania.insightmediaconnect.kmsapplication.data

/**
 * The slides/chapters (by start time) and the alternative sources of one entry.
 */
class RichMediaContentData(val cuePoints: List<ThumbExpandedCuePointData>, val sources: List<RichMediaSourceData>)
