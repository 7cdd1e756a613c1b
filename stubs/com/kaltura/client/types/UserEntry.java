// Stand-in for the API client's user entry type (the real client is not available here).
package com.kaltura.client.types;

import com.kaltura.client.enums.UserEntryStatus;

/**
 * Carries fewer fields than the client's class, which also has a partner id and a type.
 */
public class UserEntry extends ObjectBase {
    private Integer mId;
    private String mEntryId;
    private String mUserId;
    private UserEntryStatus mStatus;
    private Long mCreatedAt;
    private Long mUpdatedAt;

    public Integer getId() {
        return mId;
    }

    public void setId(Integer id) {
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

    public UserEntryStatus getStatus() {
        return mStatus;
    }

    public void setStatus(UserEntryStatus status) {
        mStatus = status;
    }

    public Long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Long createdAt) {
        mCreatedAt = createdAt;
    }

    public Long getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Long updatedAt) {
        mUpdatedAt = updatedAt;
    }
}
