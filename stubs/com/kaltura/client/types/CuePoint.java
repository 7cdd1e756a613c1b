// Stand-in for the API client's cue point type (the real client is not available here).
package com.kaltura.client.types;

public class CuePoint extends ObjectBase {
    private String mId;
    private String mEntryId;
    private String mUserId;
    private Integer mStartTime;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getEntryId() {
        return mEntryId;
    }

    public void setEntryId(String entryId) {
        mEntryId = entryId;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public Integer getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Integer startTime) {
        mStartTime = startTime;
    }
}
