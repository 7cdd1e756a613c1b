/*
 * Reads a user's login state, permissions and identity from a JSON object and exposes them through
 * getters. Until initWithJson runs, the flags read false and the strings null. After it runs, any
 * missing key falls back to the opt default: false for the flags and "" for the strings. Comment
 * posting is reported as allowed only when the user is also logged in.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import org.json.JSONObject;

public class KMSUserAccess extends KMSBaseModel {
    private static final String JSON_USER_LOGGED_IN = "userLoggedIn";
    private static final String JSON_UPLOAD_ALLOWED = "uploadAllowed";
    private static final String JSON_CHANNELS_ALLOWED = "channelsAllowed";
    private static final String JSON_USER_ROLE = "userRole";
    private static final String JSON_USER_ID = "userId";
    private static final String JSON_USER_DISPLAY_NAME = "userDisplayName";
    private static final String JSON_IS_USER_ALLOWED_TO_POST_COMMENTS = "postCommentsAllowed";

    private boolean isUserLoggedIn;
    private boolean isUploadAllowed;
    private boolean isChannelsAllowed;
    private boolean isUserAllowedToPostComments;
    private String userRole;
    private String userId;
    private String userDisplayName;


    public KMSUserAccess() {

    }

    /**
     * Every field is overwritten on each call. There is no null check, so a null argument throws
     * NullPointerException.
     */
    public void initWithJson(JSONObject jsonResult) {
        isUserLoggedIn = jsonResult.optBoolean(JSON_USER_LOGGED_IN);
        isUploadAllowed = jsonResult.optBoolean(JSON_UPLOAD_ALLOWED);
        isChannelsAllowed = jsonResult.optBoolean(JSON_CHANNELS_ALLOWED);
        userId = jsonResult.optString(JSON_USER_ID);
        userDisplayName = jsonResult.optString(JSON_USER_DISPLAY_NAME);
        userRole = jsonResult.optString(JSON_USER_ROLE);
        isUserAllowedToPostComments = jsonResult.optBoolean(JSON_IS_USER_ALLOWED_TO_POST_COMMENTS);
    }

    public boolean isUserLoggedIn() {
        return isUserLoggedIn;
    }

    public boolean isChannelsAllowed() {
        return isChannelsAllowed;
    }

    public boolean isUploadAllowed() {
        return isUploadAllowed;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    /**
     * The comment-posting flag is not included in this text.
     */
    @Override
    public String toString() {
        return "KMSUserAccess{" +
                "isUserLoggedIn=" + isUserLoggedIn +
                ", isChannelsAllowed=" + isChannelsAllowed +
                ", isUploadAllowed=" + isUploadAllowed +
                ", userRole='" + userRole + '\'' +
                ", userId='" + userId + '\'' +
                ", userDisplayName='" + userDisplayName + '\'' +
                '}';
    }

    /**
     * Both flags must be set, so {"postCommentsAllowed":true,"userLoggedIn":false} still yields
     * false.
     */
    public boolean isUserAllowedToPostComments() {
        return isUserAllowedToPostComments && isUserLoggedIn();
    }
}
