/*
 * Holds the app-wide settings read from one JSON object: the partner and player config ids, the
 * service and CDN base URLs, the feature switches and the home page playlists. A switch whose key
 * is absent defaults to false, and a string whose key is absent becomes empty. The home playlists
 * live in one final KMSPlaylistList. Each initWithJson call passes the new array to that same
 * object instead of replacing it, so references taken earlier through getHomePlaylists point at
 * the object that gets the new data.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSPlaylistList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KMSConfig extends KMSBaseModel {
    private String mPartnerId;
    private String mUiConfId;
    private String mServiceUrl;
    private String mSecuredCDNUrl;
    private boolean mLikeEnabled;
    private boolean mWatchLaterEnabled;
    private boolean mHidePublisherName;
    private boolean mShowViews;
    private boolean mCommentsEnabled;
    private boolean mShowMySubscriptionSection;
    private boolean mUploadEnabled;
    private boolean mHistoryEnabled;
    private boolean mPlayerAutoPlayOnLoad;
    private final KMSPlaylistList mHomePlaylists = new KMSPlaylistList();

    @Override
    public void initWithJson(JSONObject json) {
        mPartnerId = json.optString("partnerId");
        mUiConfId = json.optString("uiConfId");
        mServiceUrl = json.optString("serviceUrl");
        // The JSON key is spelled securedCdnUrl, unlike the field and getter, so renaming one side
        // alone breaks the lookup.
        mSecuredCDNUrl = json.optString("securedCdnUrl");
        mLikeEnabled = json.optBoolean("likeEnabled");
        mWatchLaterEnabled = json.optBoolean("watchLaterEnabled");
        mHidePublisherName = json.optBoolean("hidePublisherName");
        mShowViews = json.optBoolean("showViews");
        mCommentsEnabled = json.optBoolean("commentsEnabled");
        mShowMySubscriptionSection = json.optBoolean("showMySubscriptionSection");
        mUploadEnabled = json.optBoolean("uploadEnabled");
        mHistoryEnabled = json.optBoolean("historyEnabled");
        mPlayerAutoPlayOnLoad = json.optBoolean("playerAutoPlayOnLoad");
        JSONArray homePlaylists = json.optJSONArray("homePlaylists");
        // A missing or non-array homePlaylists value comes back as null. The ternary skips
        // length() on null and passes a count of 0 along with it.
        mHomePlaylists.initWithJson(homePlaylists, homePlaylists == null ? 0 : homePlaylists.length());
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getUiConfId() {
        return mUiConfId;
    }

    /**
     * The API endpoint.
     */
    public String getServiceUrl() {
        return mServiceUrl;
    }

    /**
     * Base URL of the media provider.
     */
    public String getSecuredCDNUrl() {
        return mSecuredCDNUrl;
    }

    public boolean isLikeEnabled() {
        return mLikeEnabled;
    }

    public boolean isWatchLaterEnabled() {
        return mWatchLaterEnabled;
    }

    public boolean isHidePublisherName() {
        return mHidePublisherName;
    }

    public boolean showViews() {
        return mShowViews;
    }

    public boolean isCommentsEnabled() {
        return mCommentsEnabled;
    }

    public boolean isShowMySubscriptionSection() {
        return mShowMySubscriptionSection;
    }

    public boolean isUploadEnabled() {
        return mUploadEnabled;
    }

    public boolean isHistoryEnabled() {
        return mHistoryEnabled;
    }

    public boolean getPlayerAutoPlayOnLoad() {
        return mPlayerAutoPlayOnLoad;
    }

    /**
     * Always the same instance; its playlists have no entries until the playlists controller
     * fills them.
     */
    public KMSPlaylistList getHomePlaylists() {
        return mHomePlaylists;
    }
}
