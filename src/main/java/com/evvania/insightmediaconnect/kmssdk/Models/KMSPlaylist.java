package com.evvania.insightmediaconnect.kmssdk.Models;

import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import org.json.JSONObject;

public class KMSPlaylist extends KMSBaseModel {
    private String mPlaylistId;
    private String mName;
    private String mType;
    private String mUrl;
    private String mFromChannel;
    private boolean mIsDetailsView;
    private KMSEntriesList mEntries;

    public KMSPlaylist() {
    }

    /**
     * Home playlists from the config carry no entries; they are filled in by the playlists
     * controller.
     */
    @Override
    public void initWithJson(JSONObject json) {
        mPlaylistId = json.optString("playlistId");
        mName = json.optString("name");
        mType = json.optString("type");
        mUrl = json.optString("url");
        // isNull covers both a missing key and JSON null, so either gives null instead of the
        // empty string optString returns for a missing key.
        mFromChannel = json.isNull("fromChannel") ? null : json.optString("fromChannel");
        mIsDetailsView = json.optBoolean("isDetailsView");
        // Without an "entries" object mEntries stays null until setEntries is called.
        JSONObject entries = json.optJSONObject("entries");
        if (entries != null) {
            mEntries = new KMSEntriesList();
            mEntries.initWithJson(entries);
        }
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public String getName() {
        return mName;
    }

    /**
     * "playlist", or "custom_channel" for a row that shows a channel (getPlaylistId() is then the
     * channel id).
     */
    public String getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The id of the channel the row comes from, or null.
     */
    public String getFromChannel() {
        return mFromChannel;
    }

    public boolean getIsDetailsView() {
        return mIsDetailsView;
    }

    public KMSEntriesList getEntries() {
        return mEntries;
    }

    /**
     * Replaces, not merges, any entries parsed from the JSON.
     */
    public void setEntries(KMSEntriesList entries) {
        mEntries = entries;
    }
}
