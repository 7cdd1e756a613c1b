/*
 * Holds one shared copy of the channel list and makes sure only one background load runs at a
 * time. fetchData answers from the cache when it can; otherwise it queues the callback and starts
 * ChannelsIntentService if no load is running. The service then calls dataLoadComplete or
 * dataLoadFailed, which notify and clear every queued callback and allow a new load. A semaphore
 * with one permit keeps these three calls from interleaving.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.content.Context;
import android.content.Intent;

import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSChannelsList;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class ChannelsDataFetcher {

    /**
     * Set when a service is started and cleared when a load ends, so callbacks that arrive
     * meanwhile only join the queue.
     */
    private boolean mServiceStarted = false;
    private final Semaphore mSemaphore = new Semaphore(1);

    //singleton
    static ChannelsDataFetcher _instance = new ChannelsDataFetcher();
    public static ChannelsDataFetcher getInstance() {
        return _instance;
    }

    ArrayList<ChannelsNotifyDataInterface> mCallBackList = null;

    public ChannelsDataFetcher() {
        mCallBackList = new ArrayList<>();
    }


    KMSChannelsList mCachedData = null;

    public void fetchData(Context context, ChannelsNotifyDataInterface callback) {

        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A null callback skips the cache branch even when data is cached, so it can start a fresh
        // load that refreshes the cache.
        if (mCachedData != null && callback != null) {
            callback.DataLoadCompleted(mCachedData);
        } else {
            if (callback != null) {
                mCallBackList.add(callback);
            }

            // With a null context no service is started; the queued callback waits for a load
            // started by a later call.
            if (!mServiceStarted && context != null) {
                mServiceStarted = true;
                Intent intent = new Intent(context, ChannelsIntentService.class);
                context.startService(intent);
            }
        }

        mSemaphore.release();

    }


    /**
     * Dropping the cache makes the next fetchData start a new load.
     */
    public void clearCache(){
        mCachedData = null;
    }



    public void dataLoadComplete(KMSChannelsList data){

        try { mSemaphore.acquire();
        } catch (InterruptedException e) {e.printStackTrace();}

        mCachedData = data;

        for (int i = 0; i < mCallBackList.size(); i++) {
            mCallBackList.get(i).DataLoadCompleted(mCachedData);
        }

        // Clearing the queue and the started flag lets the next fetchData begin a new load.
        mCallBackList.clear();
        mServiceStarted = false;

        mSemaphore.release();
    }


    /**
     * A failure leaves any cached list in place and only notifies the waiting callbacks.
     */
    public void dataLoadFailed(){

        try { mSemaphore.acquire();
        } catch (InterruptedException e) {e.printStackTrace();}

        for (int i = 0; i < mCallBackList.size(); i++) {
            mCallBackList.get(i).DataLoadFailed();
        }

        mCallBackList.clear();
        mServiceStarted = false;

        mSemaphore.release();
    }




    public interface ChannelsNotifyDataInterface {
        void DataLoadCompleted(KMSChannelsList data);
        void DataLoadFailed();
    }
}
