/*
 * Connects the player to a quiz controller and serves it in both directions. On load or config
 * update the plugin pulls quiz and rich-media data out of a JSONObject and builds or refreshes the
 * controller. It then feeds the controller player and ad events from the message bus, fullscreen
 * changes from configuration broadcasts, and position reads through a player decorator. As
 * IPlayerController it lets the controller drive playback, place its views and switch sources, and
 * it opens a finished PDF download in a viewer. Receivers and bus listeners are registered only
 * once a controller exists, and are dropped on pause, update and destroy.
 */
package com.evvania.insight.kmsapplication.playkit.plugins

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
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData
import com.evvania.insight.kmsapplication.playkit.localplayer.SwitchSourceController
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.IPlayerController
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.IQuizController
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizController
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData
import com.evvania.insightmediaconnect.kmsapplication.R
import java.io.File
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

class QuizPlugin : PKPlugin(), IPlayerController {

    /**
     * Context given in onLoad; null before that, so every registration and download lookup made
     * through it is skipped by the safe calls.
     */
    private var mContext: Context? = null

    private var mPlayer: Player? = null

    private var mMessageBus: MessageBus? = null

    private lateinit var mQuizController: IQuizController

    private var mSwitchSourceController: SwitchSourceController? = null

    private lateinit var mPlayerLayoutListener: View.OnLayoutChangeListener

    private var mOrientationReceiver: BroadcastReceiver? = null

    private var mQuizDownloadReceiver: BroadcastReceiver? = null

    /**
     * Id of the last download that was opened; null until the first successful one.
     */
    private var mLastDownloadId: Long? = null

    private var mEntry: KMSEntry? = null

    /**
     * Last fullscreen state reported to the controller. It is reset to false on pause, so after a
     * resume into fullscreen the next configuration broadcast reports true again.
     */
    private var mLastFullScreen = false

    /**
     * Last state from STATE_CHANGED, starting at IDLE before any event arrives.
     */
    private var mPlayerState: PlayerState = PlayerState.IDLE
    /**
     * Starts true, so the first init always builds a controller. A config carrying "needReload"
     * false makes later inits only refresh view states, and the value persists until another
     * config sets it.
     */
    private var mNeedReload = true

    companion object {

        /**
         * newInstance returns a fresh plugin on each call; warmUp does nothing and the version is
         * empty.
         */
        @JvmStatic
        val factory = object : Factory {
            override fun getName(): String {
                return "QuizPlugin"
            }

            override fun getVersion(): String {
                return ""
            }

            override fun warmUp(context: Context) {

            }

            override fun newInstance(): PKPlugin {
                return QuizPlugin()
            }
        }
    }

    /**
     * Player, context and bus are stored before init because the controller, the receivers and the
     * listeners all use them.
     */
    override fun onLoad(player: Player, config: Any, messageBus: MessageBus, context: Context) {
        mPlayer = player
        mContext = context
        mMessageBus = messageBus


        init(parseConfig(config))
    }

    /**
     * Does nothing at all when the config has no quiz data, so no receivers or listeners exist in
     * that case.
     */
    private fun init(data: Pair<KMSQuizData?, RichMediaContentData?>) {
        val quizData = data.first
        val richData = data.second

        quizData?.let {
            mEntry = quizData.entry

            // The controller must exist before the receivers and listeners are added: their
            // callbacks use the lateinit mQuizController, and reading it earlier throws
            // UninitializedPropertyAccessException.
            initQuizController(quizData, richData)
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
     * Rebuilds on the first call or when mNeedReload is true, destroying the old controller first.
     * Otherwise the existing one only gets updateViewStates with the current fullscreen flag; for
     * example, an update with needReload false keeps the controller and its state.
     */
    private fun initQuizController(quizData: KMSQuizData, richData: RichMediaContentData?) {
        if (!this::mQuizController.isInitialized || mNeedReload) {
            if (this::mQuizController.isInitialized) {
                mQuizController.onDestroy()
            }
            mQuizController = QuizController(
                mContext,
                quizData,
                richData,
                this
            )

            mQuizController.init(mPlayer)

            // Without rich data no new switch-source controller is made; if none was ever made,
            // switchToSource does nothing.
            if (richData != null) {
                mSwitchSourceController =
                    SwitchSourceController(mContext, mEntry, mPlayer)
            }

        } else {
            mQuizController.updateViewStates(isFullScreen())
        }

    }

    /**
     * Configuration broadcasts also fire for changes that leave fullscreen as it was, such as a
     * rotation that stays windowed. The comparison with mLastFullScreen passes only real
     * transitions on to the controller.
     */
    private fun subscribeToOrientationChanges() {
        mOrientationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val fullScreen = isFullScreen()

                if (mLastFullScreen != fullScreen) {
                    mLastFullScreen = fullScreen
                    mQuizController.onHandleLayoutChanges(mLastFullScreen)
                }
            }
        }

        mContext?.registerReceiver(
            mOrientationReceiver,
            IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
        )
    }

    /**
     * Reads FLAG_FULLSCREEN from the current activity's window. The application's own flag is used
     * only when there is no current activity.
     */
    override fun isFullScreen(): Boolean {
        val currentActivity = KMSApplication.get().currentActivity
        return if (currentActivity != null) {
            val window = currentActivity.window
            window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        } else {
            KMSApplication.get().isFullScreen
        }
    }

    /**
     * Every listener is registered with this as owner, so removeListeners(this) in init and
     * onDestroy removes all of them together. The casts assume the bus delivers the event class
     * that matches each type.
     */
    private fun subscribeToPlayerEvents() {
        mMessageBus?.addListener(this,
            PlayerEvent.Type.TRACKS_AVAILABLE,
            PKEvent.Listener {
                val tracksAvailableEvent =
                    it as PlayerEvent.TracksAvailable
                mQuizController.onTracksAvailable(tracksAvailableEvent)
            }
        )
        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.STATE_CHANGED,
            PKEvent.Listener {
                val stateChangedEvent = it as PlayerEvent.StateChanged
                mPlayerState = stateChangedEvent.newState
                mQuizController.onPlayerStateChanged(mPlayerState)
            }
        )
        // CAN_PLAY, PLAY, PLAYING, PAUSE, ENDED and SEEKED all go to one controller method, which
        // receives only the type and no event data.
        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.CAN_PLAY,
            PKEvent.Listener {
                mQuizController.onPlaybackChanged(PlayerEvent.Type.CAN_PLAY)
            }
        )
        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.PLAY,
            PKEvent.Listener {
                mQuizController.onPlaybackChanged(PlayerEvent.Type.PLAY)
            }
        )
        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.PLAYING,
            PKEvent.Listener {
                mQuizController.onPlaybackChanged(PlayerEvent.Type.PLAYING)
            }
        )
        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.PAUSE,
            PKEvent.Listener {
                mQuizController.onPlaybackChanged(PlayerEvent.Type.PAUSE)
            }
        )
        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.ENDED,
            PKEvent.Listener {
                mQuizController.onPlaybackChanged(PlayerEvent.Type.ENDED)
            }
        )
        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.SEEKED,
            PKEvent.Listener {
                mQuizController.onPlaybackChanged(PlayerEvent.Type.SEEKED)
            }
        )

        mMessageBus?.addListener(
            this,
            PlayerEvent.Type.ERROR,
            PKEvent.Listener {
                val errorEvent = it as PlayerEvent.Error
                mQuizController.onPlayerError(errorEvent)
            }
        )

        // Ad events likewise pass only their type: STARTED, RESUMED and COMPLETED.
        mMessageBus?.addListener(
            this,
            AdEvent.Type.STARTED,
            PKEvent.Listener {
                mQuizController.onAdEvent(AdEvent.Type.STARTED)
            }
        )

        mMessageBus?.addListener(
            this,
            AdEvent.Type.RESUMED,
            PKEvent.Listener {
                mQuizController.onAdEvent(AdEvent.Type.RESUMED)
            }
        )

        mMessageBus?.addListener(
            this,
            AdEvent.Type.COMPLETED,
            PKEvent.Listener {
                mQuizController.onAdEvent(AdEvent.Type.COMPLETED)
            }
        )

    }

    /**
     * Reacts to any completed system download, not only ones the quiz started. The id filter below
     * decides which download row is read.
     */
    private fun initQuizDownloadReceiver() {
        mQuizDownloadReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null) {
                    // A broadcast without the extra yields id 0.
                    val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)

                    // A repeated broadcast for the id already opened is ignored. For example, two
                    // completions reported for id 42 open the file once.
                    mLastDownloadId?.let { lastDownloadId ->
                        if (lastDownloadId == downloadId) {
                            return
                        }
                    }

                    val query = DownloadManager.Query()
                    query.setFilterById(downloadId)
                    val manager =
                        mContext?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
                    val cursor = manager?.query(query)
                    // Only a successful row opens the file, and only then is the id recorded, so a
                    // failed download id can still be opened by a later broadcast.
                    if (cursor != null && cursor.moveToFirst()) {
                        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                            val uriString =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            mLastDownloadId = downloadId
                            if (context != null) {
                                openDownloadedAttachment(
                                    context,
                                    Uri.parse(uriString)
                                )
                            }
                        }
                    }
                    // Closed whether or not a row was found. The early return above happens before
                    // any cursor is opened.
                    cursor?.close()
                }
            }
        }

        mContext?.registerReceiver(
            mQuizDownloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    /**
     * A View can have only one parent, so it is removed from its current one first; adding it
     * otherwise throws IllegalStateException. In the activity case it goes to index 0, below the
     * content view's other children, and that view is made visible.
     */
    override fun onAttachView(view: View, attachToPlayerView: Boolean) {
        if (attachToPlayerView) {
            mPlayer?.view?.let { playerView ->
                if (view.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                }
                playerView.addView(view)
            }
        } else {
            val currentActivity = KMSApplication.get().currentActivity
            currentActivity?.additionalContentView?.let { contentView ->
                if (view.parent != null) {
                    (view.parent as ViewGroup).removeView(view)
                }
                contentView.visibility = View.VISIBLE
                contentView.addView(view, 0)
            }
        }
    }

    override fun switchToSource(clickedSource: RichMediaSourceData) {
        mSwitchSourceController?.switchToSource(clickedSource)
    }

    /**
     * False when no player is loaded.
     */
    override fun isPlaying(): Boolean {
        return mPlayer?.run {
            this.isPlaying
        } ?: false
    }

    /**
     * Position 0 always counts as not ended, so a player that has not started, or reports duration
     * 0, is not seen as finished. With position 120000 and duration 120000 the result is true.
     */
    override fun isPlaybackEndedState(): Boolean {
        return mPlayer?.run {
            if (this.getCurrentPosition() > 0) {
                this.getCurrentPosition() >= this.getDuration()
            } else {
                false
            }
        } ?: false
    }

    override fun replay() {
        mPlayer?.replay()
    }

    override fun play() {
        mPlayer?.play()
    }

    override fun pause() {
        mPlayer?.pause()
    }

    override fun seekTo(positionValue: Long) {
        mPlayer?.seekTo(positionValue)
    }

    /**
     * 0 when no player is loaded; getDuration behaves the same way.
     */
    override fun getCurrentPosition(): Long {
        return mPlayer?.run { this.currentPosition } ?: 0
    }

    override fun getDuration(): Long {
        return mPlayer?.run { this.duration } ?: 0
    }

    /**
     * Each position read through the decorated player also reports position, buffered position and
     * duration to the controller. The guard is needed because the decorator can exist while init
     * was skipped for lack of quiz data.
     */
    override fun getPlayerDecorator(): PlayerDecorator {
        return object : PlayerDecorator() {
            override fun getCurrentPosition(): Long {
                val position = super.getCurrentPosition()
                if (this@QuizPlugin::mQuizController.isInitialized) {
                    mQuizController.onPlaybackPositionChanged(position, bufferedPosition, this@QuizPlugin.getDuration())
                }
                return position
            }
        }
    }

    /**
     * A config update goes through the same parse and init as onLoad, so receivers and listeners
     * are re-registered only if the new config has quiz data.
     */
    override fun onUpdateConfig(config: Any) {


        init(parseConfig(config))
    }

    /**
     * Receivers are kept as fields but unregistered, so they get no broadcasts while the
     * application is paused.
     */
    override fun onApplicationPaused() {
        mLastFullScreen = false
        unregisterReceivers()
    }

    override fun onApplicationResumed() {
        // Receivers are dropped on pause and registered afresh here, with new receiver objects
        // each time; as in init, none without quiz data (no controller).
        if (this::mQuizController.isInitialized) {
            unregisterReceivers()
            subscribeToOrientationChanges()
            initQuizDownloadReceiver()
        }
    }

    /**
     * The layout listener check only unregisters the listener if it was assigned.
     */
    override fun onDestroy() {
        if (this::mPlayerLayoutListener.isInitialized) {
            mPlayer?.view?.removeOnLayoutChangeListener(mPlayerLayoutListener)
        }

        if (this::mQuizController.isInitialized) {
            mQuizController.onDestroy()
        }

        // Removes every listener this plugin added on the message bus in subscribeToPlayerEvents,
        // and its receivers.
        mMessageBus?.removeListeners(this)
        unregisterReceivers()
    }

    /**
     * Each receiver is unregistered in its own try, so a failure on one still lets the other be
     * removed. The method can be called repeatedly.
     */
    private fun unregisterReceivers() {
        mQuizDownloadReceiver?.let {
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example after a pause without a matching resume, or on destroy after a pause.
            try {
                mContext?.unregisterReceiver(mQuizDownloadReceiver)
            } catch (e: Exception) {
                // Ignored: the receiver may not be registered
            }
        }

        mOrientationReceiver?.let {
            try {
                mContext?.unregisterReceiver(mOrientationReceiver)
            } catch (e: Exception) {
                // Ignored: the receiver may not be registered
            }
        }
    }

    override fun onDetachView(view: View) {
        mPlayer?.view?.removeView(view)

        KMSApplication.get().currentActivity?.additionalContentView?.let { contentView ->
            contentView.visibility = View.GONE
            contentView.removeView(view)
        }
    }

    /**
     * A file URI is turned into a content URI through FileProvider, because handing a file URI to
     * another app in an intent throws FileUriExposedException on API 24 and later. A content URI
     * or a file URI without a path is passed on unchanged.
     */
    private fun openDownloadedAttachment(context: Context, attachmentUri: Uri?) {
        if (attachmentUri != null) {
            var contentUri = attachmentUri
            if (ContentResolver.SCHEME_FILE == attachmentUri.scheme) {
                val file = attachmentUri.path?.let {
                    File(it)
                }
                if (file != null) {
                    contentUri = FileProvider.getUriForFile(
                        context,
                        "com.evvania.insight.kmsapplication",
                        file
                    )
                }
            }

            val openAttachmentIntent = Intent(Intent.ACTION_VIEW)
            // The MIME type is always PDF, whatever the downloaded file is.
            openAttachmentIntent.setDataAndType(contentUri, "application/pdf")
            // Assignment replaces any other flags. It grants the viewer read access to the content
            // URI.
            openAttachmentIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            // With no app able to view PDFs, startActivity throws ActivityNotFoundException; the
            // user then sees a short error toast instead of a crash.
            try {
                context.startActivity(openAttachmentIntent)
            } catch (e: Throwable) {
                Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Media changes are ignored; quiz state changes only through config updates.
     */
    override fun onUpdateMedia(mediaConfig: PKMediaConfig) {

    }

    /**
     * A missing key leaves its value null. Any config that is not a JSONObject yields a pair of
     * nulls, which makes init do nothing.
     */
    private fun parseConfig(config: Any?): Pair<KMSQuizData?, RichMediaContentData?> {
        var quizData: KMSQuizData? = null
        var richData: RichMediaContentData? = null

        config?.let {
            if (it is JSONObject) {
                if (it.has("QuizData")) {
                    try {
                        quizData = it["QuizData"] as KMSQuizData
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                if (it.has("RichData")) {
                    try {
                        richData = it["RichData"] as RichMediaContentData
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

                // This runs during parsing, before init may rebuild the controller, so it is the
                // existing controller that is told about the permission change.
                if (it.has("permissions") && this@QuizPlugin::mQuizController.isInitialized) {
                    mQuizController.onPermissionChanged()
                }

                if (it.has("needReload")) {
                    mNeedReload = it["needReload"] as Boolean
                }
            }
        }

        return Pair(quizData, richData)
    }

}
