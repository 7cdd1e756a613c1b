/*
 * Holds a list of KMSComment objects parsed from a JSON response together with the server's total
 * count. The list can also be copied from another list, and the count can be raised by one.
 */
package com.evvania.insightmediaconnect.kmssdk.Models.ListResponse;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSComment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KMSCommentsList extends KMSListResponse {

    public KMSCommentsList() {
        objects = new ArrayList<>();
    }

    /**
     * The copy gets its own ArrayList holding the same comment objects, so adding to one list does
     * not change the other. With a null argument, objects stays null and size() returns 0.
     */
    public KMSCommentsList(KMSCommentsList commentsList) {
        if (commentsList != null) {
            this.objects = new ArrayList<>(commentsList.getObjects());
            this.mTotalCount = commentsList.getTotalCount();
        }
    }


    /**
     * Null input changes nothing. A missing "objects" array yields an empty list, while totalCount
     * is still read and defaults to 0.
     */
    public void initWithJson(JSONObject jsonResult) {

        if (jsonResult != null) {
            JSONArray objectsJson = jsonResult.optJSONArray(JSON_OBJECTS);

            ArrayList<KMSBaseModel> comments = new ArrayList<>();
            if (objectsJson != null) {
                for (int i = 0; i < objectsJson.length(); ++i) {
                    JSONObject commentJson = objectsJson.optJSONObject(i);
                    KMSComment comment = new KMSComment();
                    comment.initWithJson(commentJson);
                    comments.add(comment);

                }
            }

            objects = comments;
            mTotalCount = jsonResult.optInt(JSON_TOTAL_COUNT);
        }
    }

    /**
     * Raises only the count; the list itself is left unchanged.
     */
    public void incTotalCount() {
        mTotalCount++;
    }
}
