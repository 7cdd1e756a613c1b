package com.evvania.insightmediaconnect.kmsapplication.data

/**
 * One stream of a multi-source entry; sourceId is the entry id that plays it.
 */
class RichMediaSourceData(val sourceId: String)
