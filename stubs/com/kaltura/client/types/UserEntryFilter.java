// Stand-in for the API client's user entry filter type (the real client is not available here).
package com.kaltura.client.types;

public class UserEntryFilter extends ObjectBase {
    private String mEntryIdEqual;
    private String mUserIdEqual;

    public String getEntryIdEqual() {
        return mEntryIdEqual;
    }

    public void setEntryIdEqual(String entryIdEqual) {
        mEntryIdEqual = entryIdEqual;
    }

    public String getUserIdEqual() {
        return mUserIdEqual;
    }

    public void setUserIdEqual(String userIdEqual) {
        mUserIdEqual = userIdEqual;
    }
}
