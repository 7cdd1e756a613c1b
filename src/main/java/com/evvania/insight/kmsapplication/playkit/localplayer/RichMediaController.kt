/*
 * Coordinates a rich-media controls view with a cue-point bottom-sheet dialog that is created only
 * when first needed. The view is added beneath the other player controls at construction. Player
 * progress picks the latest started cue point and passes its index to the sheet. Clicks from the
 * view and sheet come back through the two listener interfaces this class implements and are
 * relayed to RichMediaControllerListener or controlsListener. richMediaContentData is shared by
 * all methods, and the sheet-open, menu-open and ad flags decide whether the switch-source icon
 * changes. startLiveRichMediaFetcherTimer refetches the data every ten seconds until
 * stopAndInvalidateFetcherTimerIfNeeded cancels it.
 */
package com.evvania.insight.kmsapplication.playkit.localplayer

import android.content.Context
import android.view.ViewGroup
import com.kaltura.client.enums.ThumbCuePointSubType
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaDatasource
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData
import com.evvania.insightmediaconnect.kmsapplication.data.ThumbExpandedCuePointData
import com.evvania.insightmediaconnect.kmsapplication.dialogs.RichMediaBottomSheetDialog
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.RichMediaControlsView
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import com.evvania.insightmediaconnect.kmsapplication.R
import java.util.Timer
import java.util.TimerTask

class RichMediaController(
        playerControlsContainer: ViewGroup, var richMediaContentData: RichMediaContentData,
        val currentEntry: KMSEntry, val context: Context,
        val richMediaControllerListener: RichMediaController.RichMediaControllerListener) : RichMediaControlsView.RichMediaControlsViewListener, RichMediaBottomSheetDialog.RichMediaBottomSheetListener {

    private var mRichMediaControlsView: RichMediaControlsView
    /**
     * Stays null until startLiveRichMediaFetcherTimer runs.
     */
    private var mRichMediaFetcherTimer: Timer? = null
    private var mIsBottomSheetOpened: Boolean = false
    /**
     * While this is null, progress updates, data refreshes and portrait changes are dropped.
     */
    private var mRichMediaBottomSheetDialog: RichMediaBottomSheetDialog? = null
    /**
     * This flag and mIsBottomSheetOpened stop showSwitchSourceIcon from changing the icon while
     * either panel is open.
     */
    private var mIsMultiSourceMenuOpened: Boolean = false
    private var mRichMediaDataSource: RichMediaDatasource? = null

    /**
     * While true, the switch-source icon is kept hidden even when a show is requested.
     */
    @JvmField
    var isAdDisplayed: Boolean = false

    /**
     * These accessor names are what Java callers see.
     */
    @get:JvmName("getControlsListener")
    @set:JvmName("setControlsListener")
    var controlsListener: RichControlsClickListener? = null

    init {
        mRichMediaControlsView = RichMediaControlsView(context, null, 0, currentEntry, richMediaContentData, this)
        // Index 0 makes the view draw first, so it sits underneath the container's existing
        // controls.
        playerControlsContainer.addView(mRichMediaControlsView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Walks backward to the first cue point whose start is at or before the current time. Example:
     * with starts 0, 5000 and 12000 and a time of 7000, 12000 is skipped and index 1 is sent. Cue
     * points without a start time are skipped, and nothing is sent if none qualifies.
     */
    fun updatePlayerProgress(currentPlayerTime: Long) {
        if (!richMediaContentData.cuePoints.isEmpty()) {
            val cuePoints = richMediaContentData.cuePoints
            var hitCuePoint: ThumbExpandedCuePointData? = null
            val iterator = cuePoints.listIterator(cuePoints.size)
            while (iterator.hasPrevious()) {
                val cuePoint = iterator.previous()
                val startTime = cuePoint.thumbCuePoint.startTime
                if (startTime != null && startTime <= currentPlayerTime) {
                    hitCuePoint = cuePoint
                    break
                }
            }
            if (hitCuePoint != null) {
                mRichMediaBottomSheetDialog?.updateCurrentCuePoint(richMediaContentData.cuePoints.indexOf(hitCuePoint))
            }
        }
    }

    fun showSwitchSourceIconIfNeeded(show: Boolean) {
        showSwitchSourceIcon(show)
    }

    /**
     * If there is no current activity, the timer is created but no task is scheduled on it.
     */
    fun startLiveRichMediaFetcherTimer() {
        mRichMediaFetcherTimer = Timer()
        val currentActivity = KMSApplication.get().currentActivity
        if (currentActivity != null) {
            val entryId = currentEntry.id
            val thumbnail = currentEntry.thumbnailUrl

            val ks = currentEntry.entryPlayerKs
            mRichMediaDataSource = RichMediaDatasource(currentActivity, entryId, true, thumbnail, ks)

            // The first run is after 10 s and then every 10 s on the Timer's own thread. A null
            // result leaves the current data unchanged.
            mRichMediaFetcherTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    mRichMediaDataSource?.getRichMediaContent { richMediaContentData, _, _ ->
                        if (richMediaContentData != null) {
                            this@RichMediaController.richMediaContentData = richMediaContentData
                            mRichMediaControlsView.setRichMediaContentData(richMediaContentData)
                            mRichMediaBottomSheetDialog?.updateCuePointsAndRefresh(richMediaContentData)
                        }
                    }
                }
            }, 10000, 10000)
        }
    }

    fun stopAndInvalidateFetcherTimerIfNeeded() {
        // Live stream entry type
        if (currentEntry.type == 7) {
            // After cancel, clearing the reference lets a later start create a new timer.
            if (mRichMediaFetcherTimer != null) {
                mRichMediaFetcherTimer!!.cancel()
                mRichMediaFetcherTimer = null
            }
        }
    }

    override fun onMultiSourceSwitchClick(isSourcesOpened: Boolean) {
        // Recording this state lets showSwitchSourceIcon leave the icon alone while the menu is
        // open.
        mIsMultiSourceMenuOpened = isSourcesOpened
        controlsListener?.onMultiSourceClick(isSourcesOpened)
    }

    override fun onItemSelected(currentIndex: Int) {
        // currentIndex comes from the sheet and must be a valid cue-point index.
        val clickedCuePoint = richMediaContentData.cuePoints[currentIndex]

        richMediaControllerListener.onCuePointItemClick(clickedCuePoint)

        // The icon is enabled only if a slide occurs at or before the selected cue point. For
        // example, selecting index 2 checks indices 0 through 2.
        mRichMediaControlsView.updateSwitchSourceAvailability(richMediaContentData.cuePoints.subList(0, currentIndex + 1).any { it.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE })
    }

    override fun showRichMediaBottomSheet(show: Boolean) {
        //Create it if needed.
        if (KMSApplication.get().currentActivity != null && !KMSApplication.get().currentActivity!!.isFinishing && mRichMediaBottomSheetDialog == null && !richMediaContentData.cuePoints.isEmpty()) {
            mRichMediaBottomSheetDialog = RichMediaBottomSheetDialog(KMSApplication.get().currentActivity!!, currentEntry, R.style.BottomSheetDialog, richMediaContentData, this, this)
        }

        //Show or hide it as requested.
        if (KMSApplication.get().currentActivity != null && !KMSApplication.get().currentActivity!!.isFinishing) {
            if (show) {
                mRichMediaBottomSheetDialog?.show()
                mIsBottomSheetOpened = true
            } else {
                mRichMediaBottomSheetDialog?.hide()
                mIsBottomSheetOpened = false
            }
        }

        // The controls view is toggled even when the activity is missing or finishing.
        mRichMediaControlsView.show(show)
    }

    /**
     * The return value reports whether any slide cue point exists, whether or not the icon was
     * changed.
     */
    override fun showSwitchSourceIcon(show: Boolean): Boolean {

        val hasSlide = richMediaContentData.cuePoints.any { it.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE }

        // While the sheet or menu is open, a show request leaves the icon unchanged.
        if (show && (mIsBottomSheetOpened || mIsMultiSourceMenuOpened)) {
            return hasSlide
        }
        // The icon changes only when a slide exists or there are two or more sources. With one
        // source and no slides, nothing changes and false is returned.
        if (hasSlide || (richMediaContentData.sources.isNotEmpty() && richMediaContentData.sources.size >= 2)) {
            mRichMediaControlsView.showSwitchSourceIcon(show && !isAdDisplayed)
        }
        return hasSlide
    }

    override fun switchToSource(clickedSource: RichMediaSourceData) {
        richMediaControllerListener.onSwitchSourceClick(clickedSource)
    }

    override fun updateSlideImage(slideUrl: String) {
        mRichMediaControlsView.updateSlideImage(slideUrl)
    }

    override fun switchToMode(selectedCuePoint: ThumbExpandedCuePointData?) {
        mRichMediaControlsView.switchToModeForCuePoint(selectedCuePoint)
    }

    fun handlePortraitEntryFullScreen(isPortrait: Boolean) {
        // This has no effect until the bottom sheet has been created.
        mRichMediaBottomSheetDialog?.handlePortraitEntryFullScreen(isPortrait)
    }

    interface RichMediaControllerListener {
        fun onCuePointItemClick(clickedCuePoint: ThumbExpandedCuePointData)
        fun onSwitchSourceClick(clickedSource: RichMediaSourceData)
    }

    fun hideMultiSourceView() {
        mRichMediaControlsView.hideMultiSourceView()
    }

}
