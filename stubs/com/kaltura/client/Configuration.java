// Stand-in for the API client's connection Configuration (the real client is not available here).
package com.kaltura.client;

public class Configuration {
    private String mEndpoint;

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }
}
