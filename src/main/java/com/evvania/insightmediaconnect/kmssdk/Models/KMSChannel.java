/*
 * Holds a channel's id, name, description and thumbnail URL read from JSON, plus an optional
 * nested entries list that KMSEntriesList parses from the same object.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import org.json.JSONObject;

public class KMSChannel extends KMSBaseModel {
    private String mId;
    private String mName;
    private String mDescription;
    private String mThumbnailUrl;
    private KMSEntriesList mEntries;

    public KMSChannel() {
    }

    /**
     * Channels in a channel list carry no entries; getChannel returns one page of them.
     */
    @Override
    public void initWithJson(JSONObject json) {
        mId = json.optString("id");
        mName = json.optString("name");
        mDescription = json.optString("description");
        mThumbnailUrl = json.optString("thumbnailUrl");
        // optJSONObject returns null when the key is absent or is not an object. mEntries is then
        // left unset, which is null on a fresh instance, so callers of getEntries must check for
        // null.
        JSONObject entries = json.optJSONObject("entries");
        if (entries != null) {
            mEntries = new KMSEntriesList();
            mEntries.initWithJson(entries);
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public KMSEntriesList getEntries() {
        return mEntries;
    }

    @Override
    public String toString() {
        return "KMSChannel{id='" + mId + "', name='" + mName + "'}";
    }
}
