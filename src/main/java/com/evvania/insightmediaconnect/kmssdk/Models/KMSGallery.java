/*
 * Holds a gallery's id, name and parent id read from JSON, so galleries can be linked to their
 * parents.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import org.json.JSONObject;

public class KMSGallery extends KMSBaseModel {
    private String mId;
    private String mName;
    private String mParentId;

    @Override
    public void initWithJson(JSONObject json) {
        mId = json.optString("id");
        mName = json.optString("name");
        // A top-level gallery has no parent.
        mParentId = json.isNull("parentId") ? null : json.optString("parentId");
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    /**
     * Null when parentId is absent or JSON null; any other value comes back as a string.
     */
    public String getParentId() {
        return mParentId;
    }
}
