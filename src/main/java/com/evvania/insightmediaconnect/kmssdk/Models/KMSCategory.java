/*
 * Holds a category's id, name and comments switch, read from JSON.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import org.json.JSONObject;

public class KMSCategory extends KMSBaseModel {
    private String mId;
    private String mName;
    private boolean mCommentsEnabled;

    @Override
    public void initWithJson(JSONObject json) {
        mId = json.optString("id");
        mName = json.optString("name");
        // A missing commentsEnabled key means comments are on, while a missing id or name becomes
        // an empty string.
        mCommentsEnabled = json.optBoolean("commentsEnabled", true);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isCommentsEnabledForCategory() {
        return mCommentsEnabled;
    }
}
