// Stand-in for the API client's list result (the real client is not available here).
package com.kaltura.client.types;

import java.util.List;

public class ListResponse<T> {
    private final List<T> mObjects;
    private final int mTotalCount;

    public ListResponse(List<T> objects, int totalCount) {
        mObjects = objects;
        mTotalCount = totalCount;
    }

    public List<T> getObjects() {
        return mObjects;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
