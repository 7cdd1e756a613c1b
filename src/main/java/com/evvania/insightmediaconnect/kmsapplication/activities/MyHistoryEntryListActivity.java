/*
 * Shows the entry list returned by the entries controller's getMyHistory call in a
 * swipe-to-refresh RecyclerView, and fetches further pages as the user scrolls. onCreate fills the
 * list at once from the application's cached entry list, then loadEntries(1) requests the first
 * page. Each response goes through populateList: on page 1 it replaces the adapter and the
 * endless-scroll listener, and on later pages it appends to the current adapter. All requests
 * share one KMSFilter whose page number is overwritten before each call. The adapter's download
 * receiver is registered in onResume and whenever a new adapter is installed, and it is
 * unregistered in onPause and before an adapter is replaced.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.adapters.EntryListAdapter;
import com.evvania.insightmediaconnect.kmsapplication.listeners.EndlessRecyclerOnScrollListener;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * The activity is its own swipe-refresh listener, so a pull gesture calls onRefresh below;
 * onActivityResult calls onRefresh too.
 */
public class MyHistoryEntryListActivity extends KMSActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Reused by every request; loadEntries changes only its page number before each call.
     */
    KMSFilter mKmsFilter;
    /**
     * Holds the listener installed by the last page-1 load that had more to fetch, so populateList
     * can remove it before installing another or once the final page arrives. It is null until
     * such a load.
     */
    EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;

    private RecyclerView mRecyclerView;
    private EntryListAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private KMSEntriesList mEntryList;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mProgressBarContainer;
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;
    /**
     * Read once in onCreate and used for the refresh spinner colours and the progress bar tint.
     */
    private int mAppColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKmsFilter = new KMSFilter();

        setContentView(R.layout.activity_entry_list);

        Utils.setStatusBarColor(this);
        mAppColor = Utils.getAppColor(this);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        mToolbar.setTitle(getString(R.string.my_history_title));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.entries_recycler_view);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(mAppColor);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mProgressBarContainer = findViewById(R.id.progress_bar_container);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);
        mProgressBar.getIndeterminateDrawable().setColorFilter(mAppColor, PorterDuff.Mode.SRC_ATOP);

        // The list cached by the application is shown at once, before the network reload, so the
        // screen is not blank on open; a screen restored without one starts from an empty list.
        mEntryList = ((KMSApplication) getApplicationContext()).getCurrentEntryList();
        if (mEntryList == null) {
            mEntryList = new KMSEntriesList();
        }

        // This first adapter is built with showLoadMore false. populateList decides that value
        // from the server's total once page 1 arrives.
        mAdapter = new EntryListAdapter(this, (ArrayList) mEntryList.getObjects(), null,
                false, "", "My history");
        mRecyclerView.setAdapter(mAdapter);

        FrameLayout entryListEmptyLayout = findViewById(R.id.my_history_empty_layout);
        // The empty layout is set here from the cached list, then from each first-page load.
        entryListEmptyLayout.setVisibility(mEntryList.size() == 0 ? View.VISIBLE : View.GONE);

        ImageView browseMyHistoryImageView = findViewById(R.id.browse_my_history_image_view);
        browseMyHistoryImageView.setColorFilter(Utils.getAppColor(this));
        browseMyHistoryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen with MyPageActivity.SHOW_HOME_RESULT_CODE as its result, so
                // the activity that started this one decides what comes next.
                setResult(MyPageActivity.SHOW_HOME_RESULT_CODE);
                finish();
            }
        });

        TextView emptyTitleTextView = findViewById(R.id.empty_history_title_text_view);
        emptyTitleTextView.setText(getString(R.string.empty_history_title));

        TextView emptyDescriptionTextView = findViewById(R.id.empty_history_description_text_view);
        emptyDescriptionTextView.setText(getString(R.string.empty_history_description));

        TextView emptyBrowseTextView = findViewById(R.id.empty_history_browse_media_text_view);
        emptyBrowseTextView.setText(getString(R.string.browse_media));

        // Page 1 is requested on every open, with no connection check, even when a cached list is
        // shown. A failure here raises an alert rather than the snackbar that onRefresh uses.
        loadEntries(1);
    }

    @Override
    public void onRefresh() {
        if (hasConnection()) {
            loadEntries(1);
        } else {
            // When offline, the spinner that the swipe gesture started is stopped here, because no
            // request callback will stop it.
            mSwipeRefreshLayout.setRefreshing(false);
            showNoConnectionSnackbar();
        }
    }

    private void loadEntries(final int page) {
        // The page is stored in the shared filter and is also captured by the callback. As a
        // result, populateList receives the page that was asked for even if a later call has since
        // changed the filter.
        mKmsFilter.setPage(page);

        KMS.getInstance(this).getEntriesController().getMyHistory(mKmsFilter,
                new KMSEntriesController.OnGetEntryListListener() {
                    @Override
                    public void onGetEntryListCompleted(KMSEntriesList entryList) {
                        populateList(entryList, page);
                    }

                    @Override
                    public void onGetEntryListFailed() {
                        Utils.generateAlert(MyHistoryEntryListActivity.this, R.string.failed_to_refresh);
                        // A failure on any page stops the spinner but leaves the current adapter
                        // and its rows in place.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void populateList(KMSEntriesList entryList, int page) {
        mEntryList = entryList;

        if (1 == page) {
            // Recorded only on page-1 loads. onActivityResult compares this time with the
            // application's last update time to decide whether to reload.
            setLastUpdateTime(System.currentTimeMillis());

            // Example: 20 entries received out of a total of 45 gives true; 45 of 45 gives false;
            // an empty history, 0 of 0, also gives false.
            boolean showLoadMore = entryList.size() != entryList.getTotalCount();

            if (null != mAdapter) {
                // The old adapter's receiver is unregistered before that adapter is dropped. The
                // new adapter is registered at once below, because onResume will not run again for
                // it.
                mAdapter.unregisterDownloadReceiver();
            }
            mAdapter = new EntryListAdapter(this, (ArrayList) mEntryList.getObjects(), null,
                    showLoadMore, "", "My history");
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.registerDownloadReceiver();
            findViewById(R.id.my_history_empty_layout).setVisibility(entryList.size() == 0 ? View.VISIBLE : View.GONE);

            mSwipeRefreshLayout.setRefreshing(false);

            // After the first page-1 response the progress container stays hidden and the list
            // stays visible.
            mProgressBarContainer.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);

            // The previous scroll listener is removed first so that two listeners never request
            // the same pages, and none pages on after a reload that holds every entry.
            mRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
            if (showLoadMore) {
                mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(
                        mLayoutManager) {
                    @Override
                    public void onLoadMore(int currentPage) {
                        MyHistoryEntryListActivity.this.loadEntries(currentPage);
                    }
                };
                mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
            }
        } else {
            // Worked example: with getItemCount() at 21, lastIndex is 20. A page of 20 makes
            // totalItems 40, so showLoadMore stays true against a total of 45 and becomes false
            // against a total of 40.
            int lastIndex = mAdapter.getItemCount() - 1;
            int totalItems = lastIndex + entryList.getObjects().size();
            boolean showLoadMore = (totalItems != entryList.getTotalCount());

            mAdapter.addEntries((ArrayList) entryList.getObjects(), showLoadMore);

            if (!showLoadMore) {
                // Once the counts match, the scroll listener is detached so no further pages are
                // requested.
                mRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Request code 4 with RESULT_OK passes the returned "like" flag to the adapter; the flag
        // is false when the extra is absent.
        if (4 == requestCode && RESULT_OK == resultCode) {
            boolean needsRefresh = result.getBooleanExtra("like", false);
            mAdapter.onActivityResult(needsRefresh);
        }
        // This check runs after every result, not only code 4. If the application's update time is
        // later than the one this screen recorded, the list reloads through onRefresh, which also
        // checks the connection.
        if (((KMSApplication) getApplication()).getLastUpdateTime() > getLastUpdateTime()) {
            onRefresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the adapter's download receiver is registered only while the
        // screen is in the foreground.
        if (mAdapter != null) {
            mAdapter.registerDownloadReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdapter != null) {
            mAdapter.unregisterDownloadReceiver();
        }
    }
}
