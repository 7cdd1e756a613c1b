/*
 * Runs on the IntentService worker thread, asks the KMS channels controller for the first page of
 * channels, and hands the outcome to the ChannelsDataFetcher singleton. Every path ends in
 * dataLoadComplete or dataLoadFailed, which is what lets the fetcher clear its queued callbacks
 * and start later loads.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.app.IntentService;
import android.content.Intent;

import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSChannelsController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSChannelsList;

public class ChannelsIntentService extends IntentService {


    public ChannelsIntentService() {
        super("ChannelsIntentService");
    }

    public ChannelsIntentService(String name) {
        super(name);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        KMSChannelsController channelsController = KMS.getInstance(this).getChannelsController();
        // A missing controller is reported as a failure, so callbacks waiting in the fetcher are
        // still answered and its started flag is reset.
        if (channelsController != null) {
            KMSFilter filter = new KMSFilter();
            // Only page 1 is requested; the fetcher passes no page for channels.
            filter.setPage(1);
            channelsController.getChannelsList(filter, new KMSChannelsController.OnGetChannelListListener() {
                @Override
                public void onGetChannelListCompleted(KMSChannelsList responseList) {
                    ChannelsDataFetcher.getInstance().dataLoadComplete(responseList);
                }

                @Override
                public void onGetChannelListFailed() {
                    ChannelsDataFetcher.getInstance().dataLoadFailed();
                }
            });
        } else {
            ChannelsDataFetcher.getInstance().dataLoadFailed();
        }
    }
}
