/*
 * Hosts playback for one media entry at a time: depending on the entry, it shows a PlayKit player
 * wrapped by PresenterController, a YouTube player, a still image with fullscreen icons, or one of
 * several message layouts (unsupported, converting, Wi-Fi only, quiz load failed). A load starts
 * in initView, goes through an asynchronous portrait check and an optional rich-media fetch, and
 * then reaches initEntireView. That method picks the layout and calls initPlayer or
 * initYouTubePlayer, and a remote entry finally reaches onMediaLoaded. All of these steps share
 * mCurrentEntry and the flags derived from it. mPlayer is rebuilt by initPlayer and stop, so
 * callers should not keep an old reference. Connectivity changes, the settings result and
 * expanding the mini player all go through handleWifiOnlyState, which can run initView again at
 * the current position.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.kaltura.client.types.Quiz;
import com.kaltura.netkit.connect.response.ResultElement;
import com.kaltura.playkit.PKMediaConfig;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.PKPluginConfigs;
import com.kaltura.playkit.PlayKitManager;
import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.player.vr.VRInteractionMode;
import com.kaltura.playkit.player.vr.VRPKMediaEntry;
import com.kaltura.playkit.plugins.googlecast.BasicCastBuilder;
import com.kaltura.playkit.plugins.googlecast.OVPCastBuilder;
import com.kaltura.playkit.plugins.ima.IMAPlugin;
import com.kaltura.playkit.plugins.kava.KavaAnalyticsPlugin;
import com.kaltura.playkit.plugins.ott.PhoenixAnalyticsPlugin;
import com.kaltura.playkit.plugins.playback.KalturaPlaybackRequestAdapter;
import com.kaltura.playkitvr.VRUtil;
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.DownloadListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.LoadingActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.SettingsActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.HotspotContentData;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaDatasource;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.plugins.EntryHistoryPlugin;
import com.evvania.insightmediaconnect.kmsapplication.playkit.plugins.HotspotPlugin;
import com.evvania.insightmediaconnect.kmsapplication.playkit.plugins.QuizPlugin;
import com.evvania.insightmediaconnect.kmsapplication.playkit.presenter.PresenterController;
import com.evvania.insightmediaconnect.kmsapplication.playkit.presenter.PresenterView;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizDataListener;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizDataLoader;
import com.evvania.insightmediaconnect.kmsapplication.utils.HistoryApiHelper;
import com.evvania.insightmediaconnect.kmsapplication.utils.PlayKitUtils;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;
import com.pierfrancescosoffritti.androidyoutubeplayer.utils.YouTubePlayerTracker;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements the presenter-controller listener, so control-bar buttons, drag events and the
 * can-play signal come back here and are passed on to mPlayerListener.
 */
public class KMSMediaView extends FrameLayout implements PresenterController.OnPresenterControllerEventListener {

    private static final String TAG = "KMSMediaView";
    /**
     * Process-wide view returned by get; it keeps the context it was first created with.
     */
    private static KMSMediaView _instance;

    /**
     * Used for inflation, broadcasts and KMS lookups. checkIsEntryLive casts it to KMSActivity, so
     * live entries need an activity context.
     */
    private Context mContext;
    private PresenterView mPresenterView;
    private YouTubePlayerView mYoutubeView;
    private ProgressBar mDownloadProgressBar;
    private View mUnsupportedMediaLayout;
    /**
     * Looked up again in each initEntireView after inflation. setPlayerImageIcon and the live
     * check set its icon, and fullscreen clears it.
     */
    public ImageView mPlayerMediaTypeImage;
    private View mPlayOnWIfiLayout;
    private TextView mUnsupportedMediaText;
    private ImageView mEntryThumbnail;
    private String mThumbnailUrl;

    // Player
    private KMSApplication mApp;
    /**
     * The entry that every asynchronous result is compared against; rich-media and live-check
     * replies for any other entry are dropped.
     */
    private KMSEntry mCurrentEntry;
    /**
     * When true, the YouTube fullscreen button is hidden in showControls.
     */
    private boolean mIsForcePortrait;
    private boolean mIsFullscreen = false;
    private boolean mIsLocalMedia;
    private boolean mIsImageEntry;
    private boolean mIsQuizEntry;
    private boolean mPlayerInitialized = false;
    /**
     * Assigned in createPlayer during construction and replaced by initPlayer and stop, so it is
     * non-null after the constructor.
     */
    private Player mPlayer = null;
    private PlayerListener mPlayerListener;
    private PresenterController mPresenterController;
    /**
     * Set to true at the end of initEntireView and never reset in this class. The network receiver
     * rebuilds the view only while this is false.
     */
    private boolean isViewInitiated = false;
    /**
     * Last connectivity state the receiver saw, so only an actual change triggers a rebuild.
     */
    private boolean mIsDisconnected = false;
    private BroadcastReceiver mNetworkStateReceiver;
    /**
     * Set when handleWifiOnlyState runs while the player is minimized. expanded() then runs it
     * again.
     */
    private boolean mNeedReloadMedia;
    /**
     * While true, handleWifiOnlyState only pauses the player and defers any reload.
     */
    private boolean mIsMiniPlayerState;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that was
     * never registered, for example when onPause comes before any onResume.
     */
    private boolean mIsNetworkReceiverRegistered;

    // HISTORY API
    private HistoryApiHelper mHistoryApiHelper;
    private EntryHistoryPlugin mHistoryPlugin;
    /**
     * Passed to the history helper and plugin config; reloads from handleWifiOnlyState reset it to
     * null.
     */
    private String mCategoryId;
    /**
     * Start position in seconds. It is used for PKMediaConfig start position and YouTube cueVideo,
     * and is set from history or from the current position.
     */
    private int mResumeFromHistory;
    private KMSConfig mConfig;
    private KMSUserAccess mUserAccess;


    // QUIZ
    private KMSQuizData mQuizData;
    private QuizDataLoader mQuizDataLoader;
    /**
     * Non-null once a quiz load has succeeded; initEntireView uses this to skip loading again on
     * its second pass.
     */
    private Quiz mQuiz;

    // YOUTUBE
    private boolean mIsYouTubeEntry;
    /**
     * Created in the YouTube onReady callback. Until then, YouTube position, duration and playing
     * state read as 0 or false.
     */
    private YouTubePlayerTracker mTracker;
    private View mPreparingPlayerProgress;
    /**
     * Set when YouTube initialization succeeds. Most playback methods route to it only when the
     * entry is YouTube and this is non-null.
     */
    private YouTubePlayer mYoutubePlayer;

    //UI Controlls
    private ConstraintLayout mPlayerWrapper;
    private View mImageControlls;
    private View mImageFullscreenIcon;
    private View mImageBackIcon;

    //Timer
    private Timer mLiveCheckTimer;
    /**
     * Result of the last live poll, used to restore the live or off-air icon when leaving
     * fullscreen.
     */
    private Boolean mIsLive = false;
    /**
     * False from the start of initView until initEntireView finishes, so only the first rich-media
     * reply for an entry builds the view.
     */
    private boolean isMediaViewLoaded = false;
    private RichMediaContentData mRichMediaContentData;
    private HotspotContentData mHotspotContentData;

    /**
     * Interface for listening for player events.
     */
    public interface PlayerListener {
        /**
         * Fired from onPlayerCanPlay once the presenter reports that PlayKit media can play.
         */
        void onMediaLoaded();

        /**
         * Notified of fullscreen changes coming from the image icons and the control bar.
         */
        void toggleFullscreen(boolean isFullscreen);

        /**
         * Fired on PlayKit ENDED events and YouTube ENDED state.
         */
        void onMediaEnded();

        void onDragStarted();
        void onDragEnded();
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static KMSMediaView get(Context context) {
        if (_instance == null) {
            _instance = new KMSMediaView(context);
        }
        return _instance;
    }

    /**
     * All three constructors share construct, so the layout and a player exist as soon as the view
     * does.
     */
    public KMSMediaView(Context context) {
        super(context);
        construct(context);
    }

    public KMSMediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public KMSMediaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    /**
     * The receiver is only created here; onResume registers it. The player is created before
     * inflation because initEntireView and initPlayer rely on mPlayer being non-null.
     */
    private void construct(Context context) {

        mContext = context;

        mNetworkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra counts as connected.
                boolean isDisconnected = intent.getBooleanExtra(
                        ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                // Rebuilds only before any view has finished initializing and only when the state
                // flips, so repeated broadcasts with the same state do nothing.
                if (!isViewInitiated && isDisconnected != mIsDisconnected) {

                    mIsDisconnected = isDisconnected;
                    // Rebuilds with the stored entry and settings, not forcing portrait and with
                    // no listener.
                    initView(mCurrentEntry, mCategoryId, mIsLocalMedia, false, mQuizData, mResumeFromHistory, null);

                }
            }
        };
        createPlayer(context);
        createView();
    }

    /**
     * Builds a PlayKit player with every plugin this view uses. Configs start with zero IDs and
     * empty strings, and onMediaLoaded (or activityResumed for quiz) pushes real values per entry
     * through updatePluginConfig.
     */
    private void createPlayer(Context context) {

        PlayKitManager.registerPlugins(context, IMAPlugin.factory);
        PlayKitManager.registerPlugins(context, PhoenixAnalyticsPlugin.factory);
        PlayKitManager.registerPlugins(context, KavaAnalyticsPlugin.factory);

        PlayKitManager.registerPlugins(context, HotspotPlugin.factory);
        PlayKitManager.registerPlugins(context, QuizPlugin.getFactory());


        PKPluginConfigs pluginConfigs = new PKPluginConfigs();

        // Kava starts with partner and UI conf 0 and empty strings. onMediaLoaded replaces them
        // with the KMS config values and the entry KS.
        PlayKitUtils.registerKalturaKavaPlugin(mContext, pluginConfigs, 0, 0, "", "", "");
        PlayKitUtils.registerHotspotsPlugin(pluginConfigs);
        PlayKitUtils.registerQuizPlugin(pluginConfigs);
        // History, like Kava, starts empty; onMediaLoaded supplies the user and entry.
        PlayKitUtils.registerHistoryPluginConfigs(mContext, pluginConfigs, "", "", "", "", "");

        mPlayer = PlayKitManager.loadPlayer(mContext, pluginConfigs);
        // Routes the player's playback requests through Kaltura's adapter, using the KMS original
        // URL.
        KalturaPlaybackRequestAdapter.install(mPlayer, KMS.getInstance(mContext).getKmsOriginalUrl());
        // HLS is chosen first when an entry offers several formats.
        mPlayer.getSettings().setPreferredMediaFormat(PKMediaFormat.hls);

        // One listener covers both event types named at the end of the call.
        mPlayer.addEventListener(event -> {

            if (event.eventType() == PlayerEvent.Type.PLAY) {

                // Quiz entries show the thumbnail over a hidden wrapper outside fullscreen, so the
                // first PLAY swaps them to reveal the video.
                if (mIsQuizEntry) {
                    mPlayerWrapper.setVisibility(VISIBLE);
                    mEntryThumbnail.setVisibility(INVISIBLE);
                }
            }

            if (event.eventType() == PlayerEvent.Type.ENDED) {

                if (mPlayerListener != null) {
                    mPlayerListener.onMediaEnded();
                }
            }

        }, PlayerEvent.Type.ENDED, PlayerEvent.Type.PLAY);
    }

    /**
     * Starts loading an entry. It stores the arguments, clears the view, and then waits for the
     * asynchronous portrait check before choosing a path. Every path ends in initEntireView,
     * either directly or after rich media content is fetched.
     */
    public void initView(KMSEntry entry, String categoryId, boolean isLocalMedia, boolean isForcePortrait, KMSQuizData quizData, int resumeFromHistory, PlayerListener playerListener) {

        // Reset so a rich-media reply for this entry may build the view, even if a previous entry
        // had finished.
        isMediaViewLoaded = false;
        mCurrentEntry = entry;
        mIsForcePortrait = isForcePortrait;
        mQuizData = quizData;
        mIsQuizEntry = mCurrentEntry.isQuizEntry();
        mIsLocalMedia = isLocalMedia;
        mCategoryId = categoryId;
        mResumeFromHistory = resumeFromHistory;
        // User access is read once per load and is used by the history branches later.
        mUserAccess = KMS.getInstance(mContext).getUserAccess();

        // Media type 2 sets mIsImageEntry, which toggleFullscreen uses to swap the image back and
        // fullscreen icons. Type 1000 sets mIsYouTubeEntry, which routes every playback method to
        // the YouTube player.
        mIsImageEntry = mCurrentEntry.getMediaType() == 2;
        mIsYouTubeEntry = mCurrentEntry.getType() == 1000;

        // Drops the previous layout; initEntireView inflates a fresh one through createView.
        removeAllViews();

        // For quiz entries, the current activity's extra content area is also emptied, so content
        // from the previous entry does not remain.
        if(isQuizEntry()) {
            KMSActivity activity = KMSApplication.get().getCurrentActivity();
            if (activity != null) {
                ViewGroup additionalContentView = activity.getAdditionalContentView();
                if (additionalContentView != null) {
                    additionalContentView.removeAllViews();
                }
            }
        }

        // The portrait result is stored on the entry. toggleFullscreen reads it to decide whether
        // to force landscape.
        PlayKitUtils.isPortrait(entry, mContext, isPortrait -> {
            mCurrentEntry.setIsPortrait(isPortrait);

            // Non-YouTube media types 1, 5 and 201 fetch rich media first, except type 201 without
            // DVR. For example, media type 201 with getDvrStatus false goes straight to
            // initEntireView with null rich-media and hotspot data.
            if((mCurrentEntry.getMediaType() == 1 || mCurrentEntry.getMediaType() == 5 || mCurrentEntry.getMediaType() == 201) && !mIsYouTubeEntry)  {
                if(mCurrentEntry.getMediaType() == 201) {
                    if(mCurrentEntry.getDvrStatus()) {
                        getRichMediaContent(entry, isForcePortrait, quizData, playerListener);
                    } else {
                        initEntireView(entry, isForcePortrait, quizData, playerListener, null, null);
                    }
                }  else {
                    getRichMediaContent(entry, isForcePortrait, quizData, playerListener);
                }
            } else {
                initEntireView(entry, isForcePortrait, quizData, playerListener, null, null);
            }
        });
    }

    /**
     * Local media needs the online copy of the entry for rich-media lookup. If there is no current
     * activity, no connection, or the fetch fails, the view is built from the stored entry without
     * rich media.
     */
    void getRichMediaContent(KMSEntry entry, boolean isForcePortrait, KMSQuizData quizData, PlayerListener playerListener) {
        if (mIsLocalMedia) {
            KMSActivity activity = KMSApplication.get().getCurrentActivity();
            if (activity != null && activity.hasConnection()) {
                KMS.getInstance(mContext).getEntriesController().getEntry(entry.getId(), new KMSFilter(), new KMSEntriesController.OnGetEntryListener() {
                    @Override
                    public void onGetEntryCompleted(KMSEntry entry) {
                        // The fetched entry replaces the stored one only as the source of the KS
                        // and for initEntireView; mCurrentEntry stays the same object.
                        getRichMediaContentAndInitView(entry, isForcePortrait, quizData, playerListener);
                    }

                    @Override
                    public void onGetEntryFailed(boolean removed) {
                        // This uses the method's own entry argument, not the failed fetch result.
                        initEntireView(entry, isForcePortrait, quizData, playerListener, null, null);
                    }
                });
            } else {
                initEntireView(entry, isForcePortrait, quizData, playerListener, null, null);
            }
        } else {
            getRichMediaContentAndInitView(entry, isForcePortrait, quizData, playerListener);
        }
    }

    /**
     * The datasource is keyed by mCurrentEntry's ID, its type-201 flag and thumbnail, but takes
     * its KS from the passed entry, which may be the freshly fetched copy.
     */
    void getRichMediaContentAndInitView(KMSEntry entry, boolean isForcePortrait, KMSQuizData quizData, PlayerListener playerListener) {
        RichMediaDatasource richMediaDatasource = new RichMediaDatasource(mContext, mCurrentEntry.getId(), mCurrentEntry.getMediaType() == 201, mCurrentEntry.getThumbnailUrl(), entry.getEntryPlayerKs());
        richMediaDatasource.getRichMediaContent((richMediaContentData, entryId, hotspotContentData) -> {
            // Replies for an entry that has since been replaced are ignored, and so is a reply
            // that arrives after the view was already built.
            if (mCurrentEntry.getId().equals(entryId)) {
                if (!isMediaViewLoaded) {
                    initEntireView(entry, isForcePortrait, quizData, playerListener, richMediaContentData, hotspotContentData);
                }
            }
            // The callback is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    /**
     * Builds the whole view for an entry. For a quiz entry without loaded quiz data, it first
     * loads the quiz and runs initView again. Otherwise it sets up the presenter, picks one layout
     * by entry type, status and media type, starts the live poll for type 7, and sets the icon and
     * orientation.
     */
    void initEntireView(KMSEntry entry, boolean isForcePortrait, KMSQuizData quizData, PlayerListener playerListener, RichMediaContentData richMediaContentData, HotspotContentData hotspotContentData) {
        mRichMediaContentData = richMediaContentData;
        // Inflates a fresh layout and refreshes every view field; calling it resets all
        // visibilities to hidden.
        createView();

        // Without quiz data, mQuiz is cleared so that a quiz entry loads its quiz below.
        if (quizData == null) {
            mQuiz = null;
            mQuizData = null;
        }

        mHotspotContentData = hotspotContentData;

        // Taken from the application context so that wifi-only settings and the current activity
        // can be read.
        mApp = (KMSApplication) mContext.getApplicationContext();
        mPlayerListener = playerListener;

        // First pass for a quiz entry: show progress and load quiz data. On success, initView runs
        // again with mQuiz set, so this block is skipped on the second pass. That second call
        // passes false for local media and null for the listener.
        if (entry != null && entry.isQuizEntry() && mQuiz == null) {
            mPreparingPlayerProgress.setVisibility(VISIBLE);

            // No quiz load is attempted from the download list or without internet (with no current
            // activity to ask, the load is tried). The method then falls through and builds the
            // player without quiz data.
            if(!(mApp.getCurrentActivity() instanceof DownloadListActivity) && (mApp.getCurrentActivity() == null || mApp.getCurrentActivity().hasInternetConnection())) {
                mQuizDataLoader = new QuizDataLoader(mContext, entry);
                mQuizDataLoader.execute(new QuizDataListener() {
                    @Override
                    public void onQuizDataLoaded(KMSQuizData quizData) {
                        mQuizData = quizData;
                        mQuiz = quizData.getQuiz();
                        if (quizData.getViewHistoryUserEntry() != null) {
                            // A history record overrides the resume position with its last time
                            // reached.
                            mResumeFromHistory = quizData.getViewHistoryUserEntry().getLastTimeReached();
                        }
                        initView(mCurrentEntry, mCategoryId, false, false, mQuizData, mResumeFromHistory, null);
                    }
                    @Override
                    public void onQuizDataFailed() {

                        // On failure, only the message layout stays visible, with the quiz-load
                        // error text.
                        mPreparingPlayerProgress.setVisibility(GONE);
                        mPlayerWrapper.setVisibility(INVISIBLE);
                        mEntryThumbnail.setVisibility(INVISIBLE);
                        mPlayOnWIfiLayout.setVisibility(INVISIBLE);
                        mImageControlls.setVisibility(INVISIBLE);

                        mUnsupportedMediaLayout.setVisibility(VISIBLE);
                        mUnsupportedMediaText.setText(mContext.getString(R.string.failed_to_load_quiz_data));
                    }
                });
                // The rest of the build waits for the second pass through initView.
                return;
            }
        }
        mPreparingPlayerProgress.setVisibility(GONE);
        // Rich-media content goes to the presenter only when there is no quiz data; quiz data is
        // passed separately as an argument.
        mPresenterController = new PresenterController(mPresenterView, mCurrentEntry, mQuizData == null ? mRichMediaContentData : null, isForcePortrait, null, mContext, quizData, this);
        // Hidden until media is prepared; initPlayer (local) or onMediaLoaded (remote) shows it.
        mPresenterView.setVisibility(INVISIBLE);
        showControls(mIsFullscreen);

        mPlayerMediaTypeImage = findViewById(R.id.player_media_type_icon);

        mConfig = KMS.getInstance(mContext).getConfig();

        // Branches are checked in order: type 6, status -1, status 1, a quiz YouTube entry,
        // allowed media types, and finally the image path. For example, status 1 with media type 1
        // shows the converting text and builds no player.
        if (6 == entry.getType()){

            // Shows the unsupported layout with whatever text it was inflated with.
            mPlayerWrapper.setVisibility(INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);
            mImageControlls.setVisibility(INVISIBLE);

            mPlayOnWIfiLayout.setVisibility(INVISIBLE);
            mUnsupportedMediaLayout.setVisibility(VISIBLE);
        } else if (entry.getStatus() == -1) {

            mPlayerWrapper.setVisibility(INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);
            mImageControlls.setVisibility(INVISIBLE);

            mUnsupportedMediaLayout.setVisibility(VISIBLE);
            mUnsupportedMediaText.setText(mContext.getString(R.string.media_convert_error_message));
        } else if (entry.getStatus() == 1) {

            mPlayerWrapper.setVisibility(INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);

            mImageControlls.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);

            mUnsupportedMediaLayout.setVisibility(VISIBLE);
            mUnsupportedMediaText.setText(mContext.getString(R.string.media_converting_message));
        } else if (mIsQuizEntry && mIsYouTubeEntry) {
            mPlayerWrapper.setVisibility(INVISIBLE);
            mEntryThumbnail.setVisibility(INVISIBLE);

            mImageControlls.setVisibility(INVISIBLE);
            mPlayOnWIfiLayout.setVisibility(INVISIBLE);

            mUnsupportedMediaLayout.setVisibility(VISIBLE);
            mUnsupportedMediaText.setText(mContext.getString(R.string.unsupported_entry_text));
        } else if (isMediaTypeAllowed(entry.getMediaType())){
             // Wi-Fi-only playback with no Wi-Fi shows the notice instead of a player, unless the
             // file is local.
             if(mApp.isPlayOnWifiOnly() && !Utils.isWifiConnected(mContext) && !mIsLocalMedia) {


                mPlayerWrapper.setVisibility(INVISIBLE);
                mEntryThumbnail.setVisibility(INVISIBLE);
                mPlayOnWIfiLayout.setVisibility(VISIBLE);
                mImageControlls.setVisibility(INVISIBLE);

                mUnsupportedMediaLayout.setVisibility(INVISIBLE);
            } else {

                mPlayerWrapper.setVisibility(VISIBLE);
                mEntryThumbnail.setVisibility(INVISIBLE);

                mImageControlls.setVisibility(INVISIBLE);
                mPlayOnWIfiLayout.setVisibility(INVISIBLE);

                mUnsupportedMediaLayout.setVisibility(INVISIBLE);

                // This is the same view as mPresenterView; it is toggled against the YouTube view.
                View playerRoot = findViewById(R.id.player_root);

                if (!mIsYouTubeEntry) {

                    initPlayer();

                    playerRoot.setVisibility(VISIBLE);
                    mYoutubeView.setVisibility(GONE);

                    // Quiz entries show the thumbnail outside fullscreen; the PLAY listener in
                    // createPlayer swaps it for the video.
                    if (mIsQuizEntry) {

                        if (mIsFullscreen) {
                            mPlayerWrapper.setVisibility(VISIBLE);
                            mEntryThumbnail.setVisibility(INVISIBLE);
                        } else {
                            mPlayerWrapper.setVisibility(INVISIBLE);
                            mEntryThumbnail.setVisibility(VISIBLE);
                        }
                        // Requests a 400 by 224 thumbnail through KMS.getThumbnailUrl, with 1 as
                        // the last argument.
                        mThumbnailUrl = KMS.getThumbnailUrl(entry.getThumbnailUrl(), 400, 224, 1);
                        Picasso.with(mContext).load(mThumbnailUrl)
                                .into(mEntryThumbnail);
                    }

                } else {

                    playerRoot.setVisibility(GONE);
                    mYoutubeView.setVisibility(VISIBLE);

                    initYouTubePlayer();
                }
            }
        } else {
            // Media types outside the allowed list (media type 2 among them) reach this branch.
            // The user's history record is fetched only for online entries when history is enabled
            // and the user is logged in; here the helper gets duration 0 and no position listener.
            if (!mIsLocalMedia && mConfig != null && mConfig.isHistoryEnabled() && mUserAccess != null && mUserAccess.isUserLoggedIn()) {
                mHistoryApiHelper = new HistoryApiHelper(mUserAccess.getUserId(), mCurrentEntry.getEntryPlayerKs(), mCurrentEntry.getId(), mCategoryId, mConfig.getServiceUrl(), 0L, mContext, null);
                mHistoryApiHelper.getUserEntryFromBE();
            }

            // Online thumbnails load through Picasso. Local ones are read from
            // <filesDir>/<id>.jpeg, and if decodeFile cannot read the file it returns null, which
            // leaves the image empty.
            if (!mIsLocalMedia) {
                mThumbnailUrl = KMS.getThumbnailUrl(entry.getThumbnailUrl(), 400, 224, 1);
                Picasso.with(mContext).load(mThumbnailUrl)
                        .into(mEntryThumbnail);
            } else {
                mEntryThumbnail.setVisibility(VISIBLE);
                mPlayerWrapper.setVisibility(INVISIBLE);

                Bitmap myBitmap = BitmapFactory.decodeFile(mContext.getFilesDir() + "/" + entry.getId() + ".jpeg");
                mEntryThumbnail.setImageBitmap(myBitmap);
            }

            // These visibilities apply on both paths: thumbnail and image controls are shown, the
            // player is hidden.
            mPlayerWrapper.setVisibility(INVISIBLE);
            mEntryThumbnail.setVisibility(VISIBLE);
            mImageControlls.setVisibility(VISIBLE);
            mImageBackIcon = findViewById(R.id.icon_back_image);
            mImageFullscreenIcon = findViewById(R.id.icon_image_screen_size);
            mDownloadProgressBar.setVisibility(GONE);

            mPlayOnWIfiLayout.setVisibility(GONE);
            mUnsupportedMediaLayout.setVisibility(GONE);

            mPlayOnWIfiLayout.setVisibility(GONE);
            mUnsupportedMediaLayout.setVisibility(GONE);
            // The fullscreen icon stays hidden unless a listener exists to be told about the
            // change.
            mImageFullscreenIcon.setVisibility(GONE);



            // Both icons update this view's fullscreen state first and then notify the listener.
            if(mPlayerListener != null) {


                mImageFullscreenIcon.bringToFront();
                mImageFullscreenIcon.setVisibility(VISIBLE);
                mImageFullscreenIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFullscreen(true, false);
                        mPlayerListener.toggleFullscreen(true);
                    }
                });
                mImageBackIcon.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFullscreen(false, false);
                        mPlayerListener.toggleFullscreen(false);
                    }
                });
            }


            mPlayOnWIfiLayout.setVisibility(GONE);
            mUnsupportedMediaLayout.setVisibility(GONE);

        }

        mDownloadProgressBar = findViewById(R.id.downloadProgress);

        // From here on the network receiver no longer rebuilds the view.
        isViewInitiated = true;

        // Type 7 entries poll live status right away and then every 5000 ms on the Timer's
        // background thread. mIsLive starts false, so the off-air icon applies until a reply says
        // otherwise.
        if (entry.getType() == 7) {
            mIsLive = false;

            mLiveCheckTimer = new Timer();
            mLiveCheckTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkIsEntryLive(mCurrentEntry);
                }
            }, 0, 5000);
        }
        // Runs after the live timer starts, so a type 7 entry may keep no icon here until the
        // first poll reply sets one.
        setPlayerImageIcon(entry);

        // Blocks any later rich-media reply for this entry from building the view a second time.
        isMediaViewLoaded = true;

        // Reapplies the activity's orientation for the current fullscreen state.
        KMSActivity activity = KMSApplication.get().getCurrentActivity();
        if (activity != null) {
            activity.setPlayerOrientation(mIsFullscreen, false);
        }
    }

    /**
     * Inflates the layout into this view (attachToRoot true) and caches every child view that the
     * rest of the class uses. It is called from construct and from each initEntireView, after
     * initView has removed the old children. It hides every layer and stops any live poll, so each
     * build starts from a blank state.
     */
    private void createView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.kms_media_view_layout, this, true);

        TextView textView = this.findViewById((R.id.play_on_wifi_only_text));
        textView.setText(mContext.getString(R.string.media_can_be_played_using_a_wifi_connection_only));

        TextView changeSettings = this.findViewById((R.id.change_settings));
        changeSettings.setText(mContext.getString(R.string.change_settings));

        // Opens settings with request code 1002, whose result comes back in onActivityResult. If
        // settings is already the current activity, the player is collapsed instead.
        changeSettings.setOnClickListener(v -> {
            KMSActivity activity = KMSApplication.get().getCurrentActivity();

            // Marks the player as minimized so that handleWifiOnlyState defers a reload until
            // onActivityResult or expanded runs.
            mIsMiniPlayerState = true;

            if(activity != null) {
                if(activity instanceof SettingsActivity) {
                    activity.collapsePlayer();
                } else {
                    Intent settingsIntent = new Intent(activity, SettingsActivity.class);
                    activity.startActivityForResult(settingsIntent, 1002);
                }
            }
        });

        mPreparingPlayerProgress = this.findViewById(R.id.preparing_video_progress);
        mPlayerWrapper = this.findViewById(R.id.player_wrapper);
        mImageControlls = this.findViewById(R.id.image_controls);
        mPresenterView = this.findViewById(R.id.player_root);
        mDownloadProgressBar = this.findViewById(R.id.downloadProgress);
        mPlayOnWIfiLayout = this.findViewById(R.id.play_on_wifi_only);
        mUnsupportedMediaText = this.findViewById(R.id.unsupported_media_text);
        mUnsupportedMediaLayout = this.findViewById(R.id.unsupported_media_layout);
        mYoutubeView = this.findViewById(R.id.youtube_player_view);
        mEntryThumbnail = this.findViewById(R.id.entry_thumbnail);
        mPlayerWrapper.setVisibility(INVISIBLE);
        mEntryThumbnail.setVisibility(INVISIBLE);
        mImageControlls.setVisibility(INVISIBLE);
        mPlayOnWIfiLayout.setVisibility(INVISIBLE);
        mUnsupportedMediaLayout.setVisibility(INVISIBLE);

        if(mPlayerMediaTypeImage != null) {
            mPlayerMediaTypeImage.setImageDrawable(null);
        }

        // Cancelling here keeps a previous entry's poll from running after the layout is rebuilt.
        stopLiveCheckTimer();
    }

    /**
     * Runs on the Timer thread, so icon changes are posted to the UI thread through the activity
     * that mContext is cast to.
     */
    private void checkIsEntryLive(KMSEntry entry) {
        if(KMS.getInstance(mContext) != null && KMS.getInstance(mContext).getEntriesController() != null) {
            KMS.getInstance(mContext).getEntriesController().checkIsEntryLive(entry, new KMSEntriesController.OnCheckIsLiveListener() {
                @Override
                public void onCheckIsLiveComplete(Boolean isLive) {
                    // A late reply for an entry no longer playing is dropped.
                    if (entry != mCurrentEntry) {
                        return;
                    }
                    mIsLive = isLive;
                    final KMSActivity activity = (KMSActivity)mContext;

                    if (isLive) {
                        // Polling stops at the first live reply. Off-air replies keep the timer
                        // running, so a later broadcast start is noticed within 5 seconds.
                        stopLiveCheckTimer();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Fullscreen clears this icon, and toggleFullscreen restores it
                                // from mIsLive on exit.
                                if (!mIsFullscreen && mPlayerMediaTypeImage != null)
                                    mPlayerMediaTypeImage.setImageResource(R.drawable.live_with_text_icon);
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!mIsFullscreen && mPlayerMediaTypeImage != null) {
                                    mPlayerMediaTypeImage.setImageResource(R.drawable.off_air_icon);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Safe to call repeatedly; the field is cleared so the timer is cancelled only once.
     */
    private void stopLiveCheckTimer() {
        if(mLiveCheckTimer != null) {
            mLiveCheckTimer.cancel();
            mLiveCheckTimer = null;
        }
    }

    /**
     * Checks are tried in order: quiz, media type 5, media type 2, then type 1000. For example, a
     * quiz entry of media type 5 gets the quiz icon. Other entries keep the cleared icon from
     * createView, and nothing changes while in fullscreen.
     */
    private void setPlayerImageIcon(KMSEntry entry) {
        if (mPlayerMediaTypeImage != null && entry != null && !mIsFullscreen) {
            if (entry.isQuizEntry()) {
                mPlayerMediaTypeImage.setImageResource(R.drawable.ivq_quiz_quiz_list_icon);
            } else if (entry.getMediaType() == 5) {
                mPlayerMediaTypeImage.setImageResource(R.drawable.audio_full_icon);
            } else if (entry.getMediaType() == 2) {
                mPlayerMediaTypeImage.setImageResource(R.drawable.image_full_icon);
            } else if (entry.getType() == 1000){
                mPlayerMediaTypeImage.setImageResource(R.drawable.youtube_full_icon);
            }
        }
    }

    /**
     * Always in milliseconds. YouTube reports seconds, so 12.5 becomes 12500. Before the tracker
     * exists, the result is 0.
     */
    public long getCurrentPosition() {
        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            if (mTracker != null) {
                return (long) (mTracker.getCurrentSecond() * 1000);
            }
        } else {
            if(mPlayer != null) {
                return mPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    /**
     * Milliseconds as well, with the same seconds-to-milliseconds conversion for YouTube and 0
     * when no source exists.
     */
    public long getDuration() {
        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            if (mTracker != null) {
                return (long) (mTracker.getVideoDuration() * 1000);
            }
        } else {
            if(mPlayer != null) {
                return mPlayer.getDuration();
            }
        }
        return 0;
    }

    /**
     * Cancels a pending quiz load. Quiz and YouTube entries are paused. 360 entries are stopped,
     * which rebuilds the player, and a MediaDoFinish broadcast is sent. Other entries keep
     * playing.
     */
    public void activityPaused() {

        if(mQuizDataLoader != null) {
            mQuizDataLoader.cancel();
        }

        if(mIsQuizEntry || mIsYouTubeEntry) {
            mPlayer.onApplicationPaused();
            pause();
        } else {
            if(Utils.is360Video(mCurrentEntry)) {
                if(mPlayer != null) {
                    mPlayer.onApplicationPaused();
                    stop();
                    Intent intent = new Intent();
                    intent.setAction("MediaDoFinish");
                    mContext.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Only quiz entries with loaded data act here. The quiz config is pushed again, with false as
     * its last argument where onMediaLoaded passes true, before PlayKit resumes.
     */
    public void activityResumed() {

        if (mCurrentEntry != null && mCurrentEntry.isQuizEntry()) {
            if (mQuizData == null) {
                return;
            }

            mPlayer.updatePluginConfig(
                    QuizPlugin.getFactory().getName(),
                    PlayKitUtils.getQuizConfig(mQuizData, mRichMediaContentData,null, false)
            );

            mPlayer.onApplicationResumed();
        }
    }

    /**
     * Routes to YouTube only once its player exists; otherwise it falls back to PlayKit.
     */
    public void pause() {

        if(mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.pause();
        } else {
            if(mPlayer != null) {
                mPlayer.pause();
            }
        }
    }

    public boolean isQuizEntry() {

        return mIsQuizEntry;
    }

    /**
     * For YouTube, this is true only while the tracker reports PLAYING; before onReady it is
     * false.
     */
    public boolean isPlaying() {

        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            if (mTracker != null) {
                return mTracker.getState() == PlayerConstants.PlayerState.PLAYING;
            }
        } else {
            return mPlayer != null && (mPlayer.isPlaying());
        }
        return false;
    }

    public void play() {

        if(mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.play();
        } else {
            if(mPlayer != null) {
                mPlayer.play();
            }
        }
    }

    /**
     * PlayKit takes 0 to 1, while YouTube takes a 0 to 100 integer. For example, 0.75 becomes 75
     * and 0.999 truncates to 99.
     */
    public void setVolume(float volume) {

        if (mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.setVolume((int)(volume * 100));
        } else {
            if(mPlayer != null) {
                mPlayer.setVolume(volume);
            }
        }
    }

    /**
     * The position is in milliseconds; YouTube wants seconds, so 2500 becomes 2.5.
     */
    public void seekTo(int position) {

        if(mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.seekTo(position / 1000F);
        } else {
            if(mPlayer != null) {
                mPlayer.seekTo(position);
            }
        }
    }

    /**
     * For PlayKit, this destroys the player and builds a fresh one, so later calls see a new
     * mPlayer. This happens only once a presenter exists, and it also clears quiz data and the
     * presenter. History recording and live polling stop in every case.
     */
    public void stop() {

        if(mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.pause();
        } else {
            if (mPlayer != null && mPresenterController != null) {
                mPlayer.stop();
                mPlayer.destroy();

                mQuizData = null;
                mPresenterController.destroyPresenter();

                createPlayer(mContext);
            }
        }
        stopYouTubeHistory();
        stopLiveCheckTimer();
    }

    /**
     * YouTube has no replay call, so it seeks to 0 and plays.
     */
    public void replay() {

        if(mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.seekTo(0);
            mYoutubePlayer.play();
        } else {
            if(mPlayer != null) {
                mPlayer.replay();
            }
        }
    }

    /**
     * Runs a reload that handleWifiOnlyState deferred while minimized.
     */
    public void expanded() {

        mIsMiniPlayerState = false;

        if(mNeedReloadMedia) {
            handleWifiOnlyState();
        }
    }

    /**
     * In the mini player, YouTube and 360 entries pause; other PlayKit entries keep playing.
     */
    public void collapsed() {

        mIsMiniPlayerState = true;

        if(mIsYouTubeEntry && mYoutubePlayer != null) {
            mYoutubePlayer.pause();
        } else {
            if(Utils.is360Video(mCurrentEntry)) {
                mPlayer.pause();
            }
        }
    }

    /**
     * Playback rate applies to PlayKit only; YouTube entries ignore it.
     */
    public void setPlaybackRate(float playbackRate) {

        if(!mIsYouTubeEntry) {
            if(mPlayer != null) {
                mPlayer.setPlaybackRate(playbackRate);
            }
        }
    }

    /**
     * Stops PlayKit without destroying it and only pauses YouTube, so both can be reused.
     */
    public void stopAllPlayers() {

        if(mYoutubePlayer != null) {
            mYoutubePlayer.pause();
        }
        stopYouTubeHistory();
        if(mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * The YouTube history helper records every 10 s until stopped; its position comes from
     * mTracker, which the next YouTube entry replaces.
     */
    private void stopYouTubeHistory() {
        if (mHistoryApiHelper != null) {
            mHistoryApiHelper.stop();
        }
    }

    /**
     * For quiz entries, fullscreen here shows the thumbnail and hides the player wrapper, and
     * leaving it does the opposite. The presenter is told in both cases.
     */
    public void handlePortraitEntryFullScreen(Boolean isFullScreen) {

        if (mIsQuizEntry) {
            if (!isFullScreen) {
                mPlayerWrapper.setVisibility(VISIBLE);
                mEntryThumbnail.setVisibility(INVISIBLE);
            } else {
                mPlayerWrapper.setVisibility(INVISIBLE);
                mEntryThumbnail.setVisibility(VISIBLE);
            }
        }

        if(mPresenterController != null) {
            mPresenterController.handlePortraitEntryFullScreen(isFullScreen);
        }
    }

    /**
     * Records the state first, because setPlayerImageIcon and the quiz visibility read
     * mIsFullscreen. Orientation and icon changes need a current activity, while controls and the
     * presenter are updated regardless.
     */
    public void toggleFullscreen(boolean isFullscreen, boolean isTabletLandscape) {

        KMSActivity activity = KMSApplication.get().getCurrentActivity();

        mIsFullscreen = isFullscreen;

        if (mIsQuizEntry) {
            if (mIsFullscreen) {
                mPlayerWrapper.setVisibility(VISIBLE);
                mEntryThumbnail.setVisibility(INVISIBLE);
            } else {
                mPlayerWrapper.setVisibility(INVISIBLE);
                mEntryThumbnail.setVisibility(VISIBLE);
            }
        }

        if (activity != null) {

            if (isFullscreen) {

                // Called for every entry type; for non-YouTube entries the YouTube view is hidden.
                mYoutubeView.enterFullScreen();
                // On a tablet in landscape, orientation is left alone. Otherwise landscape is
                // forced only for entries that the portrait check did not mark as portrait.
                if(!isTabletLandscape) {
                    activity.setPlayerOrientation(true, false);
                    if(!mCurrentEntry.isPortrait()) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }

                if (mIsImageEntry) {
                    mImageBackIcon.setVisibility(VISIBLE);
                    mImageFullscreenIcon.setVisibility(GONE);
                }
                if(mPlayerMediaTypeImage != null) {
                    mPlayerMediaTypeImage.setImageDrawable(null);
                }
            } else {

                // Restores the live or off-air icon from the last poll result, since entering
                // fullscreen cleared it.
                if (mPlayerMediaTypeImage != null && mCurrentEntry.getType() == 7) {

                    if (mIsLive) {
                        mPlayerMediaTypeImage.setImageResource(R.drawable.live_with_text_icon);
                    } else {
                        mPlayerMediaTypeImage.setImageResource(R.drawable.off_air_icon);
                    }
                }

                mYoutubeView.exitFullScreen();

                if(!isTabletLandscape) {
                    activity.setPlayerOrientation(false, false);
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                // Portrait is requested on exit even when the tablet-landscape flag skipped the
                // call above.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);




                if (mIsImageEntry) {
                    mImageBackIcon.setVisibility(GONE);
                    mImageFullscreenIcon.setVisibility(VISIBLE);
                }

                // For a type 7 entry this leaves the live icon set above, since none of the icon
                // checks match it unless it is a quiz or one of the listed media types.
                setPlayerImageIcon(mCurrentEntry);

            }
        }

        showControls(mIsFullscreen);
        if (mPresenterController != null) {
            mPresenterController.handleScreenOrientationChange(mIsFullscreen);
        }
    }

    /**
     * Each entry gets a freshly created player with fresh plugin configs. Local files are prepared
     * directly from app storage. Remote entries are fetched asynchronously and prepared in
     * onMediaLoaded, or an error dialog is shown.
     */
    private void initPlayer() {

        mPlayerInitialized = true;

        // The previous player would otherwise keep playing (and ending) unseen.
        mPlayer.destroy();
        createPlayer(mContext);



        // Downloaded entries play <filesDir>/<id>.mp4 from the start, without history resume.
        if (mIsLocalMedia) {

            PKMediaConfig mediaConfig = new PKMediaConfig();

            PKMediaEntry mediaEntry;

            // 360 entries use a VR media entry; touch-and-motion mode is enabled only where the
            // device supports it, with VR mode off.
            if (Utils.is360Video(mCurrentEntry)) {
                mediaEntry = new VRPKMediaEntry();
                if (VRUtil.isModeSupported(mContext, VRInteractionMode.CardboardMotionWithTouch)) {
                    final VRPKMediaEntry vrPKMediaEntry = (VRPKMediaEntry) mediaEntry;
                    vrPKMediaEntry.getVrSettings().setInteractionMode(VRInteractionMode.CardboardMotionWithTouch);
                    vrPKMediaEntry.getVrSettings().setVrModeEnabled(false); // On app load it's false
                }
            } else {
                mediaEntry = new PKMediaEntry();
            }

            String fileUrl = mContext.getFilesDir() + "/" + mCurrentEntry.getId() + ".mp4";

            PKMediaSource mediaSource = new PKMediaSource()
                    .setUrl(fileUrl)
                    .setId(mCurrentEntry.getId())
                    .setMediaFormat(PKMediaFormat.mp4);

            ArrayList<PKMediaSource> mediaSourceList = new ArrayList<>();
            mediaSourceList.add(mediaSource);
            
            // Multiplies the entry duration by 1000, so an entry reporting 90 gets 90000.
            mediaEntry.setDuration(mCurrentEntry.getDuration() * 1000);
            mediaEntry.setSources(mediaSourceList);
            mediaEntry.setMediaType(PKMediaEntry.MediaEntryType.Unknown);


            mediaConfig.setMediaEntry(mediaEntry).setStartPosition(/*sec*/0L);

            // Local playback builds cast info with the literal "download" for embed URL, partner
            // and UI conf.
            OVPCastBuilder ovpCastBuilder = (OVPCastBuilder)new OVPCastBuilder()
                    .setMwEmbedUrl("download")
                    .setPartnerId("download")
                    .setUiConfId("download")
                    .setMediaEntryId(mCurrentEntry.getId())
                    .setStreamType(BasicCastBuilder.StreamType.VOD);
            MediaInfo mediaInfo = ovpCastBuilder.build();

            // Media type 5 hides the video surface; the settings persist on this player, so both
            // cases are set explicitly.
            if(mCurrentEntry.getMediaType() == 5) {
                mPlayer.getSettings().setHideVideoViews(true);
            } else {
                mPlayer.getSettings().setHideVideoViews(false);
            }

            // Autoplay requires the config flag and a non-quiz entry. Otherwise the player is
            // paused right after setMedia.
            mPlayer.prepare(mediaConfig);
            boolean autoPlay = false;

            if (mConfig != null && !mCurrentEntry.isQuizEntry() && mConfig.getPlayerAutoPlayOnLoad()) {
                autoPlay = true;
            }
            mPresenterController.setMedia(mPlayer, mediaConfig, mediaInfo, autoPlay);
            if (!autoPlay) {
                mPlayer.pause();
            }
            mPresenterView.setVisibility(VISIBLE);

        } else {

            // The response arrives later; showUI below runs before it does.
            PlayKitUtils.getPKMediaResponse(mContext, mCurrentEntry, mConfig, new PlayKitUtils.OnGetPKMediaResponseListener() {
                @Override
                public void OnGetPKMediaResponseCompleted(ResultElement<PKMediaEntry> data) {

                    if (data.isSuccess()) {
                        onMediaLoaded(data.getResponse());
                    } else {
                        KMSActivity activity = KMSApplication.get().getCurrentActivity();

                        if (activity != null) {

                            // An expired KS offers a restart: LoadingActivity is started as a new
                            // cleared task. Both buttons broadcast MediaDoFinish, and the dialog
                            // cannot be dismissed by tapping outside it.
                            if(data.getError() != null && data.getError().getCode() != null && data.getError().getCode().equals("INVALID_KS")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage(mContext.getString(R.string.your_session_has_expired))
                                        .setTitle(mContext.getString(R.string.error))
                                        .setCancelable(false)
                                        .setPositiveButton(mContext.getString(R.string.restart_now), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent();
                                                intent.setAction("MediaDoFinish");
                                                mContext.sendBroadcast(intent);
                                                dialog.cancel();
                                                Intent mStartActivity = new Intent(mContext, LoadingActivity.class);
                                                mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                mContext.startActivity(mStartActivity);
                                            }
                                        })
                                        .setNegativeButton(StringUtils.capitalize(mContext.getString(R.string.cancel)), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent intent = new Intent();
                                                intent.setAction("MediaDoFinish");
                                                mContext.sendBroadcast(intent);
                                                dialog.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else if(data.getError() != null && data.getError().name != null && data.getError().name.equals("RestrictionError")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(mContext.getString(R.string.error));
                                builder.setMessage(mContext.getString(R.string.restriction_error_text)).setPositiveButton(mContext.getString(R.string.ok), null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(mContext.getString(R.string.play_error));
                                builder.setMessage(data.getError().getMessage()).setPositiveButton(mContext.getString(R.string.ok), null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                }
            });
        }

        // Applies the current fullscreen state to the presenter's controls.
        if(mPresenterController != null) {
            mPresenterController.showUI(mIsFullscreen);
        }
    }

    /**
     * Prepares a remote entry. It stops the current playback, updates plugin configs with this
     * entry's values, builds cast info, applies the resume position and the audio setting,
     * prepares, and then sets autoplay or pause, broadcasting the resulting state.
     */
    private void onMediaLoaded(PKMediaEntry entry) {
        PKMediaConfig mediaPlayerConfig = new PKMediaConfig();
        mediaPlayerConfig.setMediaEntry(entry);

        if (entry instanceof VRPKMediaEntry) {
            if (VRUtil.isModeSupported(mContext, VRInteractionMode.CardboardMotionWithTouch)) {
                final VRPKMediaEntry vrPKMediaEntry = (VRPKMediaEntry) entry;
                vrPKMediaEntry.getVrSettings().setInteractionMode(VRInteractionMode.CardboardMotionWithTouch);
                vrPKMediaEntry.getVrSettings().setVrModeEnabled(false); // On app load it's false
            }
        }

        mPlayer.stop();
        // The playlist name from the app's playlist data is passed to Kava.
        String playlistName = KMSApplication.get().getPlaylistData().getPlaylistName();

        mPlayer.updatePluginConfig(
                KavaAnalyticsPlugin.factory.getName(),
                PlayKitUtils.getKavaAnalyticsConfig(
                        mContext,
                        Integer.parseInt(mConfig.getPartnerId()),
                        Integer.parseInt(mConfig.getUiConfId()),
                        mCurrentEntry.getEntryPlayerKs(),
                        "",
                        playlistName)
        );

        // Hotspots are configured only when the rich-media fetch returned hotspot data.
        if (mHotspotContentData != null) {
            mPlayer.updatePluginConfig(
                    HotspotPlugin.factory.getName(),
                    PlayKitUtils.getHotspotConfig(mHotspotContentData)
            );
        }

        if (mConfig.isHistoryEnabled() && mUserAccess != null && mUserAccess.isUserLoggedIn()) {
            mPlayer.updatePluginConfig(
                    EntryHistoryPlugin.factory.getName(),
                    PlayKitUtils.getHistoryConfig(mUserAccess.getUserId(), mCurrentEntry.getId(), mCurrentEntry.getEntryPlayerKs(), mConfig.getServiceUrl(), mCategoryId)
            );
        }

        Log.e(TAG, "onMediaLoaded: " + mQuizData);

        // Quiz config is pushed only when quiz data arrived; a quiz entry without it plays without
        // quiz overlays.
        if (mCurrentEntry.isQuizEntry() && mQuizData != null) {
            mPlayer.updatePluginConfig(
                    QuizPlugin.getFactory().getName(),
                    PlayKitUtils.getQuizConfig(mQuizData, mRichMediaContentData,null, true)
            );
        }

        OVPCastBuilder ovpCastBuilder = (OVPCastBuilder)new OVPCastBuilder()
                .setMwEmbedUrl(mConfig.getSecuredCDNUrl())
                .setPartnerId(mConfig.getPartnerId())
                .setUiConfId(mConfig.getUiConfId())
                .setMediaEntryId(mCurrentEntry.getId())
                .setStreamType(BasicCastBuilder.StreamType.VOD);
        MediaInfo mediaInfo = ovpCastBuilder.build();

        boolean autoPlay = false;
        // Quiz entries never autoplay, whatever the config says.
        if (!mIsQuizEntry && mConfig.getPlayerAutoPlayOnLoad()) {
                autoPlay = true;
        }

        // Resume is applied only for a positive position; 0 keeps the default start.
        if(mResumeFromHistory > 0) {
            mediaPlayerConfig.setStartPosition((long)mResumeFromHistory);
        }

        if(mCurrentEntry.getMediaType() == 5) {
            mPlayer.getSettings().setHideVideoViews(true);
        } else {
            mPlayer.getSettings().setHideVideoViews(false);
        }

        mPlayer.prepare(mediaPlayerConfig);


        mPresenterController.setMedia(mPlayer, mediaPlayerConfig, mediaInfo, autoPlay);
        // Other components learn the initial play state from the MediaPlay or MediaPause
        // broadcast.
        if (autoPlay && !mIsQuizEntry) {
            Intent intent = new Intent();
            intent.setAction("MediaPlay");
            mContext.sendBroadcast(intent);
        } else {
            mPlayer.pause();
            Intent intent = new Intent();
            intent.setAction("MediaPause");
            mContext.sendBroadcast(intent);
        }

        // Type 7 entries seek to the reported duration after preparing.
        if (mCurrentEntry.getType() == 7) {
            mPlayer.seekTo(mPlayer.getDuration());
        }

        mPresenterView.setVisibility(VISIBLE);
    }

    /**
     * YouTube entries toggle the library's built-in control pieces one by one; the fullscreen
     * button depends only on forced portrait. PlayKit entries delegate to the presenter.
     */
    public void showControls(boolean show) {
        if (mIsYouTubeEntry) {
            PlayerUIController playerUiController = mYoutubeView.getPlayerUIController();

            playerUiController.showBufferingProgress(show);
            playerUiController.showPlayPauseButton(show);
            playerUiController.showVideoTitle(show);
            playerUiController.showDuration(show);
            playerUiController.showYouTubeButton(show);
            playerUiController.showSeekBar(show);
            playerUiController.showCurrentTime(show);
            playerUiController.showFullscreenButton(!mIsForcePortrait);
        } else {
            if(mPresenterController != null) {
                mPresenterController.showUI(show);
            }
        }
    }

    /**
     * Initializes the YouTube view. Once it is ready, the video is cued at the resume position,
     * autoplay follows the config, a tracker is attached for position reads, and a history helper
     * is created when history is enabled for a logged-in user. Fullscreen changes from the YouTube
     * UI are routed back through toggleFullscreen.
     */
    private void initYouTubePlayer() {
        findViewById(R.id.downloadProgressWrapper).setVisibility(GONE);
        showControls(false);

        mYoutubeView.initialize(new YouTubePlayerInitListener() {
            @Override
            public void onInitSuccess(@NonNull YouTubePlayer youTubePlayer) {
                mYoutubePlayer = youTubePlayer;
                mYoutubeView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
                    @Override
                    public void onYouTubePlayerEnterFullScreen() {
                        toggleFullscreen(true, false);
                    }

                    @Override
                    public void onYouTubePlayerExitFullScreen() {
                        toggleFullscreen(false, false);
                    }
                });

                youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady() {
                        float startSeconds = 0F;

                        if (mResumeFromHistory > 0) {
                            startSeconds = mResumeFromHistory;
                        }

                        // YouTube entries keep the video ID in the entry's reference ID.
                        youTubePlayer.cueVideo(mCurrentEntry.getReferenceId(), startSeconds);
                        if (mConfig.getPlayerAutoPlayOnLoad()) {
                            youTubePlayer.play();
                        }

                        mTracker = new YouTubePlayerTracker();
                        youTubePlayer.addListener(mTracker);

                        // Stops the previous entry's helper first, so only one records at a time.
                        stopYouTubeHistory();
                        if (mConfig.isHistoryEnabled() && mUserAccess != null && mUserAccess.isUserLoggedIn()) {
                            mHistoryApiHelper = new HistoryApiHelper(mUserAccess.getUserId(), mCurrentEntry.getEntryPlayerKs(),
                                    mCurrentEntry.getId(), mCategoryId, mConfig.getServiceUrl(),
                                    (long) mTracker.getVideoDuration() * 1000L, mContext,
                                    new HistoryApiHelper.PlayerPositionListener() {
                                        @Override
                                        public long getPlayerCurrentPosition() {

                                            return  (long)(mTracker.getCurrentSecond() * 1000);
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onStateChange(@NonNull PlayerConstants.PlayerState state) {
                        super.onStateChange(state);
                        // Play and pause are broadcast so other components stay in sync with the
                        // YouTube UI.
                        switch (state) {
                            case PLAYING:
                                Intent intent = new Intent();
                                intent.setAction("MediaPlay");
                                mContext.sendBroadcast(intent);
                                 break;
                            case PAUSED:
                                intent = new Intent();
                                intent.setAction("MediaPause");
                                mContext.sendBroadcast(intent);
                                break;
                            case ENDED:
                                if (mPlayerListener != null) {
                                    mPlayerListener.onMediaEnded();
                                }
                                // Tells the history helper that playback finished.
                                mHistoryApiHelper.onPlayerEnded();
                                break;
                        }
                    }

                    @Override
                    public void onError(@NonNull PlayerConstants.PlayerError error) {
                        super.onError(error);
                        Log.d(TAG, "Youtube onInitializationFailure" + error.toString());
                    }
                });
            }
        }, true);
    }

    /**
     * Unregisters the network receiver only if onResume registered it.
     */
    public void onPause() {

        if(mPresenterController != null) {
            mPresenterController.onApplicationPaused();
        }

        if(mIsNetworkReceiverRegistered) {
            mContext.unregisterReceiver(mNetworkStateReceiver);
            mIsNetworkReceiverRegistered = false;
        }
    }

    /**
     * Registers for connectivity broadcasts on each resume; onPause undoes it.
     */
    public void onResume() {

        if(mPresenterController != null) {
            mPresenterController.onApplicationResumed();
        }

        if(mNetworkStateReceiver != null) {
            mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mIsNetworkReceiverRegistered = true;
        }
    }

    public void onDestroy() {
        if(mPresenterController != null) {
            mPresenterController.destroyPresenter();
        }
    }

    @Override
    public void onPlayerControlsEvent(BaseControlsView.PlayerControlsEvents.ControlsEvent controlsEvent) {
        BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent buttonEvent = controlsEvent.getButtonClickEvent();

        switch (buttonEvent) {
            case FULL_SCREEN_SIZE:
                if(mPlayerListener != null) {
                    mPlayerListener.toggleFullscreen(true);
                }
                toggleFullscreen(true, false);
                break;
            case BACK_BUTTON:
                if(mPlayerListener != null) {
                    mPlayerListener.toggleFullscreen(false);
                }
                toggleFullscreen(false, false);
                break;
            case MINIMIZE_SCREEN:
                Intent intent = new Intent();
                intent.setAction("broadcast_mediaview_orientation_portrait");
                mContext.sendBroadcast(intent);

                toggleFullscreen(false, false);
                break;
            case DRAGG_STARTED:
                if(mPlayerListener != null) {
                    mPlayerListener.onDragStarted();
                }
                break;
            case DRAGG_ENDED:
                if(mPlayerListener != null) {
                    mPlayerListener.onDragEnded();
                }
                break;
        }
    }

    /**
     * This and the following empty overrides are presenter callbacks that this view does not act
     * on.
     */
    @Override
    public void updatePlayerProgress(long progress) {

    }

    @Override
    public void onCuePointsViewEvent(boolean show) {

    }

    @Override
    public void setIsAdDisplayed(boolean isAdDisplayed) {

    }

    @Override
    public void showRichMediaBottomSheet(boolean show) {

    }

    @Override
    public void handleError(int errorType) {

    }

    @Override
    public void showSwitchSourceIconIfNeeded(boolean show) {

    }

    @Override
    public void logEvent(String log) {

    }

    /**
     * The listener's onMediaLoaded fires when the presenter reports that the media can play, not
     * when the response arrives.
     */
    @Override
    public void onPlayerCanPlay() {
        if (mPlayerListener != null) {
            mPlayerListener.onMediaLoaded();
        }
    }

    /**
     * Wi-Fi state is read again inside handleWifiOnlyState.
     */
    public void connectivityChange(boolean isConnected) {

        // A downloaded file plays whatever the network does.
        if (mCurrentEntry == null || mIsLocalMedia) {
            return;
        }

        handleWifiOnlyState();
    }

    /**
     * Re-applies the Wi-Fi-only rule. Without Wi-Fi, the player is paused. If minimized, it stops
     * there and sets mNeedReloadMedia. Otherwise it either reloads the entry at the current
     * position or shows the Wi-Fi notice. For example, with Wi-Fi-only off, a position of 95400 ms
     * reloads the entry from second 95.
     */
    public void handleWifiOnlyState() {
        mNeedReloadMedia = true;

        boolean isOnWifiOnly = KMSApplication.get().isPlayOnWifiOnly();
        boolean isWifiConnected = Utils.isWifiConnected(mContext);

        if (isOnWifiOnly && !isWifiConnected) {
            if(mPlayer != null) {
                mPlayer.pause();
            }
        }

        if (!mIsMiniPlayerState) {
            mNeedReloadMedia = false;
            long position = 0;

            if (mPlayer != null) {
                // Milliseconds to whole seconds, truncating, because initView expects seconds.
                position = mPlayer.getCurrentPosition() / 1000;
            }

            if (isOnWifiOnly) {

                if (isWifiConnected) {
                    if (mCurrentEntry != null && KMS.getInstance(mContext).getConfig() != null) {
                        Intent intent = new Intent();
                        // The pause broadcast goes out before the reload.
                        intent.setAction("MediaDoPause");
                        mContext.sendBroadcast(intent);
                        // Reloads with a null category, not local and no quiz data.
                        initView(mCurrentEntry, null, false, false, null, (int) position, mPlayerListener);
                    }
                } else {
                    // With Wi-Fi-only on and no Wi-Fi, nothing is reloaded; only the notice
                    // replaces the player.
                    mPlayerWrapper.setVisibility(INVISIBLE);
                    mPlayOnWIfiLayout.setVisibility(VISIBLE);
                }
            } else {
                if (mCurrentEntry != null) {
                    initView(mCurrentEntry, null, false, false, null, (int) position, mPlayerListener);
                }
            }
        }
    }

    /**
     * A negative progress leaves the bar's value unchanged, which suits indeterminate updates.
     */
    public void updateDownloadProgressBar(boolean visibility, boolean isIndeterminate, int progress) {
        if(visibility) {
            mDownloadProgressBar.setVisibility(VISIBLE);
        } else {
            mDownloadProgressBar.setVisibility(INVISIBLE);
        }

        mDownloadProgressBar.setIndeterminate(isIndeterminate);

        if(progress >= 0) {
            mDownloadProgressBar.setProgress(progress);
        }
    }

    /**
     * initPlayer and stop replace this player, so an earlier reference may point to a destroyed
     * one.
     */
    public Player getPlayer() {
        return mPlayer;
    }

    /**
     * Pushes the quiz config again, with true as its third argument, so the plugin sees the
     * change.
     */
    public void onPermissionsChanged() {
        if (mPlayer != null) {
            mPlayer.updatePluginConfig(
                    QuizPlugin.getFactory().getName(),
                    PlayKitUtils.getQuizConfig(mQuizData, mRichMediaContentData, true, false)
            );
        }
    }

    /**
     * Request 1002 comes from the change-settings button. The minimized state is read again from
     * the activity before the Wi-Fi rule is re-applied.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 1002) {
            KMSActivity activity = KMSApplication.get().getCurrentActivity();

            mIsMiniPlayerState = activity != null && activity.getPlayerState() == KMSActivity.PLAYER_STATE_MINIMIZED;

            handleWifiOnlyState();
        }
    }

    /**
     * Only these three media types get a player; every other type takes the image path in
     * initEntireView.
     */
    private boolean isMediaTypeAllowed(int mediaType) {
        return  1 == mediaType ||
                5 == mediaType ||
                mediaType == 201;
    }
}
