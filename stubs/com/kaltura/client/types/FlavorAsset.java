// Stand-in for the API client's flavor asset (one rendition of an entry) type (the real client is not available here).
package com.kaltura.client.types;

public class FlavorAsset extends ObjectBase {
    private String mId;
    private String mEntryId;
    private Integer mWidth;
    private Integer mHeight;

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

    public Integer getWidth() {
        return mWidth;
    }

    public void setWidth(Integer width) {
        mWidth = width;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public void setHeight(Integer height) {
        mHeight = height;
    }
}
