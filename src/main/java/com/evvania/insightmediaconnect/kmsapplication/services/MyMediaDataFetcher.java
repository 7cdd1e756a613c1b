/*
 * Singleton fetcher for the user's own entries. fetchData always passes a null page, so every call
 * goes through the cached first page. UploadMediaService clears that cache after each upload so
 * the list is fetched again, and request maps the filter to getMyMedia.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.content.Context;

import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;

/**
 * Fetches and caches the signed-in user's own entries.
 */
public class MyMediaDataFetcher extends EntriesDataFetcher {

    private static final MyMediaDataFetcher sInstance = new MyMediaDataFetcher();

    public static MyMediaDataFetcher getInstance() {
        return sInstance;
    }

    public void fetchData(Context context, NotifyDataInterface callback) {
        fetch(context, null, callback);
    }

    @Override
    protected void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getMyMedia(filter, listener);
    }
}
