// Stand-in for the player SDK's Kava analytics plugin config: keeps its values.
package com.kaltura.playkit.plugins.kava;

public class KavaAnalyticsConfig {

    /**
     * In this stub the base URL starts out null. The SDK's config starts with a default analytics
     * URL.
     */
    private String mBaseUrl;
    private int mPartnerId;
    private int mUiConfId;
    private String mKs;
    private String mApplicationVersion;
    private String mPlaylistId;
    private String mPlaybackContext;
    private String mReferrer;

    public KavaAnalyticsConfig setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
        return this;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public KavaAnalyticsConfig setPartnerId(int partnerId) {
        mPartnerId = partnerId;
        return this;
    }

    public int getPartnerId() {
        return mPartnerId;
    }

    public KavaAnalyticsConfig setUiConfId(int uiConfId) {
        mUiConfId = uiConfId;
        return this;
    }

    public int getUiConfId() {
        return mUiConfId;
    }

    public KavaAnalyticsConfig setKs(String ks) {
        mKs = ks;
        return this;
    }

    public String getKs() {
        return mKs;
    }

    public KavaAnalyticsConfig setApplicationVersion(String applicationVersion) {
        mApplicationVersion = applicationVersion;
        return this;
    }

    public String getApplicationVersion() {
        return mApplicationVersion;
    }

    public KavaAnalyticsConfig setPlaylistId(String playlistId) {
        mPlaylistId = playlistId;
        return this;
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public KavaAnalyticsConfig setPlaybackContext(String playbackContext) {
        mPlaybackContext = playbackContext;
        return this;
    }

    public String getPlaybackContext() {
        return mPlaybackContext;
    }

    public KavaAnalyticsConfig setReferrer(String referrer) {
        mReferrer = referrer;
        return this;
    }

    public String getReferrer() {
        return mReferrer;
    }
}
