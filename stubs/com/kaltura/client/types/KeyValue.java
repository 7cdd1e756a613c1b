// Stand-in for the API client's key/value pair type (the real client is not available here).
package com.kaltura.client.types;

public class KeyValue extends ObjectBase {
    private String mKey;
    private String mValue;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
