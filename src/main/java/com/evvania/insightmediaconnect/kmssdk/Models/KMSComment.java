/*
 * Holds one comment on an entry, read from JSON: its id, the entry and author ids, the author's
 * display name, the text and the creation time.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import org.json.JSONObject;

public class KMSComment extends KMSBaseModel {
    private String mId;
    private String mEntryId;
    private String mUserId;
    private String mUserDisplayName;
    private String mText;
    private long mCreatedAt;

    @Override
    public void initWithJson(JSONObject json) {
        mId = json.optString("id");
        mEntryId = json.optString("entryId");
        mUserId = json.optString("userId");
        mUserDisplayName = json.optString("userDisplayName");
        mText = json.optString("text");
        // A missing createdAt yields 0, which reads as the epoch itself rather than as unknown, so
        // callers cannot tell the two apart.
        mCreatedAt = json.optLong("createdAt");
    }

    public String getId() {
        return mId;
    }

    public String getEntryId() {
        return mEntryId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserDisplayName() {
        return mUserDisplayName;
    }

    public String getText() {
        return mText;
    }

    /**
     * Seconds since the epoch.
     */
    public long getCreatedAt() {
        return mCreatedAt;
    }
}
