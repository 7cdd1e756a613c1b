/*
 * Base for list responses: subclasses fill objects and mTotalCount from the JSON keys "objects"
 * and "totalCount". Callers read the items, how many are held and the server-side total.
 */
package com.evvania.insightmediaconnect.kmssdk.Models.ListResponse;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;

import java.util.List;

public abstract class KMSListResponse extends KMSBaseModel {
    protected static final String JSON_OBJECTS = "objects";
    protected static final String JSON_TOTAL_COUNT = "totalCount";
    protected int mTotalCount = 0;
    protected List<? extends KMSBaseModel> objects;

    public List<? extends KMSBaseModel> getObjects() {
        return objects;
    }

    /**
     * Counts the items held, which can be fewer than getTotalCount. A null list counts as 0.
     */
    public int size() {
        return objects == null ? 0 : objects.size();
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    /**
     * Prints one item per line between brackets; a null list throws here, even though size()
     * accepts it.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < objects.size(); i++) {
            sb.append(objects.get(i).toString());
            sb.append("\n");
        }

        sb.append("]");
        return sb.toString();
    }


}
