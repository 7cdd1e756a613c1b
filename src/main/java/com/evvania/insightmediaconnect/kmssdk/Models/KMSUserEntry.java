/*
 * Holds one user's viewing record for an entry, parsed from JSON: the last time reached, a
 * playback context, an extended status and three ids. The object is Serializable, and initWithJson
 * fills all fields at once. The three public PLAYBACK_ string constants are not read anywhere in
 * this class.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import java.io.Serializable;

import org.json.JSONObject;

public class KMSUserEntry extends KMSBaseModel implements Serializable {
    public static final String PLAYBACK_STARTED = "viewHistory.PLAYBACK_STARTED";
    public static final String PLAYBACK_VIEWED = "viewHistory.VIEWED";
    public static final String PLAYBACK_COMPLETE = "viewHistory.PLAYBACK_COMPLETE";
    private static final String JSON_LAST_TIME_REACHED = "lastTimeReached";
    private static final String JSON_PLAYBACK_CONTEXT = "playbackContext";
    private static final String JSON_EXTENDED_STATUS = "extendedStatus";
    private static final String JSON_ENTRY_ID = "entryId";
    private static final String JSON_ID = "id";
    private static final String JSON_USER_ID = "userId";

    private int mLastTimeReached;
    private String mPlaybackContext;
    private String mExtendedStatus;
    private String mEntryId;
    private int mId;
    private String mUserId;


    public KMSUserEntry() {

    }

    /**
     * Missing keys become 0 for the numbers and "" for the strings, and a null object throws.
     * optInt truncates a fractional number, so a lastTimeReached of 12.7 becomes 12.
     */
    public void initWithJson(JSONObject object) {
        mLastTimeReached = object.optInt(JSON_LAST_TIME_REACHED);
        mPlaybackContext = object.optString(JSON_PLAYBACK_CONTEXT);
        mExtendedStatus = object.optString(JSON_EXTENDED_STATUS);
        mEntryId = object.optString(JSON_ENTRY_ID);
        mUserId = object.optString(JSON_USER_ID);
        mId = object.optInt(JSON_ID);
    }

public String getPlaybackContext() {
    return mPlaybackContext;
}

    public String getExtendedStatus() {
        return mExtendedStatus;
    }

    public int getLastTimeReached() {
        return mLastTimeReached;
    }

    public int getId() {
        return mId;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getEntryId() {
        return mEntryId;
    }
}
