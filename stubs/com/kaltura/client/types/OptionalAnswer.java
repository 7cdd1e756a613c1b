// Stand-in for the API client's quiz optional answer type (the real client is not available here).
package com.kaltura.client.types;

public class OptionalAnswer extends ObjectBase {
    private String mKey;
    private String mText;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
