/*
 * Runs a quiz, and optionally switching between rich-media sources, as a PlayKit plugin on top of
 * the player. parseConfig takes KMSQuizData and RichMediaContentData out of a JSONObject config.
 * init then builds a QuizController, registers orientation and download-complete receivers, and
 * adds message-bus listeners that pass player and ad events to that controller. The controller
 * calls back through the IPlayerController methods here to drive playback, read position and
 * duration, switch sources and attach its view. Receivers are removed on application pause and
 * added again on resume, and onDestroy releases the controller, bus listeners and receivers.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.plugins

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import com.kaltura.playkit.MessageBus
import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PKMediaConfig
import com.kaltura.playkit.PKPlugin
import com.kaltura.playkit.Player
import com.kaltura.playkit.PlayerDecorator
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.plugins.ads.AdEvent
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication
import com.evvania.insightmediaconnect.kmsapplication.R
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.SwitchSourceController
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.IPlayerController
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.IQuizController
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizController
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData

import java.io.File

import org.json.JSONException
import org.json.JSONObject

class QuizPlugin : PKPlugin(), IPlayerController {

    private var mContext: Context? = null
    private var mMessageBus: MessageBus? = null
    private var mPlayer: Player? = null
    /**
     * Created only when a config carries quiz data, so code that can run earlier checks
     * isInitialized; the bus listeners use it unchecked because they are added only after it is
     * built.
     */
    private lateinit var mQuizController: IQuizController
    private lateinit var mPlayerLayoutListener: View.OnLayoutChangeListener
    private var mSwitchSourceController: SwitchSourceController? = null
    private var mEntry: KMSEntry? = null
    private var mQuizDownloadReceiver: BroadcastReceiver? = null
    private var mOrientationReceiver: BroadcastReceiver? = null
    /**
     * Id of the last download that was opened successfully, used to skip repeated completion
     * broadcasts for that same id.
     */
    private var mLastDownloadId: Long? = null
    /**
     * Last fullscreen state sent to the controller; pausing resets it to false, so after resume a
     * fullscreen layout is reported again on the next configuration change.
     */
    private var mLastFullScreen = false
    private var mPlayerState = PlayerState.IDLE
    /**
     * Starts true so the first init builds a controller; a config with "needReload" set to false
     * makes later updates only refresh the existing controller's view states.
     */
    private var mNeedReload = true

    companion object {
        @JvmStatic
        val factory: PKPlugin.Factory = object : PKPlugin.Factory {
            override fun getName(): String {
                return "QuizPlugin"
            }

            override fun getVersion(): String {
                return ""
            }

            override fun warmUp(context: Context) {}

            override fun newInstance(): PKPlugin {
                return QuizPlugin()
            }
        }
    }

    /**
     * The player, context and bus are stored before init because building the controller, the
     * receivers and the listeners all read them.
     */
    override fun onLoad(player: Player, config: Any, messageBus: MessageBus, context: Context) {
        mPlayer = player
        mContext = context
        mMessageBus = messageBus
        init(parseConfig(config))
    }

    /**
     * A config without quiz data changes nothing, so any earlier controller, receivers and
     * listeners stay as they were.
     */
    private fun init(data: Pair<KMSQuizData?, RichMediaContentData?>) {
        val quizData = data.first
        val richMediaData = data.second
        if (quizData != null) {
            // Set before initQuizController because a new SwitchSourceController is built from
            // mEntry.
            mEntry = quizData.entry
            initQuizController(quizData, richMediaData)
            // The receivers and bus listeners of an earlier init are dropped first, so a config
            // update leaves one of each.
            unregisterReceivers()
            mMessageBus?.removeListeners(this)
            subscribeToOrientationChanges()
            subscribeToPlayerEvents()
            initQuizDownloadReceiver()
        }
    }

    /**
     * Example: on the first load the controller is uninitialized, so one is built; a later update
     * with needReload false only calls updateViewStates, while needReload true destroys the old
     * controller before building its replacement.
     */
    private fun initQuizController(quizData: KMSQuizData, richMediaData: RichMediaContentData?) {
        if (!::mQuizController.isInitialized || mNeedReload) {
            if (::mQuizController.isInitialized) {
                mQuizController.onDestroy()
            }
            mQuizController = QuizController(mContext, quizData, richMediaData, this)
            mQuizController.init(mPlayer)
            // A source switcher is built only when rich media data comes with the quiz.
            if (richMediaData != null) {
                mSwitchSourceController = SwitchSourceController(mContext, mEntry, mPlayer)
            }
        } else {
            mQuizController.updateViewStates(isFullScreen())
        }
    }

    private fun subscribeToOrientationChanges() {
        // Configuration-change broadcasts also arrive for changes that keep the same mode, so the
        // controller is told only when the fullscreen state actually flips.
        mOrientationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val fullScreen = isFullScreen()

                if (mLastFullScreen != fullScreen) {
                    mLastFullScreen = fullScreen
                    mQuizController.onHandleLayoutChanges(mLastFullScreen)
                }
            }
        }
        mContext?.registerReceiver(mOrientationReceiver,
                IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED))
    }

    /**
     * Each read of the position through this decorator also pushes position, buffered position and
     * duration to the quiz controller, so position polling drives the quiz timing; the check
     * covers reads made before any quiz data arrived.
     */
    protected override fun getPlayerDecorator(): PlayerDecorator {
        return object : PlayerDecorator() {
            override fun getCurrentPosition(): Long {
                val currentPosition = super.getCurrentPosition()
                if (this@QuizPlugin::mQuizController.isInitialized) {
                    mQuizController.onPlaybackPositionChanged(currentPosition, getBufferedPosition(), this@QuizPlugin.getDuration())
                }
                return currentPosition
            }
        }
    }

    /**
     * Reads the FLAG_FULLSCREEN bit of the current activity's window, and uses the
     * application-wide flag only when there is no current activity.
     */
    override fun isFullScreen(): Boolean {
        KMSApplication.get().currentActivity?.let {
            return (it.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
        }

        return KMSApplication.get().isFullScreen
    }

    private fun subscribeToPlayerEvents() {
        // All listeners are registered with this plugin as owner, so removeListeners(this) in init
        // and onDestroy removes the whole set at once.
        mMessageBus?.addListener(this, PlayerEvent.Type.TRACKS_AVAILABLE, PKEvent.Listener { event ->
            val tracksAvailable = event as PlayerEvent.TracksAvailable
            mQuizController.onTracksAvailable(tracksAvailable)
        })

        mMessageBus?.addListener(this, PlayerEvent.Type.STATE_CHANGED, PKEvent.Listener { event ->
            val stateChanged = event as PlayerEvent.StateChanged
            // The new state is stored before it is forwarded, so mPlayerState always holds the
            // latest state reported by the bus.
            mPlayerState = stateChanged.newState
            mQuizController.onPlayerStateChanged(mPlayerState)
        })

        mMessageBus?.addListener(this, PlayerEvent.Type.CAN_PLAY, PKEvent.Listener {
            mQuizController.onPlaybackChanged(PlayerEvent.Type.CAN_PLAY)
        })

        mMessageBus?.addListener(this, PlayerEvent.Type.PLAY, PKEvent.Listener { mQuizController.onPlaybackChanged(PlayerEvent.Type.PLAY) })

        mMessageBus?.addListener(this, PlayerEvent.Type.PLAYING, PKEvent.Listener { mQuizController.onPlaybackChanged(PlayerEvent.Type.PLAYING) })

        mMessageBus?.addListener(this, PlayerEvent.Type.PAUSE, PKEvent.Listener { mQuizController.onPlaybackChanged(PlayerEvent.Type.PAUSE) })

        mMessageBus?.addListener(this, PlayerEvent.Type.ENDED, PKEvent.Listener { mQuizController.onPlaybackChanged(PlayerEvent.Type.ENDED) })

        mMessageBus?.addListener(this, PlayerEvent.Type.SEEKED, PKEvent.Listener { mQuizController.onPlaybackChanged(PlayerEvent.Type.SEEKED) })

        mMessageBus?.addListener(this, PlayerEvent.Type.ERROR, PKEvent.Listener { event ->
            val error = event as PlayerEvent.Error
            mQuizController.onPlayerError(error)
        })

        /// Ad updates
        mMessageBus?.addListener(this, AdEvent.Type.STARTED, PKEvent.Listener { mQuizController.onAdEvent(AdEvent.Type.STARTED) })

        mMessageBus?.addListener(this, AdEvent.Type.RESUMED, PKEvent.Listener { mQuizController.onAdEvent(AdEvent.Type.RESUMED) })

        mMessageBus?.addListener(this, AdEvent.Type.COMPLETED, PKEvent.Listener { mQuizController.onAdEvent(AdEvent.Type.COMPLETED) })
    }

    // Handling Downloads
    private fun initQuizDownloadReceiver() {
        // Download-complete broadcasts are system-wide, so the id is looked up in DownloadManager;
        // a missing extra yields id 0.
        mQuizDownloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    val downloadId = it.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)

                    // filter multiple identical downloads
                    if (mLastDownloadId == null || mLastDownloadId != downloadId) {
                        val query = DownloadManager.Query()
                        query.setFilterById(downloadId)

                        val manager = mContext?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
                        val cursor = manager?.query(query)
                        if (cursor != null && cursor.moveToFirst()) {
                            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                                val uriString = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                                mLastDownloadId = downloadId

                                context?.let { openDownloadedAttachment(it, Uri.parse(uriString)) }
                            }
                        }
                        // Runs also when the cursor has no rows, so the query cursor is closed on
                        // every path.
                        cursor?.close()
                    }
                }
            }
        }

        mContext?.registerReceiver(mQuizDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    /**
     * A null URI opens nothing; the file is always opened with the PDF MIME type.
     */
    private fun openDownloadedAttachment(context: Context, attachmentUri: Uri?) {
        var uri = attachmentUri

        if (attachmentUri != null) {
            // Get Content Uri.
            if (ContentResolver.SCHEME_FILE == attachmentUri.scheme) {

                val path = attachmentUri.path
                if (path != null) {
                    uri = FileProvider.getUriForFile(
                            context,
                            "com.evvania.insightmediaconnect.kmsapplication",
                            File(path))
                }
            }

            val openAttachmentIntent = Intent(Intent.ACTION_VIEW)
            openAttachmentIntent.setDataAndType(uri, "application/pdf")
            // Lets the viewing app read the content URI without holding storage permissions
            // itself.
            openAttachmentIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            try {
                context.startActivity(openAttachmentIntent)
            } catch (e: Throwable) {
                Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
            }

        }
    }

    // View Handling
    override fun onAttachView(view: View, attachToPlayerView: Boolean) {
        // An Android view can have only one parent, so it is removed from its current parent
        // before it is added; addView would throw otherwise.
        if (attachToPlayerView) {
            // attach plugin view to player
            mPlayer?.view?.let {
                if (view.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                }
                it.addView(view)
            }
        } else {
            // attach plugin to the activity's additional content view
            KMSApplication.get().currentActivity?.let {
                it.getAdditionalContentView()?.let { parent ->
                    if (view.parent != null) {
                        (view.parent as ViewGroup).removeView(view)
                    }
                    parent.visibility = View.VISIBLE
                    // The additional content view is made visible and the quiz view is inserted at
                    // index 0, beneath that container's other children.
                    parent.addView(view, 0)
                }
            }
        }
    }

    /**
     * Removes the view from both possible parents because the caller does not say where it was
     * attached; the additional content view is also hidden.
     */
    override fun onDetachView(view: View) {
        // Remove from player
        mPlayer?.view?.removeView(view)

        // Remove from the additional content view
        KMSApplication.get().currentActivity?.let {
            it.getAdditionalContentView()?.let { parent ->
                parent.visibility = View.GONE
                parent.removeView(view)
            }
        }
    }

    /// RichMedia
    override fun switchToSource(clickedSource: RichMediaSourceData) {
        // Does nothing when no rich media data came with the quiz.
        mSwitchSourceController?.switchToSource(clickedSource)
    }

    // Plugin Status
    override fun isPlaying(): Boolean {
        return mPlayer?.isPlaying ?: false
    }

    override fun isPlaybackEndedState(): Boolean {
        mPlayer?.let {
            // The position > 0 check keeps an unloaded player from counting as ended: position 0
            // with duration 0 gives false, and 60000 with duration 60000 gives true.
            return it.currentPosition > 0 && it.currentPosition >= it.duration
        }

        return false
    }

    // Player controller
    override fun play() {
        mPlayer?.play()
    }

    override fun pause() {
        mPlayer?.pause()
    }

    override fun replay() {
        mPlayer?.replay()
    }

    override fun seekTo(positionValue: Long) {
        mPlayer?.seekTo(positionValue)
    }

    override fun getCurrentPosition(): Long {
        return mPlayer?.currentPosition ?: 0
    }

    override fun getDuration(): Long {
        return mPlayer?.duration ?: 0
    }

    override fun onApplicationPaused() {
        // Reset so that, after resume, the first configuration change reports a fullscreen layout
        // again.
        mLastFullScreen = false
        unregisterReceivers()
    }

    override fun onApplicationResumed() {
        // As in init, without quiz data (no controller) no receivers are registered.
        if (::mQuizController.isInitialized) {
            unregisterReceivers()
            subscribeToOrientationChanges()
            initQuizDownloadReceiver()
        }
    }

    /**
     * Releases the controller, every bus listener added by this plugin, and both receivers.
     */
    override fun onDestroy() {

        if (::mPlayerLayoutListener.isInitialized) {
            mPlayer?.view?.removeOnLayoutChangeListener(mPlayerLayoutListener)
        }

        if (::mQuizController.isInitialized) {
            mQuizController.onDestroy()
        }

        // Drops every listener this plugin added to the bus, and its receivers.
        mMessageBus?.removeListeners(this)
        unregisterReceivers()
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example on a second
     * pause or on destroy after a pause; these exceptions are swallowed so this never fails.
     */
    private fun unregisterReceivers() {
        if (mQuizDownloadReceiver  != null) {
            try {
                mContext?.unregisterReceiver(mQuizDownloadReceiver)
            } catch (e: Exception) {
            }
        }

        if (mOrientationReceiver != null) {
            try {
                mContext?.unregisterReceiver(mOrientationReceiver)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Takes the same path as onLoad; a "needReload" value in this config is parsed before init
     * runs, so it already applies to this update.
     */
    override fun onUpdateConfig(config: Any) {
        init(parseConfig(config))
    }

    override fun onUpdateMedia(mediaConfig: PKMediaConfig) {}

    // Configuration

    private fun parseConfig(config: Any): Pair<KMSQuizData?, RichMediaContentData?> {
        var quizData: KMSQuizData? = null
        var richMediaData: RichMediaContentData? = null
        if (config is JSONObject) {
            if (config.has("QuizData")) {
                try {
                    quizData = config.get("QuizData") as KMSQuizData
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            if (config.has("RichData")) {
                try {
                    richMediaData = config.get("RichData") as RichMediaContentData
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Only an existing controller is told, and that happens before init may replace it
            // with a new one.
            if (config.has("permissions") && ::mQuizController.isInitialized) {
                mQuizController.onPermissionChanged()
            }

            if (config.has("needReload")) {
                mNeedReload = config.get("needReload") as Boolean
            }
        }

        return Pair(quizData, richMediaData)
    }
}
