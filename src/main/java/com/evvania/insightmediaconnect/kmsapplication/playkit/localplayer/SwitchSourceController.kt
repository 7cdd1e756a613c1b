/*
 * Switches a player to another rich-media source of the same entry while keeping the current
 * playback position. switchToSource resolves the context, the SDK config, the playlist data and
 * the entry. For a local playlist it fetches the entry again through the entries controller;
 * otherwise it uses the entry it holds. playSource then requests the media entry for the chosen
 * source ID using the entry's player KS, and on success it stops, prepares and restarts the
 * player. A failed entry load shows a toast on the main thread.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer

import android.content.Context
import android.widget.Toast
import com.kaltura.netkit.connect.response.ResultElement
import com.kaltura.playkit.PKMediaConfig
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.Player
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication
import com.evvania.insightmediaconnect.kmsapplication.R
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData
import com.evvania.insightmediaconnect.kmsapplication.utils.PlayKitUtils
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController
import com.evvania.insightmediaconnect.kmssdk.KMS
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwitchSourceController(val context: Context?, val entry: KMSEntry?, val player: Player?) {
    private val mUiScope = CoroutineScope(Dispatchers.Main)

    /**
     * If the context, SDK config, playlist data or entry is null, the call does nothing and
     * reports nothing.
     */
    fun switchToSource(richMediaSourceData: RichMediaSourceData) {
        context?.let { ctx ->
            val kmsSdk = KMS.getInstance(ctx)
            kmsSdk.config?.let { config ->
                KMSApplication.get().getPlaylistData()?.let { playlistData ->
                    val isLocal = playlistData.isLocal
                    entry?.let { entry ->
                        if (isLocal)
                            // For a local playlist the entry is fetched again, and the fetched
                            // entry, not the held one, supplies the player KS.
                            kmsSdk.entriesController?.getEntry(entry.id, KMSFilter(), object : KMSEntriesController.OnGetEntryListener {
                                override fun onGetEntryCompleted(kmsEntry: KMSEntry) {
                                    playSource(kmsEntry, richMediaSourceData, config)
                                }

                                override fun onGetEntryFailed(removed: Boolean) {
                                    // The toast goes through the main-dispatcher scope so that it
                                    // runs on the UI thread.
                                    mUiScope.launch {
                                        Toast.makeText(ctx, ctx.getString(R.string.failed_to_load_entry), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                        else
                            playSource(entry, richMediaSourceData, config)
                    }
                }
            }
        }
    }

    /**
     * This flag is checked only when a media response arrives; while it is false, a successful
     * response leaves the player untouched.
     */
    var playerCanPlay = true

    private fun playSource(kmsEntry: KMSEntry, clickedSource: RichMediaSourceData, config: KMSConfig) {
        PlayKitUtils.getPKMediaResponse(context, clickedSource.sourceId, kmsEntry.entryPlayerKs, config, object : PlayKitUtils.OnGetPKMediaResponseListener {
            override fun OnGetPKMediaResponseCompleted(pkMediaEntryResponse: ResultElement<PKMediaEntry>) {
                if (pkMediaEntryResponse.isSuccess && playerCanPlay) {
                    // Integer division turns milliseconds into whole seconds, so 65400 becomes 65;
                    // the position is read before stop() so the new source resumes there.
                    val startPosition = player?.currentPosition?.div(1000)
                    player?.stop()
                    val mediaConfig = PKMediaConfig().setMediaEntry(pkMediaEntryResponse.response).setStartPosition(startPosition)
                    if (kmsEntry.mediaType == 5) {
                        player?.settings?.setHideVideoViews(true)
                    } else
                        player?.settings?.setHideVideoViews(false)

                    player?.prepare(mediaConfig)
                    player?.play()
                }
            }
        })
    }
}
