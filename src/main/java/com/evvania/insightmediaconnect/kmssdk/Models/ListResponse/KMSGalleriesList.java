/*
 * Parses a list response of galleries: each item of the objects array becomes a KMSGallery, and
 * the total count is read from the same object.
 */
package com.evvania.insightmediaconnect.kmssdk.Models.ListResponse;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGallery;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class KMSGalleriesList extends KMSListResponse {

    public KMSGalleriesList() {
        // Starts with an empty list, so objects is not null before initWithJson runs.
        objects = new ArrayList<>();
    }

    @Override
    public void initWithJson(JSONObject jsonResult) {
        JSONArray objectsJson = jsonResult.optJSONArray(JSON_OBJECTS);
        ArrayList<KMSBaseModel> galleries = new ArrayList<>();
        // A missing objects array leaves the new list empty. The list is built fresh and then
        // assigned, replacing any earlier content.
        for (int i = 0; objectsJson != null && i < objectsJson.length(); ++i) {
            KMSGallery gallery = new KMSGallery();
            gallery.initWithJson(objectsJson.optJSONObject(i));
            galleries.add(gallery);
        }
        objects = galleries;
        // Defaults to 0 when the count is missing.
        mTotalCount = jsonResult.optInt(JSON_TOTAL_COUNT);
    }
}
