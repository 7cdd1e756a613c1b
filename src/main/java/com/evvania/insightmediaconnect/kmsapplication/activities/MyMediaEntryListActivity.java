/*
 * Shows the entries returned by getMyMedia in a swipe-to-refresh list that pages as it scrolls,
 * and lets the user start audio, image or video uploads from a floating action menu. onCreate
 * shows the application's cached list, then loadEntries(1) fetches page 1. Each response passes
 * through populateList, which replaces the adapter and scroll listener on page 1 and appends on
 * later pages. Two receivers held by the activity are registered in onCreate and unregistered in
 * onDestroy: a local broadcast removes a deleted entry, and upload start and finish broadcasts
 * from UploadMediaService trigger a page-1 reload. The adapter's own download and upload receivers
 * follow onResume and onPause, and are swapped whenever populateList installs a new adapter.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.adapters.MyMediaEntryListAdapter;
import com.evvania.insightmediaconnect.kmsapplication.data.UploadMediaData;
import com.evvania.insightmediaconnect.kmsapplication.listeners.EndlessRecyclerOnScrollListener;
import com.evvania.insightmediaconnect.kmsapplication.services.UploadMediaService;
import com.evvania.insightmediaconnect.kmsapplication.utils.FileUtils;
import com.evvania.insightmediaconnect.kmsapplication.utils.MediaPicker;
import com.evvania.insightmediaconnect.kmsapplication.utils.UploadHelper;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MyMediaEntryListActivity extends KMSActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Action of the local broadcast handled by mMessageReceiver; the intent carries the removed
     * entry's id in the "entryId" extra.
     */
    public static final String BROADCAST_MEDIA_DELETED = "mediaDeleted";
    /**
     * Registered through LocalBroadcastManager in onCreate and removed in onDestroy, so deletions
     * are applied even while the screen is paused. Objects.equals accepts an intent with a null
     * action without throwing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), MyMediaEntryListActivity.BROADCAST_MEDIA_DELETED)) {
                String id = intent.getStringExtra("entryId");
                if (mAdapter != null) {
                    mAdapter.removeItem(id);
                }
                // The empty layout is rechecked after every deletion broadcast, even when there is
                // no adapter to update.
                changeEmptyLayoutVisibility();
            }
        }
    };

    /**
     * Reused by every request; loadEntries overwrites only its page number.
     */
    KMSFilter                    mKmsFilter;
    /**
     * Holds the endless-scroll listener from the last page-1 load that had more to fetch. It is
     * kept so populateList can detach it later, and it is null until such a load.
     */
    EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;

    private BroadcastReceiver mUploadReceiver;
    /**
     * Re-read from UploadMediaService.getUploadList() on each upload broadcast.
     */
    private List<UploadMediaData> mUploadList;
    /**
     * Created first in onCreate; mFabClickListener returns early while it is null.
     */
    private UploadHelper mUploadHelper;


    private RecyclerView         mRecyclerView;
    private MyMediaEntryListAdapter mAdapter;
    private LinearLayoutManager  mLayoutManager;
    private KMSEntriesList mEntryList;
    private SwipeRefreshLayout   mSwipeRefreshLayout;
    private View                 mProgressBarContainer;
    private ProgressBar          mProgressBar;
    private Toolbar              mToolbar;
    private int                  mAppColor;
    private FloatingActionMenu   mFab;
    /**
     * Assigned in onCreate; changeEmptyLayoutVisibility does nothing before that.
     */
    private FrameLayout          mMyMediaEmptyLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUploadHelper = new UploadHelper(this);
        mKmsFilter = new KMSFilter();

        setContentView(R.layout.activity_entry_list);

        Utils.setStatusBarColor(this);
        mAppColor = Utils.getAppColor(this);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mToolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        mToolbar.setTitle(getString(R.string.my_media_title));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mRecyclerView = findViewById(R.id.entries_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(mAppColor);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mProgressBarContainer = findViewById(R.id.progress_bar_container);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);
        mProgressBar.getIndeterminateDrawable().setColorFilter(mAppColor, PorterDuff.Mode.SRC_ATOP);

        // The cached list from the application is shown first; loadEntries(1) below then replaces
        // it. A screen restored without one starts from an empty list.
        mEntryList = ((KMSApplication) getApplicationContext()).getCurrentEntryList();
        if (mEntryList == null) {
            mEntryList = new KMSEntriesList();
        }

        // showLoadMore starts false; populateList sets it from the server's total once page 1
        // arrives.
        mAdapter = new MyMediaEntryListAdapter(this, (ArrayList) mEntryList.getObjects(), false);
        mRecyclerView.setAdapter(mAdapter);

        mMyMediaEmptyLayout = findViewById(R.id.my_media_empty_layout);
        // Decided before any request, from the cached or empty list together with the service's
        // current upload list.
        changeEmptyLayoutVisibility();


        TextView emptyTitleTextView = findViewById(R.id.empty_my_media_title_text_view);
        emptyTitleTextView.setText(getString(R.string.empty_media_title));

        TextView emptyDescriptionTextView = findViewById(R.id.empty_my_media_description_text_view);
        emptyDescriptionTextView.setText(getString(R.string.empty_media_description));

        // connection of broadcast to the listener
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(BROADCAST_MEDIA_DELETED));

        setFabButton();

        // Page 1 is requested on every open without a connection check; a failure shows an alert.
        loadEntries(1);
        registerUploadReceiver();
    }

    /**
     * Listens for upload start and finish broadcasts through a receiver registered on this
     * activity, which lives from onCreate to onDestroy. On a start whose id
     * Utils.getUploadMediaDataFromId finds in the service's current list, the empty layout is
     * rechecked and page 1 is reloaded without a connection check. On any finish, whatever the id,
     * onRefresh reloads page 1 if the device is online.
     */
    private void registerUploadReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UploadMediaService.UPLOAD_FINISHED_ACTION);
        intentFilter.addAction(UploadMediaService.UPLOAD_STARTED_ACTION);

        mUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                String uploadingId = intent.getStringExtra(UploadMediaService.EXTRA_UPLOAD_ID);

                // Re-read on every broadcast, so the id lookup below sees the service's list as it
                // is now.
                mUploadList = UploadMediaService.getUploadList();

                if (null != Utils.getUploadMediaDataFromId(mUploadList, uploadingId)) {
                    if (action.equals(UploadMediaService.UPLOAD_STARTED_ACTION)) {
                        changeEmptyLayoutVisibility();

                        loadEntries(1);
                    }
                }

                if (action.equals(UploadMediaService.UPLOAD_FINISHED_ACTION)) {
                    onRefresh();
                }
            }
        };
        // Unregistered in onDestroy, which pairs it with this registration for the life of the
        // activity.
        registerReceiver(mUploadReceiver, intentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        unregisterReceiver(mUploadReceiver);
    }


    @Override
    public void onRefresh() {
        // When offline, the spinner started by the swipe gesture is stopped here, because no
        // request callback will stop it.
        if (hasConnection()) {
            loadEntries(1);
        } else {
            mSwipeRefreshLayout.setRefreshing(false);
            showNoConnectionSnackbar();
        }
    }

    /**
     * Sets the menu button to toggle. An open menu is closed without animation. A closed menu
     * opens only when online; when Utils.isUploadWifiAllowed returns false, the Wi-Fi-only alert
     * is shown but the menu still opens. A touch outside closes the menu, and all three upload
     * buttons get the app colour and the shared mFabClickListener.
     */
    private void setFabButton(){
        mFab = findViewById(R.id.fab);
        mFab.setMenuButtonLabelText(getString(R.string.fab_label));
        mFab.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mFab && mFab.isOpened())
                    {
                        mFab.close(false);
                    }
                    else {
                        if (!hasConnection()) {
                            showNoConnectionSnackbar();
                            return;
                        }

                        if (!Utils.isUploadWifiAllowed(MyMediaEntryListActivity.this)) {
                            Utils.showOnWifiOnlyAlert(MyMediaEntryListActivity.this, R.string.uploaded_on_wifi_only_message);
                        }

                        mFab.open(true);

                    }
                }
            });
        mFab.setClosedOnTouchOutside(true);
        int appColor = Utils.getAppColor(this);
        mFab.setMenuButtonColorNormal(appColor);
        mFab.setMenuButtonColorPressed(appColor);

        setUploadButton(R.id.upload_audio_fab, appColor);
        setUploadButton(R.id.upload_image_fab, appColor);
        setUploadButton(R.id.upload_video_fab, appColor);
    }

    /**
     * Shared by the three upload buttons, which are told apart by view id. The menu is closed
     * first, and any other id does nothing further.
     */
    private View.OnClickListener mFabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mFab.close(true);
            if (null == mUploadHelper) {
                // mUploadHelper is null only before onCreate has run.
                return;
            }
            switch (view.getId()) {
                case R.id.upload_image_fab:
                    mUploadHelper.startUploadFlow(FileUtils.MediaType.IMAGE);
                    break;
                case R.id.upload_audio_fab:
                    mUploadHelper.startUploadFlow(FileUtils.MediaType.AUDIO);
                    break;
                case R.id.upload_video_fab:
                    mUploadHelper.startUploadFlow(FileUtils.MediaType.VIDEO);
                    break;
            }
        }
    };

    /**
     * Gives one upload button the shared click listener and the same colour for its normal and
     * pressed states.
     */
    private void setUploadButton(int fabID, int color){
    FloatingActionButton  uploadButton = findViewById(fabID);
        uploadButton.setOnClickListener(mFabClickListener);
        uploadButton.setColorNormal(color);
        uploadButton.setColorPressed(color);
    }

    /**
     * Stores the page in the shared filter and captures it in the callback, so populateList sees
     * the page that was asked for even if a later call has changed the filter.
     */
    private void loadEntries(final int page) {
        mKmsFilter.setPage(page);

        KMS.getInstance(this).getEntriesController().getMyMedia(mKmsFilter,
                new KMSEntriesController.OnGetEntryListListener() {
                    @Override
                    public void onGetEntryListCompleted(KMSEntriesList entryList) {
                        mEntryList = entryList;
                        // On success, mEntryList is updated and the empty layout rechecked before
                        // populateList runs. On failure, an alert is shown and the spinner
                        // stopped, with the current rows left in place.
                        changeEmptyLayoutVisibility();
                        populateList(entryList, page);
                    }

                    @Override
                    public void onGetEntryListFailed() {
                        Utils.generateAlert(MyMediaEntryListActivity.this, R.string.failed_to_refresh);
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    private void populateList(KMSEntriesList entryList, int page) {
        mEntryList = entryList;

        if (1 == page) {
            // Recorded only on page-1 loads; onActivityResult compares it with the application's
            // last update time.
            setLastUpdateTime(System.currentTimeMillis());

            // Example: 20 entries received out of a total of 45 gives true, while 45 of 45 or 0 of
            // 0 gives false.
            boolean showLoadMore = entryList.size() != entryList.getTotalCount();

            if (null != mAdapter) {
                // Both receivers of the old adapter are unregistered before it is dropped. The new
                // adapter is registered at once below, because onResume does not run again for it.
                mAdapter.unregisterDownloadReceiver();
                mAdapter.unregisterUploadReceiver();
            }
            mAdapter = new MyMediaEntryListAdapter(this, (ArrayList) mEntryList.getObjects(), showLoadMore);
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.registerDownloadReceiver();
            mAdapter.registerUploadReceiver();

            mSwipeRefreshLayout.setRefreshing(false);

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
                        MyMediaEntryListActivity.this.loadEntries(currentPage);
                    }
                };
                mRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
            }
        } else {
            // Example: with getItemCount() at 21, lastIndex is 20 and a page of 20 gives
            // totalItems 40. That value is compared with the server's total to set showLoadMore.
            int lastIndex = mAdapter.getItemCount() - 1;
            int totalItems = lastIndex + entryList.getObjects().size();
            boolean showLoadMore = (totalItems != entryList.getTotalCount());

            mAdapter.addEntries((ArrayList) entryList.getObjects(), showLoadMore);
            // The insertion notice starts at the old lastIndex and spans the new page's size; in
            // the example above, that is 20 items from position 20.
            mAdapter.notifyItemRangeInserted(lastIndex, entryList.getObjects().size());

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


        if (4 == requestCode && RESULT_OK == resultCode) {
            boolean needsRefresh = result.getBooleanExtra("like", false);
            // Request code 4 with RESULT_OK passes the returned "like" flag to the adapter; the
            // flag is false when the extra is absent.
            mAdapter.onActivityResult(needsRefresh);
        }

        // The picked media result is handed to MediaPicker.
        if (UploadHelper.PICK_MEDIA_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            // resultCode is passed through even though only RESULT_OK reaches this call.
            MediaPicker.getMediaUriFromResult(this, resultCode, result);
        }

        // This check runs after every result, including a media pick. When the application's
        // update time is newer than this screen's, onRefresh runs 1000 ms later through a Handler
        // bound to the main thread, where onActivityResult is called.
        if (((KMSApplication) getApplication()).getLastUpdateTime() > getLastUpdateTime()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the adapter's download and upload receivers are registered only
        // while the screen is in the foreground.
        if (null != mAdapter) {
            mAdapter.registerDownloadReceiver();
            mAdapter.registerUploadReceiver();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mAdapter) {
            mAdapter.unregisterDownloadReceiver();
            mAdapter.unregisterUploadReceiver();
        }
    }

    public void changeEmptyLayoutVisibility(){
        if (null != mMyMediaEmptyLayout){
            // Both conditions are needed: a zero-size entry list and an empty upload list in
            // UploadMediaService. Example: 0 entries with 1 item in the upload list keeps the
            // layout hidden, so a first upload hides it before its entry comes back from the
            // server.
            boolean isEmpty = mEntryList.size() == 0 && UploadMediaService.getUploadList().size() == 0;
            mMyMediaEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }
}
