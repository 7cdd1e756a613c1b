package com.evvania.insightmediaconnect.kmsapplication.services;

import android.content.Context;

import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;

/**
 * Fetches and caches the signed-in user's watch-later list.
 */
public class WatchLaterDataFetcher extends EntriesDataFetcher {

    /**
     * One shared instance, so every screen shares the same cached watch-later page.
     */
    private static final WatchLaterDataFetcher sInstance = new WatchLaterDataFetcher();

    public static WatchLaterDataFetcher getInstance() {
        return sInstance;
    }

    /**
     * A page of null or 1 is served from the shared cache once loaded.
     */
    public void fetchData(Context context, Integer page, NotifyDataInterface callback) {
        fetch(context, page, callback);
    }

    @Override
    protected void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getWatchLater(filter, listener);
    }
}
