// Stand-in for the API client's thumb (slide or chapter) cue point type (the real client is not available here).
package com.kaltura.client.types;

import com.kaltura.client.enums.ThumbCuePointSubType;

public class ThumbCuePoint extends CuePoint {
    private ThumbCuePointSubType mSubType;
    private String mTitle;
    private String mDescription;
    private String mAssetId;

    public ThumbCuePointSubType getSubType() {
        return mSubType;
    }

    public void setSubType(ThumbCuePointSubType subType) {
        mSubType = subType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public void setAssetId(String assetId) {
        mAssetId = assetId;
    }
}
