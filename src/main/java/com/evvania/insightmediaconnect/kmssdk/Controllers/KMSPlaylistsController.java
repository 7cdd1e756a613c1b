package com.evvania.insightmediaconnect.kmssdk.Controllers;

import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSPlaylist;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSPlaylistList;

import org.json.JSONObject;

/**
 * Playlist requests. Every callback comes on the main thread.
 */
public class KMSPlaylistsController extends KMSBaseController {

    public KMSPlaylistsController(KMS kms) {
        super(kms);
    }

    /**
     * One page of a playlist's entries. "continue_watching" is the signed-in user's unfinished
     * history.
     */
    public void getPlaylist(String playlistId, KMSFilter filter, final OnGetPlaylistListener listener) {
        mKms.request("playlist/get", params(filter, "playlistId", playlistId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                KMSPlaylist playlist = new KMSPlaylist();
                playlist.initWithJson((JSONObject) result);
                listener.onGetPlaylistCompleted(playlist);
            }

            @Override
            public void onError(String code) {
                listener.onGetPlaylistFailed();
            }
        });
    }

    /**
     * Fills the entries of each playlist in the list in place (the first page, filter sized),
     * one playlist after the other; "custom_channel" rows get their channel's entries.
     */
    public void getHomePlaylists(KMSPlaylistList playlists, KMSFilter filter, OnGetHomePlaylistsListener listener) {
        fetchHomePlaylist(playlists, 0, filter, listener);
    }

    private void fetchHomePlaylist(final KMSPlaylistList playlists, final int index, final KMSFilter filter, final OnGetHomePlaylistsListener listener) {
        if (index >= playlists.size()) {
            listener.onGetHomePlaylistsCompleted(playlists);
            return;
        }
        final KMSPlaylist playlist = (KMSPlaylist) playlists.getObjects().get(index);
        boolean isChannel = "custom_channel".equals(playlist.getType());
        JSONObject params = params(filter, isChannel ? "channelId" : "playlistId", playlist.getPlaylistId());
        mKms.request(isChannel ? "channel/get" : "playlist/get", params, new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                KMSEntriesList entries = new KMSEntriesList();
                JSONObject entriesJson = ((JSONObject) result).optJSONObject("entries");
                if (entriesJson != null) {
                    entries.initWithJson(entriesJson);
                }
                playlist.setEntries(entries);
                listener.onGetHomePlaylistsProgress(index + 1);
                fetchHomePlaylist(playlists, index + 1, filter, listener);
            }

            @Override
            public void onError(String code) {
                listener.onGetHomePlaylistsFailed();
            }
        });
    }

    public interface OnGetPlaylistListener {
        void onGetPlaylistCompleted(KMSPlaylist playlist);

        void onGetPlaylistFailed();
    }

    public interface OnGetHomePlaylistsListener {
        void onGetHomePlaylistsCompleted(KMSPlaylistList playlists);

        void onGetHomePlaylistsProgress(int completedNum);

        void onGetHomePlaylistsFailed();
    }
}
