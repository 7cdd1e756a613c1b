/*
 * Runs on the IntentService worker thread and loads the playlist named "continue_watching" for the
 * page given in the intent, defaulting to 1. The playlist's entries go to
 * ContinueWatchingDataFetcher through dataLoadComplete; a null playlist or a failed request goes
 * through dataLoadFailed, so the fetcher's waiting callbacks are answered in both cases.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.app.IntentService;
import android.content.Intent;

import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSPlaylistsController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSPlaylist;

public class ContinueWatchingIntentService extends IntentService {


    public ContinueWatchingIntentService() {
        super("ContinueWatchingIntentService");
    }

    public ContinueWatchingIntentService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        KMSFilter filter = new KMSFilter();
        filter.setPage(intent.getIntExtra("page", 1));

        KMSPlaylistsController playlistsController = KMS.getInstance(this).getPlaylistsController();
        playlistsController.getPlaylist("continue_watching", filter, new KMSPlaylistsController.OnGetPlaylistListener() {
            @Override
            public void onGetPlaylistCompleted(KMSPlaylist playlist) {
                // A completed call with no playlist is treated as a failure rather than passing on
                // an empty result.
                if (playlist != null) {
                    ContinueWatchingDataFetcher.getInstance().dataLoadComplete(playlist.getEntries());
                } else {
                    ContinueWatchingDataFetcher.getInstance().dataLoadFailed();
                }
            }

            @Override
            public void onGetPlaylistFailed() {
                ContinueWatchingDataFetcher.getInstance().dataLoadFailed();
            }
        });


    }
}
