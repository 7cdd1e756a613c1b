// Stand-in for the API client's flavor asset filter type (the real client is not available here).
package com.kaltura.client.types;

public class FlavorAssetFilter extends ObjectBase {
    private String mEntryIdEqual;

    public String getEntryIdEqual() {
        return mEntryIdEqual;
    }

    public void setEntryIdEqual(String entryIdEqual) {
        mEntryIdEqual = entryIdEqual;
    }
}
