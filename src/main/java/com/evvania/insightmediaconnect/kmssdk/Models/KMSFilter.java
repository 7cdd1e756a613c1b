/*
 * Holds the page number and page size of a list request.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

/**
 * Paging of a list request. Pages are 1-based.
 */
public class KMSFilter {
    /**
     * Defaults request page 1 with 20 items. The setters accept any value without checks.
     */
    private int mPage = 1;
    private int mPageSize = 20;

    public int getPage() {
        return mPage;
    }

    public void setPage(int page) {
        mPage = page;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }
}
