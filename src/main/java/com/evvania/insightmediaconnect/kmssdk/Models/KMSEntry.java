/*
 * Holds one media entry as read from JSON: its text fields, counts, type codes, flags, the entry's
 * session token, optional privileges and the ids of its source streams. Missing strings become
 * empty, missing numbers 0 and missing flags false. Setters let the app change the like,
 * watch-later, portrait and user-entry state on this object after a user action without reloading
 * the entry.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class KMSEntry extends KMSBaseModel {
    private String mId;
    private String mName;
    private String mDescription;
    private String mDisplayName;
    private String mThumbnailUrl;
    private String mReferenceId;
    private String mEntryPlayerKs;
    private String mTags;
    private long mCreatedAt;
    private int mDuration;
    private int mPlays;
    private int mMediaType;
    private int mType;
    private int mStatus;
    private int mLikes;
    /**
     * Defaults to 0 when the JSON has no userEntryId.
     */
    private int mUserEntryId;
    private boolean mIsQuizEntry;
    /**
     * Not read from JSON. Only setIsPortrait sets it, so it stays false until a caller does.
     */
    private boolean mIsPortrait;
    private boolean mDvrStatus;
    private boolean mIsLiked;
    private boolean mIsWatchLater;
    private boolean mIsCommentsEnabled;
    /**
     * Stays null unless the JSON has a privileges object.
     */
    private Map<String, Boolean> mPrivileges;
    /**
     * Created with the object, and initWithJson appends to it, so it is empty when the JSON has no
     * sourceIds.
     */
    private List<String> mSourceIds = new ArrayList<>();

    public KMSEntry() {
    }

    @Override
    public void initWithJson(JSONObject json) {
        mId = json.optString("id");
        mName = json.optString("name");
        mDescription = json.optString("description");
        mDisplayName = json.optString("displayName");
        mThumbnailUrl = json.optString("thumbnailUrl");
        mReferenceId = json.optString("referenceId");
        mEntryPlayerKs = json.optString("entryPlayerKs");
        mTags = json.optString("tags");
        // optLong and optInt give 0 for a missing value.
        mCreatedAt = json.optLong("createdAt");
        mDuration = json.optInt("duration");
        mPlays = json.optInt("plays");
        mMediaType = json.optInt("mediaType");
        mType = json.optInt("type");
        mStatus = json.optInt("status");
        mLikes = json.optInt("likes");
        mUserEntryId = json.optInt("userEntryId");
        mIsQuizEntry = json.optBoolean("isQuizEntry");
        mDvrStatus = json.optBoolean("dvrStatus");
        mIsLiked = json.optBoolean("liked");
        mIsWatchLater = json.optBoolean("watchLater");
        mIsCommentsEnabled = json.optBoolean("commentsEnabled");

        JSONObject privileges = json.optJSONObject("privileges");
        if (privileges != null) {
            mPrivileges = new HashMap<>();
            // Each key of the privileges object becomes a map entry. A value that optBoolean
            // cannot read as a boolean is stored as false.
            for (Iterator<String> keys = privileges.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mPrivileges.put(key, privileges.optBoolean(key));
            }
        }
        JSONArray sourceIds = json.optJSONArray("sourceIds");
        // The null check sits in the loop condition, so a missing sourceIds array adds nothing.
        // Items that are not strings are turned into text by optString.
        for (int i = 0; sourceIds != null && i < sourceIds.length(); i++) {
            mSourceIds.add(sourceIds.optString(i));
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * The publisher's name.
     */
    public String getDisplayName() {
        return mDisplayName;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * Seconds since the epoch.
     */
    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * In seconds.
     */
    public int getDuration() {
        return mDuration;
    }

    public int getPlays() {
        return mPlays;
    }

    /**
     * 1 video, 2 image, 5 audio, 201 live stream.
     */
    public int getMediaType() {
        return mMediaType;
    }

    /**
     * 1 media clip, 7 live stream, 1000 YouTube (plays getReferenceId()).
     */
    public int getType() {
        return mType;
    }

    /**
     * -1 conversion error, 1 converting, 2 ready.
     */
    public int getStatus() {
        return mStatus;
    }

    public boolean isQuizEntry() {
        return mIsQuizEntry;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    public void setIsPortrait(boolean isPortrait) {
        mIsPortrait = isPortrait;
    }

    public boolean getDvrStatus() {
        return mDvrStatus;
    }

    public String getReferenceId() {
        return mReferenceId;
    }

    /**
     * The session token for playing this entry and for API calls about it.
     */
    public String getEntryPlayerKs() {
        return mEntryPlayerKs;
    }

    /**
     * Comma separated; a 360 video carries the tag "360".
     */
    public String getTags() {
        return mTags;
    }

    public boolean isLiked() {
        return mIsLiked;
    }

    /**
     * Changes this object only; nothing here sends the change to the server.
     */
    public void setLiked(boolean liked) {
        mIsLiked = liked;
    }

    public int getLikes() {
        return mLikes;
    }

    public void setLikes(int likes) {
        mLikes = likes;
    }

    public boolean isWatchLater() {
        return mIsWatchLater;
    }

    public void setIsWatchLater(boolean isWatchLater) {
        mIsWatchLater = isWatchLater;
    }

    /**
     * Id of the watch-later record, the argument of removeFromWatchLater.
     */
    public int getUserEntryId() {
        return mUserEntryId;
    }

    public void setUserEntryId(int userEntryId) {
        mUserEntryId = userEntryId;
    }

    public boolean isCommentsEnabled() {
        return mIsCommentsEnabled;
    }

    /**
     * Keys "editable" and "publishable"; null when the server sent none.
     */
    public Map<String, Boolean> getPrivileges() {
        return mPrivileges;
    }

    /**
     * Entry ids of the streams of a multi-source entry (this entry first); empty otherwise.
     */
    public List<String> getSourceIds() {
        return mSourceIds;
    }
}
