/*
 * Parses playlists from JSON and can split them into a leading mandatory part of up to
 * NUM_OF_MANDATORY_PLAYLISTS items and a secondary rest, or join two lists. The source array is
 * kept so the parsed list can be rebuilt later. Lists made by splitting or merging come from the
 * private constructor, so they have mTotalCount 0 and no saved array.
 */
package com.evvania.insightmediaconnect.kmssdk.Models.ListResponse;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSPlaylist;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KMSPlaylistList extends KMSListResponse {
    public static final int NUM_OF_MANDATORY_PLAYLISTS = 3;
    /**
     * Kept for resetPlaylist to reparse; it is null in lists built by the private constructor.
     */
    private JSONArray mOriginalJsonArray;

    public KMSPlaylistList() {
        this.objects = new ArrayList<>();
    }

    private KMSPlaylistList(ArrayList<KMSPlaylist> sublist) {
        this.objects = sublist;
    }

    @Override
    public void initWithJson(JSONObject jsonResult) {
        JSONArray objectsJson = jsonResult.optJSONArray(JSON_OBJECTS);
        initWithJson(objectsJson, jsonResult.optInt(JSON_TOTAL_COUNT));
    }

    public void initWithJson(JSONArray objectsJson, int totalCount) {

        ArrayList<KMSBaseModel> playlists = new ArrayList<>();
        if (objectsJson != null) {
            for (int i = 0; i < objectsJson.length(); ++i) {
                JSONObject playlistJson = objectsJson.optJSONObject(i);
                KMSPlaylist playlist = new KMSPlaylist();
                playlist.initWithJson(playlistJson);
                playlists.add(playlist);

            } 

        }
        mOriginalJsonArray = objectsJson;
        objects = playlists;

        mTotalCount = totalCount;
    }

    /**
     * Reparses the saved array into new KMSPlaylist objects, undoing merges; on a split or merged
     * list the array is null, so the list becomes empty.
     */
    public void resetPlaylist() {
        initWithJson(mOriginalJsonArray, mTotalCount);
    }

    /**
     * A null isMandatory throws when unboxed.
     */
    public KMSPlaylistList getPartlyPlaylistlist(Boolean isMandatory) {
        ArrayList<KMSPlaylist> sublist = new ArrayList<>();

        // Gets mandatorty playlist
        if (isMandatory) {
            // With 5 playlists, mandatory gives items 0–2 and secondary gives items 3–4; with 2,
            // mandatory gives both and secondary is empty.
            int toIndex = (objects.size() < NUM_OF_MANDATORY_PLAYLISTS ? objects.size() : NUM_OF_MANDATORY_PLAYLISTS);
            // Copying the subList keeps the new list from sharing structure with this one.
            sublist = new ArrayList<>((List<KMSPlaylist>) objects.subList(0, toIndex));
        } else {
            //Gets secondary playlist
            if (objects.size() > NUM_OF_MANDATORY_PLAYLISTS)
                 sublist = new ArrayList<>((List<KMSPlaylist>) objects.subList(NUM_OF_MANDATORY_PLAYLISTS, objects.size()));
        }

        return new KMSPlaylistList(sublist);
    }

    /**
     * Appends to this object's own list and wraps that same list, so this object and the result
     * share it. Both lists must be ArrayLists for the casts to succeed.
     */
    public KMSPlaylistList mergePlaylistlist(KMSPlaylistList newPlaylistList) {

        ArrayList<KMSPlaylist> newPlaylists = (ArrayList<KMSPlaylist>) newPlaylistList.objects;
        ArrayList<KMSPlaylist> mergedList = (ArrayList<KMSPlaylist>) this.objects;
        mergedList.addAll(newPlaylists);
        return new KMSPlaylistList(mergedList);

    }
}
