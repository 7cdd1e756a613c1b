// Stand-in for the API client's cue point filter type (the real client is not available here).
package com.kaltura.client.types;

import com.kaltura.client.enums.CuePointType;

public class CuePointFilter extends ObjectBase {
    private String mEntryIdEqual;
    private CuePointType mCuePointTypeEqual;

    public String getEntryIdEqual() {
        return mEntryIdEqual;
    }

    public void setEntryIdEqual(String entryIdEqual) {
        mEntryIdEqual = entryIdEqual;
    }

    public CuePointType getCuePointTypeEqual() {
        return mCuePointTypeEqual;
    }

    public void setCuePointTypeEqual(CuePointType cuePointTypeEqual) {
        mCuePointTypeEqual = cuePointTypeEqual;
    }
}
