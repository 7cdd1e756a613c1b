/*
 * Keeps one shared copy of the continue-watching entries and coordinates a single background load
 * through ContinueWatchingIntentService. fetchData returns the cached list or queues its callback
 * and, if no load is running, starts the service with an optional page number. The service reports
 * back through dataLoadComplete or dataLoadFailed, which notify and clear every queued callback
 * and reset the started flag. A one-permit semaphore serialises these calls.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.content.Context;
import android.content.Intent;

import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class ContinueWatchingDataFetcher {

    private boolean mServiceStarted = false;
    private final Semaphore mSemaphore = new Semaphore(1);

    //singleton
    static ContinueWatchingDataFetcher _instance = new ContinueWatchingDataFetcher();
    public static ContinueWatchingDataFetcher getInstance() {
        return _instance;
    }

    ArrayList<ContinueWatchingNotifyDataInterface> mCallBackList = null;

    public ContinueWatchingDataFetcher() {
        mCallBackList = new ArrayList<>();
    }


    KMSEntriesList mCachedData = null;

    public void fetchData(Context context, Integer page, ContinueWatchingNotifyDataInterface callback) {

        try {
            mSemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A cached list is returned whatever page is asked for; the page only matters when a new
        // load is started.
        if (mCachedData != null && callback != null) {
            callback.continueWatchingDataLoadCompleted(mCachedData);
        } else {
            if (callback != null) {
                mCallBackList.add(callback);
            }

            // There is no null check on context here, so a caller that may trigger a load must
            // pass a non-null context.
            if (!mServiceStarted) {
                mServiceStarted = true;
                Intent intent = new Intent(context, ContinueWatchingIntentService.class);
                // Without the extra the service falls back to page 1.
                if (page != null) {
                    intent.putExtra("page", page);
                }
                context.startService(intent);
            }
        }

        mSemaphore.release();

    }


    public void clearCache(){
        mCachedData = null;
    }



    public void dataLoadComplete(KMSEntriesList data){

        try { mSemaphore.acquire();
        } catch (InterruptedException e) {e.printStackTrace();}

        // The new list replaces the cache before the waiting callbacks are notified, so fetchData
        // calls made afterwards get it directly.
        mCachedData = data;

        for (int i = 0; i < mCallBackList.size(); i++) {
            mCallBackList.get(i).continueWatchingDataLoadCompleted(mCachedData);
        }

        mCallBackList.clear();
        mServiceStarted = false;

        mSemaphore.release();
    }


    /**
     * On failure the cache is kept and every queued callback gets the failure notice.
     */
    public void dataLoadFailed(){

        try { mSemaphore.acquire();
        } catch (InterruptedException e) {e.printStackTrace();}

        for (int i = 0; i < mCallBackList.size(); i++) {
            mCallBackList.get(i).continueWatchingDataLoadFailed();
        }

        mCallBackList.clear();
        mServiceStarted = false;

        mSemaphore.release();
    }




    public interface ContinueWatchingNotifyDataInterface {
        void continueWatchingDataLoadCompleted(KMSEntriesList data);
        void continueWatchingDataLoadFailed();
    }
}
