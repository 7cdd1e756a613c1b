/*
 * Base for fetchers of one per-user entry list; subclasses supply only the SDK call, through
 * request. fetch sends a null page or page 1 through a cache: a stored result answers at once, and
 * a request in flight adds the caller to its waiting list. Otherwise one request is started, and
 * every caller that joins before it answers gets the same result. Any other page skips both the
 * cache and the waiting list. clearCache drops the stored result and the link to any request in
 * flight.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.content.Context;

import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares one fetch of a user entry list among its callers and caches the first page. Other pages
 * are fetched for their caller alone. Runs on the main thread, where the SDK answers.
 */
public abstract class EntriesDataFetcher {

    /**
     * The first page from the last request that answered while still current; null before that and
     * after clearCache.
     */
    private KMSEntriesList mCachedData;
    /**
     * Callers waiting on the current first-page request; non-null only while one is in flight, and
     * the same list object that request's listener holds.
     */
    private List<NotifyDataInterface> mPending;

    protected abstract void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener);

    protected void fetch(Context context, Integer page, final NotifyDataInterface callback) {
        KMSFilter filter = new KMSFilter();
        // Page 2 gets setPage(2) and a request of its own; the answer is neither stored nor
        // shared, so two callers asking for page 2 cause two requests.
        if (page != null && page != 1) {
            filter.setPage(page);
            request(KMS.getInstance(context).getEntriesController(), filter, new KMSEntriesController.OnGetEntryListListener() {
                @Override
                public void onGetEntryListCompleted(KMSEntriesList entryList) {
                    if (callback != null) {
                        callback.dataLoadCompleted(entryList);
                    }
                }

                @Override
                public void onGetEntryListFailed() {
                    if (callback != null) {
                        callback.dataLoadFailed();
                    }
                }
            });
            return;
        }
        if (mCachedData != null) {
            if (callback != null) {
                callback.dataLoadCompleted(mCachedData);
            }
            return;
        }
        if (mPending == null) {
            // The local copy lets the listener tell afterwards whether its list is still the
            // current one.
            final List<NotifyDataInterface> pending = mPending = new ArrayList<>();
            request(KMS.getInstance(context).getEntriesController(), filter, new KMSEntriesController.OnGetEntryListListener() {
                @Override
                public void onGetEntryListCompleted(KMSEntriesList entryList) {
                    // A clearCache meanwhile (another user) keeps this answer out of the cache.
                    if (mPending == pending) {
                        mCachedData = entryList;
                        mPending = null;
                    }
                    // Waiters are notified even when the result was not cached, since they asked
                    // before any clear.
                    for (NotifyDataInterface waiting : pending) {
                        waiting.dataLoadCompleted(entryList);
                    }
                }

                @Override
                public void onGetEntryListFailed() {
                    if (mPending == pending) {
                        mPending = null;
                    }
                    for (NotifyDataInterface waiting : pending) {
                        waiting.dataLoadFailed();
                    }
                }
            });
        }
        // Reached both right after starting a request and when joining one already running; a null
        // callback still starts or joins the request but hears nothing.
        if (callback != null) {
            mPending.add(callback);
        }
    }

    /**
     * UploadMediaService calls this on the media fetcher after each upload; the next first-page
     * fetch then starts a new request, and an older request still answers its own waiters.
     */
    public void clearCache() {
        mCachedData = null;
        mPending = null;
    }

    public interface NotifyDataInterface {
        void dataLoadCompleted(KMSEntriesList data);

        void dataLoadFailed();
    }
}
