/*
 * Holds state that outlives any one screen, reached through the static get() that onCreate fills
 * in. Screens pass data to the next screen by setting a field here before starting it, and the
 * next screen reads it back, so each value is only as fresh as its last setter. applyIdleTimer
 * combines the foreground activity with the keep-screen-on wish and runs again whenever either
 * changes, so the window flag follows the screen that comes to the front. The two settings are
 * read from default SharedPreferences on every call and never cached.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSCategory;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSCommentsList;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSListResponse;

import java.util.ArrayList;

/**
 * Process-wide state shared by the screens: the foreground activity, what the player plays, the
 * entry and lists the next screen works on, and the user's settings.
 */
public class KMSApplication extends Application {

    /**
     * Keys in default SharedPreferences; the two getters below treat a missing key as false.
     */
    public static final String PREF_PLAY_ON_WIFI_ONLY = "play_on_wifi_only";
    public static final String PREF_UPLOAD_ON_WIFI_ONLY = "upload_on_wifi_only";

    /**
     * Null until onCreate runs; get() returns it as it is.
     */
    private static KMSApplication sInstance;

    /**
     * The screen last resumed; KMSActivity clears it on destroy only if no other screen has
     * replaced it.
     */
    private KMSActivity mCurrentActivity;
    /**
     * Replaced as a whole by each setPlaylistData call; KMSActivity reads it when a playlist
     * starts and again when an entry ends.
     */
    private PlaylistData mPlaylistData;
    private KMSEntriesList mCurrentEntryList;
    private KMSEntry mCurrentEntry;
    private KMSCommentsList mCurrentCommentsList;
    private KMSChannelsList mCurrentChannelList;
    private KMSListResponse mAllGalleries;
    /**
     * Written by KMSActivity.setPlayerOrientation each time the player enters or leaves
     * fullscreen.
     */
    private boolean mIsFullScreen;
    /**
     * Remembered even while no activity is set, so the next setCurrentActivity applies it to that
     * screen's window.
     */
    private boolean mIsIdleTimerDisabled;
    /**
     * Set to System.currentTimeMillis() after an entry is saved or deleted in the edit screen.
     */
    private long mLastUpdateTime;

    /**
     * What setPlaylistData stored: the entries, where to start and how the player reports it.
     */
    public static class PlaylistData {
        private final ArrayList<KMSEntry> mEntries;
        private final int mStartIndex;
        private final String mCategoryId;
        private final String mPlaylistName;
        private final boolean mIsLocal;

        /**
         * Stores the list it is given without copying it, so a caller that later changes its list
         * changes the playlist too; DownloadListActivity passes a fresh copy.
         */
        PlaylistData(ArrayList<KMSEntry> entries, int startIndex, String categoryId, String playlistName, boolean isLocal) {
            mEntries = entries;
            mStartIndex = startIndex;
            mCategoryId = categoryId;
            mPlaylistName = playlistName;
            mIsLocal = isLocal;
        }

        public ArrayList<KMSEntry> getEntries() {
            return mEntries;
        }

        public int getStartIndex() {
            return mStartIndex;
        }

        public String getCategoryId() {
            return mCategoryId;
        }

        public String getPlaylistName() {
            return mPlaylistName;
        }

        public boolean isLocal() {
            return mIsLocal;
        }
    }

    public static KMSApplication get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity is created, so every screen can call get() from its own
        // onCreate.
        sInstance = this;
    }

    public KMSActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(KMSActivity activity) {
        mCurrentActivity = activity;
        // Reapplying here puts the keep-screen-on flag on the new screen's window; with null
        // nothing is applied, but the wish is kept.
        applyIdleTimer();
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public void setIsFullScreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
    }

    public boolean isPlayOnWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_PLAY_ON_WIFI_ONLY, false);
    }

    public boolean isUploadOnWifiOnly() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_UPLOAD_ON_WIFI_ONLY, false);
    }

    public PlaylistData getPlaylistData() {
        return mPlaylistData;
    }

    public void setPlaylistData(ArrayList<KMSEntry> entries, KMSCategory category, int startIndex, String categoryId, String playlistName, boolean isLocal) {
        // Each call replaces the previous playlist; a start index past the end is not checked
        // here, but it makes KMSActivity.playPlaylist do nothing.
        mPlaylistData = new PlaylistData(entries, startIndex, categoryId, playlistName, isLocal);
    }

    public KMSEntriesList getCurrentEntryList() {
        return mCurrentEntryList;
    }

    public void setCurrentEntryList(KMSEntriesList entryList) {
        mCurrentEntryList = entryList;
    }

    public KMSEntry getCurrentEntry() {
        return mCurrentEntry;
    }

    public void setCurrentEntry(KMSEntry entry) {
        mCurrentEntry = entry;
    }

    public KMSCommentsList getCurrentCommentsList() {
        return mCurrentCommentsList;
    }

    public void setCurrentCommentsList(KMSCommentsList commentsList) {
        mCurrentCommentsList = commentsList;
    }

    public KMSChannelsList getCurrentChannelList() {
        return mCurrentChannelList;
    }

    public void setCurrentChannelList(KMSChannelsList channelList) {
        mCurrentChannelList = channelList;
    }

    public KMSListResponse getAllGalleries() {
        return mAllGalleries;
    }

    public void setAllGalleries(KMSListResponse galleries) {
        mAllGalleries = galleries;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }

    /**
     * While disabled, the screen of the current activity is kept on.
     */
    public void setIsIdleTimerDisabled(boolean isDisabled) {
        mIsIdleTimerDisabled = isDisabled;
        applyIdleTimer();
    }

    /**
     * Adds FLAG_KEEP_SCREEN_ON while disabled and clears it otherwise, on the current activity's
     * window only; a screen that is no longer current keeps whatever flag it had.
     */
    private void applyIdleTimer() {
        if (mCurrentActivity != null) {
            if (mIsIdleTimerDisabled) {
                mCurrentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mCurrentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
}
