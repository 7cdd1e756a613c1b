/*
 * Connects a player's rich-media overlay, a cue-point bottom sheet and a host listener for one
 * entry. Construction adds a full-size controls view to the player container. The controller then
 * listens to both that view and the bottom sheet, and forwards cue-point and source choices to the
 * host. It holds the current content data, which a repeating timer can replace with newly fetched
 * data and push into the view and the sheet. Flags for the sheet, the multi-source menu and ads
 * decide whether the switch-source icon is shown.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer

import android.content.Context
import android.view.ViewGroup
import com.kaltura.client.enums.ThumbCuePointSubType
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication
import com.evvania.insightmediaconnect.kmsapplication.R
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaDatasource
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData
import com.evvania.insightmediaconnect.kmsapplication.data.ThumbExpandedCuePointData
import com.evvania.insightmediaconnect.kmsapplication.dialogs.RichMediaBottomSheetDialog
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import java.util.Timer
import java.util.TimerTask

class RichMediaController(playerControlsContainer: ViewGroup, richMediaContentData: RichMediaContentData, currentEntry: KMSEntry, context: Context, richMediaControllerListener: RichMediaControllerListener):
    RichMediaControlsView.RichMediaControlsViewListener, RichMediaBottomSheetDialog.RichMediaBottomSheetListener {
    /**
     * The live fetcher replaces this whole object, and every method reads cue points and sources
     * from the current value.
     */
    var richMediaContentData: RichMediaContentData
    val currentEntry: KMSEntry
    val context: Context
    val richMediaControllerListener: RichMediaControllerListener
    private var mRichMediaControlsView: RichMediaControlsView

    /**
     * Set by startLiveRichMediaFetcherTimer and cleared only by
     * stopAndInvalidateFetcherTimerIfNeeded.
     */
    private var mRichMediaFetcherTimer: Timer? = null

    /**
     * While either of these flags is true, showSwitchSourceIcon(true) returns early without
     * touching the icon.
     */
    private var mIsBottomSheetOpened = false
    private var mIsMultiSourceMenuOpened = false

    private var mRichMediaDataSource: RichMediaDatasource? = null
    /**
     * Created on the first showRichMediaBottomSheet call that finds cue points, then reused.
     */
    private var mRichMediaBottomSheetDialog: RichMediaBottomSheetDialog? = null

    var controlsListener: RichControlsClickListener? = null

    /**
     * Visible to Java callers as a plain field; while it is true, the switch-source icon is kept
     * hidden.
     */
    @JvmField
    var isAdDisplayed: Boolean = false

    init {
        this.richMediaContentData = richMediaContentData
        this.currentEntry = currentEntry
        this.context = context
        this.richMediaControllerListener = richMediaControllerListener
        mRichMediaControlsView = RichMediaControlsView(this.context, null, 0, this.currentEntry, this.richMediaContentData, this)
        // Index 0 makes the view the container's first child, so it is drawn beneath the children
        // already there.
        playerControlsContainer.addView(mRichMediaControlsView, 0, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun updatePlayerProgress(currentPlayerTime: Long) {
        // Takes the last cue point, in list order, that starts at or before the playback time;
        // with starts 0, 5000, 12000 and a time of 7000, the one at 5000 is chosen. Cue points
        // without a start time are skipped.
        val currentCuePoint: ThumbExpandedCuePointData? = richMediaContentData.cuePoints.lastOrNull { it.thumbCuePoint.startTime != null && it.thumbCuePoint.startTime.toLong() <= currentPlayerTime}

        if (currentCuePoint != null) {
            // Nothing is updated when no cue point matches or the sheet has not been created.
            mRichMediaBottomSheetDialog?.updateCurrentCuePoint(richMediaContentData.cuePoints.indexOf(currentCuePoint))
        }
    }

    fun showSwitchSourceIconIfNeeded(show: Boolean) {
        showSwitchSourceIcon(show)
    }

    fun startLiveRichMediaFetcherTimer() {
        // A new timer is made on each call; if there is no current activity, nothing is scheduled
        // on it.
        mRichMediaFetcherTimer = Timer();
        KMSApplication.get().currentActivity?.let {
            mRichMediaDataSource = RichMediaDatasource(it, currentEntry.id, true, currentEntry.thumbnailUrl, currentEntry.entryPlayerKs)
            // The first fetch runs 10 seconds after the call, then every 10 seconds on the timer's
            // own thread; a null result keeps the current data.
            mRichMediaFetcherTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    mRichMediaDataSource?.let {
                        it.getRichMediaContent { richMediaContentData, _, _ ->
                            richMediaContentData?.let {
                                this@RichMediaController.richMediaContentData = it
                                this@RichMediaController.mRichMediaControlsView.setRichMediaContentData(it)
                                this@RichMediaController.mRichMediaBottomSheetDialog?.updateCuePointsAndRefresh(it)
                            }
                        }
                    }
                }
            }, 10 * 1000L, 10 * 1000L)
        }
    }

    fun stopAndInvalidateFetcherTimerIfNeeded() {
        // Cancels only for entries whose type is 7; other entries are left untouched.
        if (this.currentEntry.type == 7) {
            if (mRichMediaFetcherTimer != null) {
                mRichMediaFetcherTimer?.cancel()
                mRichMediaFetcherTimer = null
            }
        }
    }

    override fun onMultiSourceSwitchClick(isOpened: Boolean) {
        mIsMultiSourceMenuOpened = isOpened

        controlsListener?.onMultiSourceClick(isOpened)
    }

    override fun onItemSelected(position: Int) {
        val cuePointData = richMediaContentData.cuePoints[position]
        richMediaControllerListener.onCuePointItemClick(cuePointData)

        // check if multi-source should be presented again
        val cuePoints = richMediaContentData.cuePoints
        // Includes the selected item, so for position 2 indices 0 through 2 are checked; switching
        // is offered if any slide cue point is at or before the selection.
        val subList = cuePoints.subList(0, position + 1)
        val shouldShowMultiSource = subList.any {thumbExpandedCuePointData -> thumbExpandedCuePointData.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE }

        mRichMediaControlsView.updateSwitchSourceAvailability(shouldShowMultiSource)
    }

    override fun showRichMediaBottomSheet(show: Boolean) {
        val activityInstance: KMSActivity? = KMSApplication.get().currentActivity
        // With no usable activity, the sheet and its flag are left unchanged.
        if (activityInstance != null && !activityInstance.isFinishing) {
            // Not created when there are no cue points, so the show and hide calls below then do
            // nothing.
            if (mRichMediaBottomSheetDialog == null && richMediaContentData.cuePoints.isNotEmpty()) {
                mRichMediaBottomSheetDialog = RichMediaBottomSheetDialog(activityInstance, currentEntry, R.style.BottomSheetDialog, richMediaContentData, this@RichMediaController, this@RichMediaController)
            }

            if (show) {
                mRichMediaBottomSheetDialog?.show()
            } else {
                mRichMediaBottomSheetDialog?.hide()
            }
            mIsBottomSheetOpened = show;
        }

        // Runs even without an activity, so the controls view always follows the requested state.
        mRichMediaControlsView.show(show)
    }

    override fun showSwitchSourceIcon(show: Boolean): Boolean {
        val shouldShowSlides = richMediaContentData.cuePoints.any {
                data -> data.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE
        }

        // Showing is skipped while the sheet or the menu is open, and the slide flag is still
        // reported.
        if (show && (mIsBottomSheetOpened || mIsMultiSourceMenuOpened)) {
            return shouldShowSlides
        }

        // Requires at least two sources, since one source gives nothing to switch to.
        val shouldShowSources: Boolean = richMediaContentData.sources.isNotEmpty() && richMediaContentData.sources.size >= 2

        if (shouldShowSlides || shouldShowSources) {
            // Without slides or at least two sources, the icon is never changed; otherwise it is
            // shown only when requested and no ad is playing.
            mRichMediaControlsView.showSwitchSourceIcon(show && !isAdDisplayed)
        }

        // The return value reports whether slides exist, not whether the icon was shown.
        return shouldShowSlides
    }

    override fun switchToSource(clickedSource: RichMediaSourceData) {
        richMediaControllerListener.onSwitchSourceClick(clickedSource)
    }

    override fun updateSlideImage(url: String) {
        mRichMediaControlsView.updateSlideImage(url)
    }

    override fun switchToMode(thumbExpandedCuePointData: ThumbExpandedCuePointData?) {
        mRichMediaControlsView.switchToModeForCuePoint(thumbExpandedCuePointData)
    }

    fun handlePortraitEntryFullScreen(isPortrait: Boolean) {
        mRichMediaBottomSheetDialog?.handlePortraitEntryFullScreen(isPortrait)
    }

    fun hideMultiSourceView() {
        mRichMediaControlsView.hideMultiSourceView()
    }

    /**
     * Implemented by the host to receive the cue-point and source choices this controller
     * forwards.
     */
    interface RichMediaControllerListener {
        fun onCuePointItemClick(thumbExpandedCuePointData: ThumbExpandedCuePointData)
        fun onSwitchSourceClick(clickedSource: RichMediaSourceData)
    }
}
