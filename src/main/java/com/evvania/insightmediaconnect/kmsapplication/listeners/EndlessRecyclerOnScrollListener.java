package com.evvania.insightmediaconnect.kmsapplication.listeners;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. Page 1 is loaded by the screen,
 * so the first call asks for page 2.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    /**
     * A page is asked for once the last visible item is within this many items of the end.
     */
    private static final int VISIBLE_THRESHOLD = 3;

    private final LinearLayoutManager mLayoutManager;
    private int mPreviousTotal = 0;
    /**
     * Starts true so no page is asked for until the first items arrive. An empty list never
     * triggers a request.
     */
    private boolean mLoading = true;
    private int mCurrentPage = 1;

    public EndlessRecyclerOnScrollListener(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

        // A grown list means the page asked for has arrived.
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
        }
        mPreviousTotal = totalItemCount;
        // With 20 items, the request fires once position 17 is visible, since 17 + 3 >= 20. If a
        // page adds no items, mLoading stays true and no further page is asked for.
        if (!mLoading && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
            mLoading = true;
            // Pre-increment, so the first request asks for page 2.
            onLoadMore(++mCurrentPage);
        }
    }

    public abstract void onLoadMore(int currentPage);
}
