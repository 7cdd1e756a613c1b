/*
 * Every screen extends this class to get a player panel over its own layout and a shared
 * connectivity check. The app has one media view, got through KMSMediaView.get, and a screen
 * counts as its host only while that view sits first in the screen's player container; playEntry
 * moves it there from whichever screen held it. setPlayerState turns mPlayerState into panel
 * visibility and sizes. The state moves between closed, expanded, minimised and fullscreen through
 * the size button, back, phone rotation, the media view's fullscreen callbacks and close. Only the
 * hosting screen handles broadcasts from the player and the downloader, apart from play and pause,
 * which set keep-screen-on for the current screen.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.insightmediaconnect.kmsapplication.utils.HistoryApiHelper;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

/**
 * Base of every screen: registers itself as the current activity, checks the connection and hosts
 * the shared player in a panel over its content (expanded, minimised or fullscreen).
 */
public class KMSActivity extends AppCompatActivity implements KMSEntriesController.OnGetEntryListener {

    /**
     * Values of mPlayerState; only setPlayerState changes it.
     */
    public static final int PLAYER_STATE_CLOSED = 0;
    public static final int PLAYER_STATE_EXPANDED = 1;
    public static final int PLAYER_STATE_FULLSCREEN = 2;
    public static final int PLAYER_STATE_MINIMIZED = 4;

    private long mLastUpdateTime;
    private int mPlayerState = PLAYER_STATE_CLOSED;
    /**
     * Index into the stored playlist's entries of the entry playing, used to pick the next one
     * when it ends.
     */
    private int mPlaylistIndex;
    private boolean mIsConnected;

    private LinearLayout mPlayerPanel;
    private FrameLayout mPlayerContainer;
    private View mPlayerBar;
    private TextView mPlayerTitle;
    private TextView mPlayerSizeButton;
    private ViewGroup mAdditionalContentView;
    /**
     * Set for each entry in playEntry and cleared on close; the late history answer and the
     * download broadcasts are matched against it.
     */
    private KMSEntry mPlayingEntry;
    private OrientationEventListener mOrientationListener;
    /**
     * Null until the first upright or on-its-side reading the screen can act on, so that first
     * reading always counts as a turn.
     */
    private Boolean mIsPhoneOnItsSide;

    private final KMSMediaView.PlayerListener mPlayerListener = new KMSMediaView.PlayerListener() {
        @Override
        public void onMediaLoaded() {
        }

        @Override
        public void toggleFullscreen(boolean isFullscreen) {
        }

        @Override
        public void onMediaEnded() {
            KMSApplication.PlaylistData data = KMSApplication.get().getPlaylistData();
            // Moves on while there is a next entry: with three entries and index 2 playing, 3 < 3
            // fails and playback stops at the end.
            if (data != null && data.getEntries() != null && mPlaylistIndex + 1 < data.getEntries().size()) {
                playEntry(data, mPlaylistIndex + 1);
            }
        }

        @Override
        public void onDragStarted() {
        }

        @Override
        public void onDragEnded() {
        }
    };

    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("MediaPlay".equals(action) || "MediaPause".equals(action)) {
                // Play and pause are handled even when this screen does not host the player, but
                // only the current screen acts, so the flag goes to the window in front.
                if (KMSApplication.get().getCurrentActivity() == KMSActivity.this) {
                    KMSApplication.get().setIsIdleTimerDisabled("MediaPlay".equals(action));
                }
                return;
            }
            // The remaining actions drive the shared view, which only its host may do.
            if (!isHostingPlayer()) {
                return;
            }
            KMSMediaView mediaView = KMSMediaView.get(KMSActivity.this);
            if ("MediaDoFinish".equals(action)) {
                closePlayer();
            } else if ("MediaDoPause".equals(action)) {
                mediaView.pause();
            } else if ("broadcast_mediaview_orientation_portrait".equals(action)) {
                // Portrait leaves fullscreen and landscape enters it, each only when the state
                // differs; the media view's callback then sets the panel state.
                if (mPlayerState == PLAYER_STATE_FULLSCREEN) {
                    mediaView.toggleFullscreen(false, false);
                }
            } else if ("broadcast_mediaview_orientation_landscape".equals(action)) {
                if (mPlayerState != PLAYER_STATE_FULLSCREEN) {
                    mediaView.toggleFullscreen(true, false);
                }
            } else if (mPlayingEntry != null && mPlayingEntry.getId().equals(intent.getStringExtra("EntryId"))) {
                // The downloader's progress and end, for the entry that plays.
                mediaView.updateDownloadProgressBar(Utils.DOWNLOAD_PROGRESS_ACTION.equals(action), false, intent.getIntExtra("DownloadProgress", -1));
            }
        }
    };

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mIsConnected is reset in onResume to the value read then, so only a real change
            // while resumed reaches the player.
            boolean isConnected = hasConnection();
            if (isConnected != mIsConnected) {
                mIsConnected = isConnected;
                if (isHostingPlayer()) {
                    KMSMediaView.get(KMSActivity.this).connectivityChange(isConnected);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from create to destroy, so a hosting screen that is not in front still hears
        // finish and pause requests.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaDoFinish");
        filter.addAction("MediaPlay");
        filter.addAction("MediaPause");
        filter.addAction("MediaDoPause");
        filter.addAction("broadcast_mediaview_orientation_portrait");
        filter.addAction("broadcast_mediaview_orientation_landscape");
        filter.addAction(Utils.DOWNLOAD_PROGRESS_ACTION);
        filter.addAction(Utils.DOWNLOAD_FINISHED_ACTION);
        // The player's broadcasts are the app's own.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mPlayerReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mPlayerReceiver, filter);
        }
        // The player pins the screen's orientation, so the phone's turn is read from its sensor.
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int degrees) {
                onPhoneTurned(degrees);
            }
        };
    }

    /**
     * Turning the phone on its side takes the expanded player to fullscreen, turning it upright
     * takes it back, as the player's orientation broadcasts do; not while the quiz locks rotation.
     */
    private void onPhoneTurned(int degrees) {
        // 60 to 120 and 240 to 300 degrees count as on its side, 0 to 30 and 330 and up as
        // upright; e.g. 90 is on its side, 15 upright, 45 neither, and the sensor's unknown value
        // of -1 falls in neither.
        boolean isOnItsSide = degrees >= 60 && degrees <= 120 || degrees >= 240 && degrees <= 300;
        boolean isUpright = degrees >= 0 && degrees <= 30 || degrees >= 330;
        // In between, or unknown, the last reading holds; only a turn counts, and only one the activity can act on.
        if (!isOnItsSide && !isUpright || Boolean.valueOf(isOnItsSide).equals(mIsPhoneOnItsSide)) {
            return;
        }
        // The reading is not stored when the screen cannot act, so the first turn after it starts
        // hosting or the lock ends is still seen.
        if (!isHostingPlayer() || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
            return;
        }
        mIsPhoneOnItsSide = isOnItsSide;
        // A minimised player is left alone in both directions.
        if (isOnItsSide && mPlayerState == PLAYER_STATE_EXPANDED) {
            KMSMediaView.get(this).toggleFullscreen(true, false);
        } else if (!isOnItsSide && mPlayerState == PLAYER_STATE_FULLSCREEN) {
            KMSMediaView.get(this).toggleFullscreen(false, false);
        }
    }

    /**
     * The screen's layout goes into the content frame of activity_kms, under the player panel.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Each subclass layout is nested in the content frame and the player views are bound right
        // after, so a subclass must set its content before any player call.
        super.setContentView(R.layout.activity_kms);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.kms_content), true);
        bindPlayerPanel();
    }

    private void bindPlayerPanel() {
        mPlayerPanel = findViewById(R.id.kms_player_panel);
        mPlayerContainer = findViewById(R.id.kms_player_container);
        mPlayerBar = findViewById(R.id.kms_player_bar);
        mPlayerTitle = findViewById(R.id.kms_player_title);
        mPlayerSizeButton = findViewById(R.id.kms_player_size_button);
        mAdditionalContentView = findViewById(R.id.kms_additional_content);

        // The size button switches between minimised and expanded; from fullscreen or expanded it
        // collapses to minimised.
        mPlayerSizeButton.setOnClickListener(v -> {
            if (mPlayerState == PLAYER_STATE_MINIMIZED) {
                expandPlayer();
            } else {
                collapsePlayer();
            }
        });
        // Tapping the bar expands only a minimised player.
        mPlayerBar.setOnClickListener(v -> {
            if (mPlayerState == PLAYER_STATE_MINIMIZED) {
                expandPlayer();
            }
        });
        findViewById(R.id.kms_player_close_button).setOnClickListener(v -> closePlayer());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Becoming current also applies the keep-screen-on wish to this window.
        KMSApplication.get().setCurrentActivity(this);

        mIsConnected = hasConnection();
        // Registered only while resumed, so a screen in the background ignores connectivity.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mOrientationListener.enable();

        // A hosting screen resumes the view; a screen whose state says open but no longer holds
        // the view closes its panel.
        if (isHostingPlayer()) {
            KMSMediaView mediaView = KMSMediaView.get(this);
            mediaView.onResume();
            mediaView.activityResumed();
        } else if (mPlayerState != PLAYER_STATE_CLOSED) {
            // Another screen took the player meanwhile.
            setPlayerState(PLAYER_STATE_CLOSED);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes exactly what onResume registered and enabled.
        unregisterReceiver(mConnectivityReceiver);
        mOrientationListener.disable();

        if (isHostingPlayer()) {
            KMSMediaView mediaView = KMSMediaView.get(this);
            mediaView.activityPaused();
            mediaView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mPlayerReceiver);

        // Only the host stops the shared view, detaches it from its container and destroys it.
        if (isHostingPlayer()) {
            KMSMediaView mediaView = KMSMediaView.get(this);
            mediaView.stopAllPlayers();
            mPlayerContainer.removeView(mediaView);
            mediaView.onDestroy();
        }
        // The next screen may already have resumed and registered itself, so the current activity
        // is cleared only if it is still this one.
        if (KMSApplication.get().getCurrentActivity() == this) {
            KMSApplication.get().setCurrentActivity(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps down one level per press: fullscreen to expanded through the media view's
        // callback, expanded to minimised, then the normal back.
        if (mPlayerState == PLAYER_STATE_FULLSCREEN) {
            KMSMediaView.get(this).toggleFullscreen(false, false);
        } else if (mPlayerState == PLAYER_STATE_EXPANDED) {
            collapsePlayer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            KMSMediaView.get(this).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == QuizConstants.QUIZ_WRITE_PERMISSION_CODE) {
            // Forwarded to the media view even when this screen does not host it.
            KMSMediaView.get(this).onPermissionsChanged();
        }
    }

    /**
     * Empty listener methods; a subclass overrides the ones it needs.
     */
    @Override
    public void onGetEntryCompleted(KMSEntry entry) {
    }

    @Override
    public void onGetEntryFailed(boolean removed) {
    }

    public boolean hasConnection() {
        return Utils.isInternetConnected(this);
    }

    public boolean hasInternetConnection() {
        return hasConnection();
    }

    public void showNoConnectionSnackbar() {
        Snackbar.make(findViewById(android.R.id.content), R.string.screen_no_connection, Snackbar.LENGTH_LONG).show();
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }

    public ViewGroup getAdditionalContentView() {
        return mAdditionalContentView;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    /**
     * Plays what KMSApplication.setPlaylistData stored, from its start index, in this screen's
     * player panel.
     */
    public void playPlaylist() {
        KMSApplication.PlaylistData data = KMSApplication.get().getPlaylistData();
        // Nothing plays without data, entries and a start index inside the list; e.g. start index
        // 3 with three entries is out.
        if (data == null || data.getEntries() == null || data.getStartIndex() >= data.getEntries().size()) {
            return;
        }
        playEntry(data, data.getStartIndex());
    }

    private void playEntry(KMSApplication.PlaylistData data, int index) {
        mPlaylistIndex = index;
        KMSEntry entry = data.getEntries().get(index);

        KMSMediaView mediaView = KMSMediaView.get(this);
        // The view is detached from whichever screen held it and added first in this container,
        // where isHostingPlayer looks for it.
        if (mediaView.getParent() != mPlayerContainer) {
            if (mediaView.getParent() != null) {
                ((ViewGroup) mediaView.getParent()).removeView(mediaView);
            }
            mPlayerContainer.addView(mediaView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // A player already in fullscreen stays fullscreen for the next entry.
        if (mPlayerState != PLAYER_STATE_FULLSCREEN) {
            setPlayerState(PLAYER_STATE_EXPANDED);
        }
        mPlayerTitle.setText(entry.getName());

        // A null or empty category id is passed on as null.
        String categoryId = data.getCategoryId() == null || data.getCategoryId().isEmpty() ? null : data.getCategoryId();
        // The entry playing so far stops; the view does not stop its old player on its own.
        mediaView.stop();
        mPlayingEntry = entry;
        KMS kms = KMS.getInstance(this);
        // A signed-in user's entry resumes from its view history; a quiz entry has its own resume.
        if (!data.isLocal() && !entry.isQuizEntry() && kms.getConfig().isHistoryEnabled() && kms.getUserAccess().isUserLoggedIn()) {
            HistoryApiHelper.getResumePosition(kms.getUserAccess().getUserId(), entry.getEntryPlayerKs(), entry.getId(),
                    kms.getConfig().getServiceUrl(), second -> {
                        // The answer comes later; if another entry has started or the player has
                        // closed meanwhile, it is dropped.
                        if (mPlayingEntry == entry) {
                            initMediaView(entry, categoryId, false, second);
                        }
                    });
        } else {
            initMediaView(entry, categoryId, data.isLocal(), 0);
        }
    }

    private void initMediaView(KMSEntry entry, String categoryId, boolean isLocal, int resumeFromHistory) {
        KMSMediaView mediaView = KMSMediaView.get(this);
        mediaView.initView(entry, categoryId, isLocal, false, null, resumeFromHistory, mPlayerListener);
        mediaView.expanded();
    }

    /**
     * Called by the media view after each load and on every fullscreen change.
     */
    public void setPlayerOrientation(boolean isFullscreen, boolean isTabletLandscape) {
        // The window flag and the application's record follow every call, even with the panel
        // closed; only the panel state waits for an open player.
        if (isFullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        KMSApplication.get().setIsFullScreen(isFullscreen);

        if (mPlayerState == PLAYER_STATE_CLOSED) {
            return;
        }
        // Leaving fullscreen restores expanded only from fullscreen, so a minimised player stays
        // minimised.
        if (isFullscreen) {
            setPlayerState(PLAYER_STATE_FULLSCREEN);
        } else if (mPlayerState == PLAYER_STATE_FULLSCREEN) {
            setPlayerState(PLAYER_STATE_EXPANDED);
        }
    }

    public void collapsePlayer() {
        if (mPlayerState == PLAYER_STATE_CLOSED) {
            return;
        }
        KMSMediaView mediaView = KMSMediaView.get(this);
        // Fullscreen is left first; its callback sets expanded, which the minimised state set
        // below then replaces.
        if (mPlayerState == PLAYER_STATE_FULLSCREEN) {
            mediaView.toggleFullscreen(false, false);
        }
        setPlayerState(PLAYER_STATE_MINIMIZED);
        mediaView.collapsed();
    }

    public void expandPlayer() {
        if (mPlayerState == PLAYER_STATE_MINIMIZED) {
            setPlayerState(PLAYER_STATE_EXPANDED);
            KMSMediaView.get(this).expanded();
        }
    }

    public void closePlayer() {
        if (mPlayerState == PLAYER_STATE_CLOSED) {
            return;
        }
        KMSMediaView mediaView = KMSMediaView.get(this);
        // Fullscreen is left while the state is still open, so the callback clears the window's
        // fullscreen flag before the panel closes.
        if (mPlayerState == PLAYER_STATE_FULLSCREEN) {
            mediaView.toggleFullscreen(false, false);
        }
        // stop() also ends the live-status polling.
        mediaView.stop();
        mediaView.stopAllPlayers();
        mPlayerContainer.removeView(mediaView);
        // Additional content belongs to the entry that played and is cleared with it.
        mAdditionalContentView.removeAllViews();
        mPlayingEntry = null;
        setPlayerState(PLAYER_STATE_CLOSED);
        // With no player, nothing keeps the screen on.
        KMSApplication.get().setIsIdleTimerDisabled(false);
    }

    private boolean isHostingPlayer() {
        // True only while the shared view is this container's first child; another screen's
        // playEntry takes it away and makes this false.
        return mPlayerContainer != null && mPlayerContainer.getChildCount() > 0
                && mPlayerContainer.getChildAt(0) == KMSMediaView.get(this);
    }

    private void setPlayerState(int state) {
        mPlayerState = state;
        // Closed hides the whole panel; fullscreen hides the title bar.
        mPlayerPanel.setVisibility(state == PLAYER_STATE_CLOSED ? View.GONE : View.VISIBLE);
        mPlayerBar.setVisibility(state == PLAYER_STATE_FULLSCREEN ? View.GONE : View.VISIBLE);
        mPlayerSizeButton.setText(state == PLAYER_STATE_MINIMIZED ? R.string.screen_player_expand : R.string.screen_player_minimize);

        FrameLayout.LayoutParams panelParams = (FrameLayout.LayoutParams) mPlayerPanel.getLayoutParams();
        // Minimised wraps the panel to the bar and the small player; every other state fills the
        // screen.
        panelParams.height = state == PLAYER_STATE_MINIMIZED ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        mPlayerPanel.setLayoutParams(panelParams);

        LinearLayout.LayoutParams playerParams = (LinearLayout.LayoutParams) mPlayerContainer.getLayoutParams();
        if (state == PLAYER_STATE_FULLSCREEN) {
            playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (state == PLAYER_STATE_MINIMIZED) {
            playerParams.height = getResources().getDimensionPixelSize(R.dimen.screen_mini_player_height);
        } else {
            // The screen may still stand in landscape here: its shorter side is the portrait width.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // E.g. a 1080 by 1920 display gives 1080 * 9 / 16 = 607 pixels, the same in either
            // orientation.
            playerParams.height = Math.min(metrics.widthPixels, metrics.heightPixels) * 9 / 16;
        }
        mPlayerContainer.setLayoutParams(playerParams);

        // In fullscreen the additional content (the quiz) lies over the player, with its size.
        ViewGroup contentParent = state == PLAYER_STATE_FULLSCREEN ? mPlayerContainer : mPlayerPanel;
        // Moved only when its parent must change: a FrameLayout child filling the player in
        // fullscreen, otherwise a LinearLayout child with weight 1 taking the space under the
        // player.
        if (mAdditionalContentView.getParent() != contentParent) {
            ((ViewGroup) mAdditionalContentView.getParent()).removeView(mAdditionalContentView);
            contentParent.addView(mAdditionalContentView, state == PLAYER_STATE_FULLSCREEN
                    ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
    }
}
