/*
 * Parses a JSON response into a list of KMSEntry objects and exposes it with that element type.
 * The list can also be extended from an existing ArrayList.
 */
package com.evvania.insightmediaconnect.kmssdk.Models.ListResponse;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KMSEntriesList extends KMSListResponse {


    public KMSEntriesList() {
        objects = new ArrayList<>();
    }


    @Override
    public void initWithJson(JSONObject jsonResult) {
        JSONArray objectsJson = jsonResult.optJSONArray(JSON_OBJECTS);

        ArrayList<KMSBaseModel> entries = new ArrayList<>();
        // totalCount is read only when "objects" is present. Otherwise the list becomes empty and
        // mTotalCount keeps its previous value.
        if (objectsJson != null) {
            for (int i = 0; i < objectsJson.length(); ++i) {
                JSONObject entryJson = objectsJson.optJSONObject(i);
                KMSEntry entry = new KMSEntry();
                entry.initWithJson(entryJson);
                entries.add(entry);
            }

            mTotalCount = jsonResult.optInt(JSON_TOTAL_COUNT);
        }
        objects = entries;


    }

    @Override
    @SuppressWarnings("unchecked")
    public List<KMSEntry> getObjects() {
        // This cast holds only while every item added, including through createFromArrayList, is a
        // KMSEntry.
        return (List<KMSEntry>) objects;
    }

    /**
     * Appends to the existing items and sets the total to the new size; e.g. 5 parsed entries plus
     * a list of 3 gives 8, replacing the server's count.
     */
    public void createFromArrayList(ArrayList list) {
        objects.addAll(list);
        mTotalCount = objects.size();
    }
}
