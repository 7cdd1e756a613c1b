/*
 * Builds a list of KMSChannel objects from a JSON response's "objects" array and records its
 * "totalCount". Each array element is parsed into a fresh KMSChannel, and the result replaces the
 * previous list.
 */
package com.evvania.insightmediaconnect.kmssdk.Models.ListResponse;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KMSChannelsList extends KMSListResponse {


    public KMSChannelsList() {
        this.objects = new ArrayList<>();
    }

    @Override
    public void initWithJson(JSONObject jsonResult) {
        ArrayList<KMSBaseModel> channels = new ArrayList<>();

        JSONArray objectsJson = jsonResult.optJSONArray(JSON_OBJECTS);

        // If "objects" is missing, objectsJson is null and the length call throws. The catch
        // prints the error, an empty list is stored and totalCount is still read. An error partway
        // through keeps the channels already parsed.
        try {
            for (int i = 0; i < objectsJson.length(); ++i) {
                JSONObject channelJson = objectsJson.optJSONObject(i);
                KMSChannel channel = new KMSChannel();
                channel.initWithJson(channelJson);
                channels.add(channel);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        objects = channels;
        mTotalCount = jsonResult.optInt(JSON_TOTAL_COUNT);

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < objects.size(); i++) {
            // The cast holds because initWithJson adds only KMSChannel items. Unlike the base
            // class, no newline separates the entries.
            KMSChannel channel = (KMSChannel) objects.get(i);
            sb.append(channel.toString());
        }
        sb.append("]");
        return sb.toString();
    }


}
