/*
 * Singleton fetcher for the user's viewing history. fetchData passes the page straight to the
 * shared logic, so a null page or page 1 is cached and shared while other pages are fetched every
 * time. request maps the filter to the controller's getMyHistory call.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.content.Context;

import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;

/**
 * Fetches and caches the signed-in user's viewing history.
 */
public class MyHistoryDataFetcher extends EntriesDataFetcher {

    private static final MyHistoryDataFetcher sInstance = new MyHistoryDataFetcher();

    public static MyHistoryDataFetcher getInstance() {
        return sInstance;
    }

    public void fetchData(Context context, Integer page, NotifyDataInterface callback) {
        fetch(context, page, callback);
    }

    @Override
    protected void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getMyHistory(filter, listener);
    }
}
