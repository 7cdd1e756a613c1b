package com.evvania.insightmediaconnect.kmsapplication.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSPlaylistsController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSPlaylistList;

/**
 * Fetches the entries of home playlists, filling the given KMSPlaylist objects in place, and
 * reports on the main thread. Rows page on with the default page size, so the first page keeps it
 * too; the int argument (10 or 0 at the callers) has no use here.
 */
public class FetchHomePlaylistsTask extends AsyncTask<String, Void, Void> {

    private final Context mContext;
    private final KMSPlaylistList mPlaylists;
    private final OnFetchHomePlaylistsListener mListener;

    /**
     * The application context keeps the task from holding an activity.
     */
    public FetchHomePlaylistsTask(Context context, KMSPlaylistList playlists, int flags, OnFetchHomePlaylistsListener listener) {
        mContext = context.getApplicationContext();
        mPlaylists = playlists;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        // The controller chains its requests and answers on the main thread; an empty list
        // answers at once, so the call itself is made there too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
        return null;
    }

    private void fetch() {
        // The playlists passed in are filled in place, and the default filter keeps the default
        // page size.
        KMS.getInstance(mContext).getPlaylistsController().getHomePlaylists(mPlaylists, new KMSFilter(), new KMSPlaylistsController.OnGetHomePlaylistsListener() {
            @Override
            public void onGetHomePlaylistsCompleted(KMSPlaylistList playlists) {
                mListener.onFetchHomePlaylistsListenerCompleted(playlists);
            }

            @Override
            public void onGetHomePlaylistsProgress(int completedNum) {
                mListener.onFetchHomePlaylistsListenerProgress(completedNum);
            }

            @Override
            public void onGetHomePlaylistsFailed() {
                mListener.onFetchHomePlaylistsListenerFailed();
            }
        });
    }

    public interface OnFetchHomePlaylistsListener {
        void onFetchHomePlaylistsListenerCompleted(KMSPlaylistList playlistList);

        void onFetchHomePlaylistsListenerFailed();

        void onFetchHomePlaylistsListenerProgress(int completedNum);
    }
}
