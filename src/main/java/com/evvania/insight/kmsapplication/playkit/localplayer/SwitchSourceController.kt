/*
 * Switches the given player to another media source of an entry. switchToSource checks the
 * context, KMS config, the playlist's isLocal flag and the entry; for local playlists it first
 * reloads the entry through the entries controller, otherwise it uses the held entry. playSource
 * then fetches a PKMediaEntry for the chosen source and, on success, restarts the player near its
 * previous position. The public playerCanPlay flag persists across calls and gates that restart.
 */
package com.evvania.insight.kmsapplication.playkit.localplayer

import android.content.Context
import android.widget.Toast

import com.kaltura.netkit.connect.response.ResultElement
import com.kaltura.playkit.PKMediaConfig
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.Player
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData
import com.evvania.insightmediaconnect.kmsapplication.utils.PlayKitUtils
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController
import com.evvania.insightmediaconnect.kmssdk.KMS
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter
import com.evvania.insightmediaconnect.kmsapplication.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwitchSourceController(val context: Context?, val entry: KMSEntry?, val player: Player?) {
    private val mUiScope = CoroutineScope(Dispatchers.Main)

    fun switchToSource(richMediaSourceData: RichMediaSourceData) {
        if (context == null) return
        val instance = KMS.getInstance(context)
        val kmsConfig = instance.config
        if (kmsConfig == null) return
        // A null playlistData or isLocal, like the other missing prerequisites, ends the call with
        // no feedback.
        val isLocal = KMSApplication.get().playlistData?.isLocal ?: return
        if (entry == null) return

        if (isLocal)
            // Local playlists refetch the entry by id with a default KMSFilter, so entryPlayerKs
            // comes from the returned entry.
            instance.entriesController?.getEntry(entry.id, KMSFilter(), object : KMSEntriesController.OnGetEntryListener {
                override fun onGetEntryCompleted(kmsEntry: KMSEntry) {
                    playSource(kmsEntry, richMediaSourceData, kmsConfig)
                }

                override fun onGetEntryFailed(removed: Boolean) {
                    // The toast is posted on the Main-dispatcher scope, so it runs on the main
                    // thread whichever thread calls back; removed is unused.
                    mUiScope.launch {
                        Toast.makeText(
                            context,
                            context.getString(R.string.failed_to_load_entry), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
        else playSource(entry, richMediaSourceData, kmsConfig)
    }

    /**
     * Checked on each successful response; playSource sets it false after preparing, so later
     * responses are skipped until it is set back to true.
     */
    var playerCanPlay = true
    private fun playSource(kmsEntry: KMSEntry, clickedSource: RichMediaSourceData, kmsConfig: KMSConfig) {

        PlayKitUtils.getPKMediaResponse(
            context,
            clickedSource.sourceId,
            kmsEntry.entryPlayerKs,
            kmsConfig,
            object : PlayKitUtils.OnGetPKMediaResponseListener {
                override fun OnGetPKMediaResponseCompleted(pkMediaEntryResponse: ResultElement<PKMediaEntry?>) {
                    if (pkMediaEntryResponse.isSuccess && playerCanPlay) {
                        // Integer division of currentPosition by 1000, e.g. 12500 gives 12; read
                        // before stop() so the new source starts near the same point.
                        val startPosition: Long? = player?.currentPosition?.div(1000)
                        player?.stop()
                        val pkMediaConfig = PKMediaConfig().setMediaEntry(pkMediaEntryResponse.response)
                        pkMediaConfig.setStartPosition(startPosition)

                        // media type 5 is played with the video views hidden
                        if (kmsEntry.mediaType == 5)
                            player?.settings?.setHideVideoViews(true)
                        else player?.settings?.setHideVideoViews(false)
                        player?.prepare(pkMediaConfig)
                        playerCanPlay = false
                        player?.play()
                    }
                }
            })
    }
}
