// Stand-in for the API client's Client (the real client is not available here).
package com.kaltura.client;

public class Client {
    private Configuration mConnectionConfiguration;
    private String mKs;

    public Client() {
        this(new Configuration());
    }

    public Client(Configuration configuration) {
        mConnectionConfiguration = configuration;
    }

    public Configuration getConnectionConfiguration() {
        return mConnectionConfiguration;
    }

    public void setConnectionConfiguration(Configuration configuration) {
        mConnectionConfiguration = configuration;
    }

    public String getKs() {
        return mKs;
    }

    public void setKs(String ks) {
        mKs = ks;
    }
}
