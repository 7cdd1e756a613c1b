/*
 * Records one playback of an entry in the server's view history. With a position listener, the
 * constructor looks up the user's record for the entry, creating one marked started if none
 * exists. It also starts a 10-second main-thread loop that sends the current second whenever it
 * has changed. onPlayerEnded sends the final second with the complete status, or parks it until
 * the record id arrives, and stop ends the loop. getResumePosition is a separate static read that
 * decides where playback should start.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.Client;
import com.kaltura.client.services.UserEntryService;
import com.kaltura.client.types.UserEntry;
import com.kaltura.client.types.ViewHistoryUserEntry;
import com.kaltura.client.types.ViewHistoryUserEntryFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserEntry;

import java.util.List;

/**
 * Keeps the user's view history of one entry on the server: finds or creates its view-history
 * user entry, records the position reached (seconds) every 10 s when a position listener is
 * given, and marks playback complete at the end. An entry without a listener (an image) is marked
 * viewed.
 */
public class HistoryApiHelper {

    private static final long UPDATE_INTERVAL_MS = 10000;

    public interface PlayerPositionListener {
        long getPlayerCurrentPosition();
    }

    private final String mUserId;
    private final String mEntryId;
    private final String mCategoryId;
    private final long mDurationMs;
    private final Client mClient;
    private final PlayerPositionListener mPositionListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One runnable instance, so stop removes exactly what was posted.
     */
    private final Runnable mRecordPositionRunnable = this::recordPosition;
    /**
     * Server id of the record; null until the list or add request answers. It is written from
     * request completions and read by the loop and onPlayerEnded.
     */
    private volatile Integer mUserEntryId;
    /**
     * Set when playback ends before the record id is known; onUserEntry then sends the complete
     * update with mEndedSecond.
     */
    private volatile boolean mIsEndedPending;
    private volatile int mEndedSecond;
    /**
     * Last second sent by the loop; starts at -1 so the first reading, even 0, is sent.
     */
    private int mLastRecordedSecond = -1;

    public HistoryApiHelper(String userId, String playerKs, String entryId, String categoryId, String serviceUrl, long durationMs,
                            Context context, PlayerPositionListener positionListener) {
        mUserId = userId;
        mEntryId = entryId;
        mCategoryId = categoryId;
        mDurationMs = durationMs;
        mPositionListener = positionListener;
        // The client is built once from the player ks and the service URL given here, not from the
        // app config.
        mClient = ApiHelper.getClient(playerKs, serviceUrl);
        if (mPositionListener != null) {
            getUserEntryFromBE();
            // The first position goes out 10 s after construction, and only if the record id has
            // arrived by then.
            mHandler.postDelayed(mRecordPositionRunnable, UPDATE_INTERVAL_MS);
        }
    }

    public interface OnResumePositionListener {
        void onResumePosition(int second);
    }

    /**
     * Reads the user's view history of the entry; the listener hears on the main thread the
     * second to resume from: the one reached, or 0 when there is no record, it is complete or the
     * read failed.
     */
    public static void getResumePosition(String userId, String playerKs, String entryId, String serviceUrl, OnResumePositionListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Uses a fresh client for this one call; the answer is moved to the main thread before the
        // listener runs.
        APIOkRequestsExecutor.getExecutor().queue(UserEntryService.list(filter(userId, entryId)).setCompletion(response -> {
            List<UserEntry> userEntries = response.results != null ? response.results.getObjects() : null;
            // Only the first record returned is read.
            ViewHistoryUserEntry record = userEntries != null && !userEntries.isEmpty() ? (ViewHistoryUserEntry) userEntries.get(0) : null;
            // A record at second 125 with status started resumes at 125; the same record marked
            // complete resumes at 0.
            int second = record == null || record.getLastTimeReached() == null
                    || KMSUserEntry.PLAYBACK_COMPLETE.equals(record.getExtendedStatus()) ? 0 : record.getLastTimeReached();
            handler.post(() -> listener.onResumePosition(second));
        }).build(ApiHelper.getClient(playerKs, serviceUrl)));
    }

    private static ViewHistoryUserEntryFilter filter(String userId, String entryId) {
        ViewHistoryUserEntryFilter filter = new ViewHistoryUserEntryFilter();
        filter.setUserIdEqual(userId);
        filter.setEntryIdEqual(entryId);
        return filter;
    }

    public void getUserEntryFromBE() {
        // The first matching record is reused. No record on a successful answer creates one, while
        // a failed answer does neither, leaving the id null so the loop and a parked end keep
        // waiting.
        APIOkRequestsExecutor.getExecutor().queue(UserEntryService.list(filter(mUserId, mEntryId)).setCompletion(response -> {
            List<UserEntry> userEntries = response.results != null ? response.results.getObjects() : null;
            if (userEntries != null && !userEntries.isEmpty()) {
                onUserEntry(userEntries.get(0).getId());
                // Without a position listener, an existing record only has its status set to
                // viewed and keeps its recorded second.
                if (mPositionListener == null) {
                    update(null, KMSUserEntry.PLAYBACK_VIEWED);
                }
            } else if (response.isSuccess()) {
                addUserEntry();
            }
        }).build(mClient));
    }

    private void addUserEntry() {
        ViewHistoryUserEntry userEntry = new ViewHistoryUserEntry();
        userEntry.setEntryId(mEntryId);
        userEntry.setUserId(mUserId);
        userEntry.setPlaybackContext(mCategoryId);
        userEntry.setLastTimeReached(0);
        // A new record starts at second 0, as viewed for an entry without a position listener and
        // as started otherwise.
        userEntry.setExtendedStatus(mPositionListener == null ? KMSUserEntry.PLAYBACK_VIEWED : KMSUserEntry.PLAYBACK_STARTED);
        APIOkRequestsExecutor.getExecutor().queue(UserEntryService.add(userEntry).setCompletion(response -> {
            if (response.results != null) {
                onUserEntry(response.results.getId());
            }
        }).build(mClient));
    }

    /**
     * Synchronized with onPlayerEnded, so an end either is parked before this check and sent here,
     * or sees the id and is sent directly.
     */
    private synchronized void onUserEntry(Integer userEntryId) {
        mUserEntryId = userEntryId;
        if (mIsEndedPending) {
            mIsEndedPending = false;
            update(mEndedSecond, KMSUserEntry.PLAYBACK_COMPLETE);
        }
    }

    private void recordPosition() {
        // A reading of 65400 from the listener becomes second 65.
        int second = (int) (mPositionListener.getPlayerCurrentPosition() / 1000);
        // Skipped while the id is unknown or the player has not moved a whole second, e.g. while
        // paused; the loop reschedules either way.
        if (mUserEntryId != null && second != mLastRecordedSecond) {
            mLastRecordedSecond = second;
            update(second, null);
        }
        mHandler.postDelayed(mRecordPositionRunnable, UPDATE_INTERVAL_MS);
    }

    public synchronized void onPlayerEnded() {
        // Without a listener, the duration stands for the end position: 30000 gives second 30.
        int second = (int) ((mPositionListener != null ? mPositionListener.getPlayerCurrentPosition() : mDurationMs) / 1000);
        // With no record id yet, the second is kept for onUserEntry to send; a second end before
        // that overwrites it.
        if (mUserEntryId == null) {
            mEndedSecond = second;
            mIsEndedPending = true;
        } else {
            update(second, KMSUserEntry.PLAYBACK_COMPLETE);
        }
    }

    /**
     * Stops recording the position (the player is gone).
     */
    public void stop() {
        // Only the loop stops; requests already queued and a parked end update still go out.
        mHandler.removeCallbacks(mRecordPositionRunnable);
    }

    /**
     * Only the values given are changed on the server.
     */
    private void update(Integer lastTimeReached, String extendedStatus) {
        // For example, update(null, PLAYBACK_VIEWED) changes the status and keeps the recorded
        // second.
        ViewHistoryUserEntry userEntry = new ViewHistoryUserEntry();
        userEntry.setLastTimeReached(lastTimeReached);
        userEntry.setExtendedStatus(extendedStatus);
        // The request is queued with no completion, so its result is not checked.
        APIOkRequestsExecutor.getExecutor().queue(UserEntryService.update(mUserEntryId, userEntry).build(mClient));
    }
}
