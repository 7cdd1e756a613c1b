/*
 * Holds a category that can be a publish target, with its id, name and a selection flag read from
 * JSON. The flag can also be toggled locally.
 */
package com.evvania.insightmediaconnect.kmssdk.Models.Publish;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;

import org.json.JSONObject;

/**
 * A category an entry can be published to; publishStatus is true while it is selected.
 */
public class KMSPublishCategory extends KMSBaseModel {
    private String mId;
    private String mName;
    private boolean mPublishStatus;

    @Override
    public void initWithJson(JSONObject json) {
        mId = json.optString("id");
        mName = json.optString("name");
        // An absent publishStatus means the category is not selected.
        mPublishStatus = json.optBoolean("publishStatus");
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public boolean isPublishStatus() {
        return mPublishStatus;
    }

    /**
     * Updates this object only; nothing here tells the server.
     */
    public void setPublishStatus(boolean publishStatus) {
        mPublishStatus = publishStatus;
    }
}
