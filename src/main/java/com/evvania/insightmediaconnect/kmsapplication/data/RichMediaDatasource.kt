/*
 * Chains three loads for one entry, each started from the previous one's completion. First comes
 * the THUMB cue point list, then the ANNOTATION cue point list, then the entry from the entries
 * controller. When the last load ends, the cue points and sources are combined and posted to the
 * main thread along with the hotspots. API requests go through the shared APIOkRequestsExecutor
 * with a client built from ks and the configured service URL.
 */
package com.evvania.insightmediaconnect.kmsapplication.data

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.kaltura.client.APIOkRequestsExecutor
import com.kaltura.client.enums.CuePointType
import com.kaltura.client.services.CuePointService
import com.kaltura.client.types.AnnotationCuePoint
import com.kaltura.client.types.CuePointFilter
import com.kaltura.client.types.ThumbCuePoint
import com.kaltura.client.utils.response.OnCompletion
import com.evvania.insightmediaconnect.kmsapplication.utils.ApiHelper
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController
import com.evvania.insightmediaconnect.kmssdk.KMS
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter

/**
 * Loads the rich media of one entry: its slide and chapter cue points (API cue points of type
 * THUMB), its hotspots (type ANNOTATION) and the streams of a multi-source entry (the portal
 * entry's source ids). The callback comes once, on the main thread, with the entry id; null data
 * means the entry has none.
 */
class RichMediaDatasource(val context: Context, val entryId: String, val isLive: Boolean, val thumbnailUrl: String?, val ks: String?) {

    /**
     * Used to post the result to the main looper, since request completions and entry callbacks
     * may arrive on other threads.
     */
    private val mMainHandler = Handler(Looper.getMainLooper())

    fun getRichMediaContent(callback: (RichMediaContentData?, String, HotspotContentData?) -> Unit) {
        val kms = KMS.getInstance(context)
        val serviceUrl = kms.config?.serviceUrl
        // Without a service URL no request can be built, so empty results are posted at once.
        if (serviceUrl == null) {
            mMainHandler.post { callback(null, entryId, null) }
            return
        }
        val filter = CuePointFilter().apply {
            entryIdEqual = entryId
            cuePointTypeEqual = CuePointType.THUMB
        }
        // Objects that aren't ThumbCuePoint are dropped, and a null result list counts as empty.
        val request = CuePointService.list(filter).setCompletion(OnCompletion { response ->
            val cuePoints = response.results?.objects.orEmpty().filterIsInstance<ThumbCuePoint>()
                    .map { ThumbExpandedCuePointData(it, imageUrl(it, serviceUrl)) }
            // Hotspots and sources start loading only after the cue points arrive, so the three
            // loads run one after another.
            loadHotspots(serviceUrl) { hotspots ->
                loadSources(kms) { sources ->
                    val data = if (cuePoints.isEmpty() && sources.size < 2) null else RichMediaContentData(cuePoints, sources)
                    mMainHandler.post { callback(data, entryId, hotspots) }
                }
            }
        })
        APIOkRequestsExecutor.getExecutor().queue(request.build(ApiHelper.getClient(ks, serviceUrl)))
    }

    private fun loadHotspots(serviceUrl: String, result: (HotspotContentData?) -> Unit) {
        val filter = CuePointFilter().apply {
            entryIdEqual = entryId
            cuePointTypeEqual = CuePointType.ANNOTATION
        }
        val request = CuePointService.list(filter).setCompletion(OnCompletion { response ->
            val hotspots = response.results?.objects.orEmpty().filterIsInstance<AnnotationCuePoint>().map {
                // Missing times and geometry default to 0.
                HotspotContentData.Hotspot(it.text, it.url, (it.startTime ?: 0).toLong(), (it.endTime ?: 0).toLong(),
                        (it.x ?: 0.0).toFloat(), (it.y ?: 0.0).toFloat(), (it.width ?: 0.0).toFloat(), (it.height ?: 0.0).toFloat())
            }
            // An entry with no annotations gives null rather than an empty HotspotContentData.
            result(if (hotspots.isEmpty()) null else HotspotContentData(hotspots))
        })
        APIOkRequestsExecutor.getExecutor().queue(request.build(ApiHelper.getClient(ks, serviceUrl)))
    }

    private fun loadSources(kms: KMS, result: (List<RichMediaSourceData>) -> Unit) {
        val entriesController = kms.entriesController
        // Without a controller the sources are empty, which leaves the cue points alone to decide
        // whether the data is null.
        if (entriesController == null) {
            result(emptyList())
            return
        }
        entriesController.getEntry(entryId, KMSFilter(), object : KMSEntriesController.OnGetEntryListener {
            override fun onGetEntryCompleted(entry: KMSEntry) {
                result(entry.sourceIds.map { RichMediaSourceData(it) })
            }

            override fun onGetEntryFailed(removed: Boolean) {
                // A failed lookup also yields no sources instead of stopping the chain, so the
                // callback still fires.
                result(emptyList())
            }
        })
    }

    /**
     * A slide's own image (its thumb asset, served by the API), else the entry's frame at the cue
     * point's second from the portal's thumbnail service.
     */
    private fun imageUrl(cuePoint: ThumbCuePoint, serviceUrl: String): String? {
        // trimEnd keeps the path from getting a double slash when serviceUrl ends with '/'; ks is
        // appended URL-encoded only when present.
        cuePoint.assetId?.let {
            return serviceUrl.trimEnd('/') + "/api_v3/service/thumbAsset/action/serve?thumbAssetId=" + Uri.encode(it) +
                    (if (ks != null) "&ks=" + Uri.encode(ks) else "")
        }
        // Without the entry's thumbnail URL there is no fallback image, so the result is null.
        val url = KMS.getThumbnailUrl(thumbnailUrl, 400, 224) ?: return null
        // vid_sec is whole seconds, so a start of 95,500 ms gives 95; the URL must already carry a
        // query string because the parameter is joined with &.
        return url + "&vid_sec=" + (cuePoint.startTime ?: 0) / 1000
    }
}
