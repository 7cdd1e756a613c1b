/*
 * Builds the home screen: a swipe-to-refresh scrolling column of playlist rows, a subscriptions
 * strip for logged-in users, and a floating upload menu. onCreateView wires the views and calls
 * loadHomePageData, which runs two FetchHomePlaylistsTask instances in parallel, one for the
 * mandatory part of the configured home playlists and one for the rest. Their completion callbacks
 * share mMandatoryPlaylistlist, mAdditionalPlaylistlist and mAdditionalLoadingPlaylistViews, and
 * hold mFetchLock so only one of them changes the page at a time. Whichever finishes first decides
 * whether placeholder rows are drawn and later filled, or both parts are drawn at once. Rows call
 * back into onLoadMore for further pages, and a failed fetch shows the error view until the next
 * refresh.
 */
package com.evvania.insightmediaconnect.kmsapplication.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.services.ChannelsDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.tasks.FetchHomePlaylistsTask;
import com.evvania.insightmediaconnect.kmsapplication.utils.FileUtils;
import com.evvania.insightmediaconnect.kmsapplication.utils.UploadHelper;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.MainPlaylistLayout;
import com.evvania.insightmediaconnect.kmsapplication.views.MySubscriptionsLayout;
import com.evvania.insightmediaconnect.kmsapplication.views.SinglePlaylistLayout;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSChannelsController;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSPlaylistsController;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSChannel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSPlaylist;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSPlaylistList;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SinglePlaylistLayout.OnLoadMore{

    private SwipeRefreshLayout mSwipeLayout;
    private LinearLayout mHomePageLayout;
    public static final String EXTRA_MEDIA_PATH = "video_path";

    private MySubscriptionsLayout mMySubscriptionView;
    private View mErrorContainer;
    private View mProgressBarContainer;
    private ProgressBar mProgressBar;
    private NestedScrollView mScrollLayout;
    private UploadHelper mUploadHelper;

    /**
     * Theme colour from Utils.getAppColor, used to tint the refresh spinner and the indeterminate
     * progress bar.
     */
    private int mAppColor;
    private View view;
    private FloatingActionMenu mFab;

    /**
     * Replaced on every loadHomePageData call; both fetch callbacks of a load lock it around their
     * view updates and shared-field writes so the two cannot interleave.
     */
    private ReentrantLock mFetchLock;
    /**
     * Time in milliseconds when the last load was started; onActivityResult compares the
     * application's last update time against it to decide whether to reload.
     */
    private long mLastUpdateTime = 0;

    /**
     * Both reset to null at the start of each load. Each fetch callback checks the other's field
     * to learn whether the other part has already arrived.
     */
    private KMSPlaylistList mMandatoryPlaylistlist, mAdditionalPlaylistlist;
    /**
     * Placeholder rows added by addLoadingPlaylists, in layout order; populateAdditionalPlaylists
     * fills them by index.
     */
    private ArrayList<SinglePlaylistLayout> mAdditionalLoadingPlaylistViews;

    private KMS kms;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here with the host activity so it exists before the upload buttons or permission
        // results can use it.
        mUploadHelper = new UploadHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        kms = KMS.getInstance(getContext());

        // Kept in a field because setFabButton and setUploadButton look up their children through
        // it.
        view =  inflater.inflate(R.layout.fragment_home, container, false);

        mAppColor = Utils.getAppColor(getContext());

        mHomePageLayout = view.findViewById(R.id.home_page_layout);

        mSwipeLayout = view.findViewById(R.id.swipe_layout);
        mScrollLayout = view.findViewById(R.id.scroll_view);
        mSwipeLayout.setColorSchemeColors(mAppColor);
        mSwipeLayout.setOnRefreshListener(this);

        mProgressBarContainer = view.findViewById(R.id.progress_bar_container);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mErrorContainer = view.findViewById(R.id.error_container);
        TextView errorText = view.findViewById(R.id.error_text);
        errorText.setText(getString(R.string.something_went_wrong));
        mProgressBar.setIndeterminate(true);
        mProgressBar.getIndeterminateDrawable().setColorFilter(mAppColor, PorterDuff.Mode.SRC_ATOP);
        // Only the spinner shows at first; the swipe layout stays INVISIBLE (still taking space)
        // until the mandatory fetch callback makes it visible.
        mProgressBarContainer.setVisibility(View.VISIBLE);
        mSwipeLayout.setVisibility(View.INVISIBLE);

        // The menu is set up before loading starts, and setFabButton leaves it hidden; onResume
        // later decides whether it appears.
        setFabButton();

        loadHomePageData();

        return view;
    }

    /**
     * Configures the upload menu. A tap on its main button passes through these checks in order:
     * an open menu is just closed; without a connection a snackbar is shown; if uploads are not
     * allowed on the current network an alert is shown; a logged-out user is sent to login; a
     * logged-in user gets the menu shown and opened.
     */
    private void setFabButton(){
        mFab = view.findViewById(R.id.fab);
        mFab.setMenuButtonLabelText(getString(R.string.fab_label));
        mFab.setOnMenuButtonClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {

                if(mFab != null && mFab.isOpened()){
                    mFab.close(false);
                    return;
                }

                // The host activity must be a KMSActivity, because this cast is done without a
                // type check.
                if(!((KMSActivity)(getActivity())).hasConnection()){
                    ((KMSActivity)(getActivity())).showNoConnectionSnackbar();
                    return;
                }

                if(!Utils.isUploadWifiAllowed(getContext())){
                    Utils.showOnWifiOnlyAlert(getActivity(), R.string.uploaded_on_wifi_only_message);
                }
                else {

                    KMSUserAccess userAccess = KMS.getInstance(getActivity()).getUserAccess();

                    if(!userAccess.isUserLoggedIn()){
                        KMS.getInstance(getActivity()).getUserAccessController().login(getActivity(), new KMSUserAccessController.OnUserLoginListener() {
                            @Override
                            public void onUserLoginCompleted(KMSUserAccess userAccess) {

                                // Cached data is cleared and refetched before the new user access
                                // is stored on the KMS singleton and saved as the last user.
                                Utils.clearCachedDataAndFetch();

                                KMS.getInstance(getActivity()).setUserAccess(userAccess);
                                Utils.setLastUserId(getActivity(), userAccess);

                                FragmentActivity act = getActivity();
                                if(act instanceof HomeActivity){
                                    HomeActivity homeAct = (HomeActivity)act;
                                    homeAct.setUserIcon();
                                    homeAct.setSubscriptionButton();
                                }

                                // Upload is offered only when the account allows upload and its
                                // role is not "viewerRole", compared without regard to case. For
                                // example, role "ViewerRole" with upload allowed still hides the
                                // menu and shows the insufficient-privilege alert.
                                boolean showFab = userAccess.isUploadAllowed() && !userAccess.getUserRole().equalsIgnoreCase("viewerRole");

                                if(showFab)
                                {
                                    setFabVisibility(true);
                                }
                                else{
                                    //user not allowed to upload
                                    setFabVisibility(false);
                                    com.evvania.insightmediaconnect.kmsapplication.utils.Utils.generateAlert(getActivity(), R.string.upload_insufficient_privilege);
                                }
                            }

                            @Override
                            public void onUserLoginFailed() {

                            }

                            @Override
                            public void onUserLoginCanceled() {

                            }
                        });
                    }
                    else{
                        // Already logged in: show the menu and open it, which reveals the three
                        // upload buttons.
                        setFabVisibility(true);
                    }
                }
            }
        });

        setFabVisibility(false);
        mFab.setClosedOnTouchOutside(true);

        int appColor = Utils.getAppColor(getActivity());

        mFab.setMenuButtonColorNormal(appColor);
        mFab.setMenuButtonColorPressed(appColor);

        // All three sub-buttons share mFabClickListener, which picks the media type from the
        // button's view id.
        setUploadButton(R.id.upload_audio_fab, appColor);
        setUploadButton(R.id.upload_image_fab, appColor);
        setUploadButton(R.id.upload_video_fab, appColor);

    }

    private void setUploadButton(int id, int appColor){
        FloatingActionButton btn = view.findViewById(id);
        btn.setOnClickListener(mFabClickListener);
        btn.setColorNormal(appColor);
        btn.setColorPressed(appColor);
    }

    /**
     * Closes the menu with animation, then starts the upload flow for the media type of the
     * pressed button. Any view id other than the three upload buttons does nothing.
     */
    private View.OnClickListener mFabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
            mFab.close(true);

            if(mUploadHelper != null) {
                switch (v.getId()) {
                    case R.id.upload_audio_fab:
                        mUploadHelper.startUploadFlow(FileUtils.MediaType.AUDIO);
                        break;
                    case R.id.upload_image_fab:
                        mUploadHelper.startUploadFlow(FileUtils.MediaType.IMAGE);
                        break;
                    case R.id.upload_video_fab:
                        mUploadHelper.startUploadFlow(FileUtils.MediaType.VIDEO);
                        break;
                }
            }
        }
    };

    /**
     * true shows and opens the menu. false makes it INVISIBLE, so it keeps its layout space, and
     * closes it.
     */
    private void setFabVisibility(boolean visibility){
        mFab.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        if(visibility) {
            mFab.open(true);
        }else{
            mFab.close(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        KMS kms = KMS.getInstance(getActivity());
        KMSUserAccess userAccess = kms.getUserAccess();
        KMSConfig config = KMS.getInstance(getContext()).getConfig();
        if(config != null && userAccess != null &&
                userAccess.isUserLoggedIn() && config.isShowMySubscriptionSection()){
            // Created lazily here; populateView replaces this field with the strip it adds to the
            // page.
            if(mMySubscriptionView == null) {
                mMySubscriptionView = new MySubscriptionsLayout(getContext());
                mMySubscriptionView.initView((KMSActivity) getActivity());
            }
            mMySubscriptionView.setVisibility(View.VISIBLE);
        }else if(mMySubscriptionView != null){
            mMySubscriptionView.setVisibility(View.GONE);
        }

        if( userAccess != null ) {

            boolean isViewerRole = userAccess.getUserRole().equalsIgnoreCase("viewerRole");
            // && binds tighter than ||, so the menu is hidden when config is missing, upload is
            // disabled, or a logged-in user lacks upload permission or has viewerRole. A
            // logged-out user with upload enabled still sees the closed menu, and login starts on
            // tap.
            if (config == null || !config.isUploadEnabled() ||
                    userAccess.isUserLoggedIn() && (!userAccess.isUploadAllowed() || isViewerRole)) {
                setFabVisibility(false);
            } else {
                // Made visible but not opened, unlike setFabVisibility(true).
                mFab.setVisibility(View.VISIBLE);
            }

        }
        //no user access available
        else{
            setFabVisibility(false);
        }
    }

    /**
     * Starts a full reload of both home playlist parts. Without config nothing is fetched and the
     * views keep their current state.
     */
    private void loadHomePageData() {

        kms = KMS.getInstance(getContext());

        if (kms.getConfig() == null)
            return;

        //initialize playlist fetching
        kms.getConfig().getHomePlaylists().resetPlaylist();
        // Cleared so that the callbacks of this load treat neither part as finished yet.
        mMandatoryPlaylistlist = null;
        mAdditionalPlaylistlist = null;
        final KMSPlaylistList mandatoryPlaylistlist = kms.getConfig().getHomePlaylists().getPartlyPlaylistlist(true);
        mFetchLock = new ReentrantLock();

        // Used only for the elapsed times in the debug log.
        final long startTime = System.currentTimeMillis();
        Log.d("homePlaylistLoading", "start fetchHomeMandatoryPlaylistsTask at time: " + String.valueOf(startTime));

        //home mandatory Playlist task
        FetchHomePlaylistsTask fetchHomeMandatoryPlaylistsTask =  new FetchHomePlaylistsTask(getActivity(), mandatoryPlaylistlist, 10, new FetchHomePlaylistsTask.OnFetchHomePlaylistsListener() {
            // Mandatory part arrived. It stops the refresh indicator, hides the spinner and shows
            // the content. If the additional part already came, both are merged and drawn with no
            // placeholders. Otherwise the result is recorded and the mandatory rows are drawn plus
            // placeholders, counted as configured home playlists minus NUM_OF_MANDATORY_PLAYLISTS.
            // For example, 8 configured and 3 mandatory give 5 placeholders.
            @Override
            public void onFetchHomePlaylistsListenerCompleted(KMSPlaylistList playlistList) {

                //important locker: make sure at one time only one populateView is running
                mFetchLock.lock();

                mSwipeLayout.setRefreshing(false); // checking completed
                mProgressBarContainer.setVisibility(View.INVISIBLE);

                Log.d("homePlaylistLoading", "finished fetchHomeMandatoryPlaylistsTask before populate at time: "
                        + String.valueOf(System.currentTimeMillis()) + " elapsed time: " + String.valueOf(System.currentTimeMillis() - startTime));

                mSwipeLayout.setVisibility(View.VISIBLE);
                // An empty result leaves the rows as they were, though the content is still made
                // visible and fetchMoreData still runs.
                if(playlistList == null || playlistList.getObjects() == null || playlistList.getObjects().size() == 0) {
                }
                else {
                    if(mAdditionalPlaylistlist != null){
                        populateView(mandatoryPlaylistlist.mergePlaylistlist(mAdditionalPlaylistlist), false, false, -1);
                    }
                    else {
                        mMandatoryPlaylistlist = playlistList;
                        //add loading placeholders for the playlists that are still being fetched
                        populateView(mandatoryPlaylistlist, true, false, kms.getConfig().getHomePlaylists().size() - KMSPlaylistList.NUM_OF_MANDATORY_PLAYLISTS);
                    }
                }
                Log.d("homePlaylistLoading", "finished fetchHomeMandatoryPlaylistsTask after populate at time: "
                        + String.valueOf(System.currentTimeMillis()) + " elapsed time: " + String.valueOf(System.currentTimeMillis() - startTime));

                // Runs while the lock is still held, after drawing.
                fetchMoreData();
                mFetchLock.unlock();
            }

            @Override
            public void onFetchHomePlaylistsListenerFailed() {
                // Failure shows the error screen without taking the lock.
                showErrorScreen();
            }

            @Override
            public void onFetchHomePlaylistsListenerProgress(int completedNum) {

            }
        });
        try
        {
            // Run on the thread-pool executor so both fetches proceed at once. An exception while
            // starting is caught and ignored, so the additional fetch below still starts.
            fetchHomeMandatoryPlaylistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        catch(Exception e)
        {

        }

        final long additionalStartTime = System.currentTimeMillis();
        final KMSPlaylistList additionalPlaylistlist = kms.getConfig().getHomePlaylists().getPartlyPlaylistlist(false);
        Log.d("homePlaylistLoading", "start fetchHomeAdditionalPlaylistsTask at time: " + String.valueOf(System.currentTimeMillis()));
        //home additional Playlist task.
        FetchHomePlaylistsTask fetchHomeAdditionalPlaylistsTask =  new FetchHomePlaylistsTask(getActivity(), additionalPlaylistlist, 0, new FetchHomePlaylistsTask.OnFetchHomePlaylistsListener() {
            // Additional part arrived. If it has playlists and both the placeholders and the
            // mandatory result exist, the placeholders are filled. A non-null result is stored
            // either way, so a later mandatory callback can merge it instead of adding
            // placeholders.
            @Override
            public void onFetchHomePlaylistsListenerCompleted(KMSPlaylistList playlistList) {

                //important locker: make sure at one time only one populateView is running
                mFetchLock.lock();

                Log.d("homePlaylistLoading", "finished fetchHomeAdditionalPlaylistsTask before populate at time: "
                        + String.valueOf(System.currentTimeMillis()) + " elapsed time: " + String.valueOf(System.currentTimeMillis() - additionalStartTime));

                if(playlistList == null) {
                }
                else {
                    if(playlistList.getObjects() == null || playlistList.getObjects().size() == 0) {

                    }
                    else if(mAdditionalLoadingPlaylistViews != null && mMandatoryPlaylistlist != null){
                        // The placeholder count is passed so that unfilled placeholders can be
                        // removed afterwards.
                        populateView(playlistList, false, true, mAdditionalLoadingPlaylistViews.size());
                    }
                    //even if playlistlist of last page is empty, we need it to compare with mandatory Playlistlist.
                    mAdditionalPlaylistlist = playlistList;
                }
                Log.d("homePlaylistLoading", "finished fetchHomeAdditionalPlaylistsTask after populate at time: "
                        + String.valueOf(System.currentTimeMillis()) + " elapsed time: " + String.valueOf(System.currentTimeMillis() - additionalStartTime));

                mFetchLock.unlock();
            }

            @Override
            public void onFetchHomePlaylistsListenerFailed() {
                showErrorScreen();
            }

            @Override
            public void onFetchHomePlaylistsListenerProgress(int completedNum) {
            }
        });
        try
        {
            fetchHomeAdditionalPlaylistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        catch(Exception e)
        {

        }

        // Recorded when the fetches start, not when they finish.
        mLastUpdateTime = System.currentTimeMillis();
    }

    /**
     * For logged-in users only, starts background fetches of channels, my media, history and, when
     * config enables it, watch later. Only the channel fetch has a listener: it stores the list in
     * KMSApplication and notifies a HomeActivity host.
     */
    private void fetchMoreData(){
        KMSUserAccess userAccess = kms.getUserAccess();
        KMSConfig config = KMS.getInstance(getContext()).getConfig();
        if (userAccess.isUserLoggedIn()){
            ChannelsDataFetcher.getInstance().fetchData(getActivity(), new ChannelsDataFetcher.ChannelsNotifyDataInterface() {
                @Override
                public void DataLoadCompleted(KMSChannelsList data) {
                    KMSApplication.get().setCurrentChannelList(data);

                    FragmentActivity act = getActivity();
                    if(act instanceof HomeActivity) {
                        HomeActivity homeActivity = ((HomeActivity) act);
                        homeActivity.onChannelsDataChanged();
                    }
                }

                @Override
                public void DataLoadFailed() {

                }
            });
            MyMediaDataFetcher.getInstance().fetchData(getActivity(), null);
            MyHistoryDataFetcher.getInstance().fetchData(getActivity(), null, null);
            if(config.isWatchLaterEnabled()) {
                WatchLaterDataFetcher.getInstance().fetchData(getActivity(), null, null);
            }
        }
    }

    /**
     * Reached from a swipe and from onActivityResult. With a connection it clears any error and
     * reloads; without one it shows the error screen.
     */
    @Override
    public void onRefresh() {

        if(((KMSActivity)(getActivity())).hasConnection()) {
            hideErrorScreen();
            loadHomePageData();
        }
        else{
            showErrorScreen();
        }
    }

    /**
     * With additionalPlaylist false, the page is cleared and rebuilt. The first playlist that has
     * entries becomes a MainPlaylistLayout, followed by the subscriptions strip when allowed;
     * every later non-empty playlist becomes a SinglePlaylistLayout. Playlists without entries are
     * skipped, so for [A empty, B, C], B is the main view and C a row. Placeholders are then
     * added, or the additional playlists fill the existing ones.
     */
    public void populateView(KMSPlaylistList playlistList, boolean populatePlaceholders, boolean additionalPlaylist, int numAdditionalPlaylistsToPopulate){

        // An async callback can arrive after the fragment has lost its activity; nothing is drawn
        // then.
        if(getActivity() == null)
            return;

        if(!additionalPlaylist && mHomePageLayout.getChildCount() > 0)
            mHomePageLayout.removeAllViews();

        int mainViewsAdded = 0;
        if(!additionalPlaylist && playlistList != null && playlistList.getObjects() != null && playlistList.getObjects().size() != 0) {
            for (int i = 0; i < playlistList.getObjects().size(); i++) {
                KMSPlaylist playlist = (KMSPlaylist) playlistList.getObjects().get(i);
                if(playlist.getEntries() == null || playlist.getEntries().size() == 0)
                    continue;

                if (mainViewsAdded == 0) {
                    mainViewsAdded = 1;
                    MainPlaylistLayout view = new MainPlaylistLayout((KMSActivity) getActivity(), playlist);
                    mHomePageLayout.addView(view);
                    // Any earlier strip is dropped; a new one is added right after the main view
                    // only when the user is logged in and config shows the section.
                    mMySubscriptionView = null;
                    KMSConfig config = KMS.getInstance(getContext()).getConfig();
                    KMSUserAccess userAccess = KMS.getInstance(getContext()).getUserAccess();
                    if (config != null && userAccess != null &&
                            userAccess.isUserLoggedIn() && config.isShowMySubscriptionSection()) {
                        mMySubscriptionView = new MySubscriptionsLayout(getContext());
                        mMySubscriptionView.initView((KMSActivity) getActivity());
                        mHomePageLayout.addView(mMySubscriptionView);
                    }
                    continue;
                }
                SinglePlaylistLayout view = new SinglePlaylistLayout(getContext());
                // Types 1 and 5 match the branches in onLoadMore: 1 pages through the playlist
                // controller, 5 through the channel controller.
                int viewType = 1;
                if (playlist.getType().equals("custom_channel"))
                    viewType = 5;
                view.initView((KMSActivity) getActivity(), playlist.getEntries(),
                        playlist.getFromChannel(),
                        viewType,
                        playlist.getIsDetailsView(), playlist.getName(), playlist.getPlaylistId(),
                        "", "", "", "", playlist.getUrl(), this);
                mHomePageLayout.addView(view);
            }
        }

        // Placeholders and additional filling exclude each other; additional calls skip the
        // clearing above, so the placeholders stay in place.
        if(populatePlaceholders){
            addLoadingPlaylists(numAdditionalPlaylistsToPopulate);
        }
        else if(additionalPlaylist)
            populateAdditionalPlaylists(playlistList, numAdditionalPlaylistsToPopulate);

        mScrollLayout.scrollTo(0, 0);
    }

    /**
     * Fills placeholder i with playlist i and decrements numPlaylist for each filled one, so the
     * playlist count may not exceed the placeholder count. For example, 5 placeholders and 3
     * playlists, one of them empty, fill 2, leaving numPlaylist at 3; the 3 unfilled placeholders
     * are then removed from the page.
     */
    void populateAdditionalPlaylists(KMSPlaylistList playlistList, int numPlaylist) {

        // The copy tracks unfilled placeholders, while indexing still uses the unchanged original
        // list.
        ArrayList<SinglePlaylistLayout> list = (ArrayList<SinglePlaylistLayout>) mAdditionalLoadingPlaylistViews.clone();
        for (int i = 0; i < playlistList.size(); i++) {

            SinglePlaylistLayout view = mAdditionalLoadingPlaylistViews.get(i);
            KMSPlaylist playlist = (KMSPlaylist) playlistList.getObjects().get(i);
            if(playlist.getEntries() == null || playlist.getEntries().size() == 0)
                continue;

            int viewType = 1;
            if (playlist.getType().equals("custom_channel"))
                viewType = 5;
            view.initView((KMSActivity) getActivity(), playlist.getEntries(),
                    playlist.getFromChannel(),
                    viewType,
                    playlist.getIsDetailsView(), playlist.getName(), playlist.getPlaylistId(),
                    "", "", "", "", playlist.getUrl(), this);

            list.remove(view);
            numPlaylist--;
        }
        // Filled views were removed from the copy, so its first numPlaylist items are exactly the
        // unfilled placeholders.
        if(numPlaylist > 0){
            for(int i = 0 ; i < numPlaylist ; i ++){
                SinglePlaylistLayout view = list.get(i);
                mHomePageLayout.removeView(view);
            }
        }

        mScrollLayout.scrollTo(0, 0);
    }

    void addLoadingPlaylists(int numLoadingPlaylist){

        // Starts a fresh list each time. The rows use view type 6 with no entries and are appended
        // after the rows already on the page.
        mAdditionalLoadingPlaylistViews = new ArrayList<>();
        for(int i = 0 ; i < numLoadingPlaylist ; i++){
            SinglePlaylistLayout view = new SinglePlaylistLayout(getContext());
            view.initView((KMSActivity)getActivity(), null,
                    null, 6, false, "", "","",
                    "", "", "", "", this);
            mHomePageLayout.addView(view);
            mAdditionalLoadingPlaylistViews.add(view);
        }
    }

    // loads the requested page of a single playlist or channel
    @Override
    public void onLoadMore(String playlistName, int page, int viewType, final SinglePlaylistLayout singlePlaylistLayout) {

        // The filter carries only the requested page number.
        KMSFilter filter = new KMSFilter();
        filter.setPage(page);


        // Any view type other than 1 or 5, such as the placeholder type 6, loads nothing. Loaded
        // entries are appended to the row that asked.
        if(viewType == 1){//playlist
            KMS.getInstance(getContext()).getPlaylistsController().getPlaylist(playlistName, filter, new KMSPlaylistsController.OnGetPlaylistListener() {
                @Override
                public void onGetPlaylistCompleted(KMSPlaylist kmsPlaylist) {
                    // Entries are added only when the playlist and its entry list are present.
                    if(kmsPlaylist != null && kmsPlaylist.getEntries() != null && kmsPlaylist.getEntries().getObjects() != null)
                        singlePlaylistLayout.addEntries((ArrayList) kmsPlaylist.getEntries().getObjects());
                }

                @Override
                public void onGetPlaylistFailed() {
                    // A failed page load replaces the whole page with the error screen, not just
                    // the one row.
                    showErrorScreen();
                }
            });
        }
        else if(viewType == 5){//kmsChannel
            KMS.getInstance(getContext()).getChannelsController().getChannel(playlistName, filter, new KMSChannelsController.OnGetChannelsListener() {
                @Override
                public void onGetChannelCompleted(KMSChannel kmsChannel) {
                    if(kmsChannel != null && kmsChannel.getEntries() != null && kmsChannel.getEntries().getObjects() != null)
                        singlePlaylistLayout.addEntries((ArrayList) kmsChannel.getEntries().getObjects());
                }

                @Override
                public void onGetChannelFailed() {
                    showErrorScreen();
                }
            });
        }
    }

    /**
     * Hides content and spinners so only the error message shows; onRefresh hides it again.
     */
    private void showErrorScreen() {
        mScrollLayout.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);
        mProgressBarContainer.setVisibility(View.INVISIBLE);
        // Also stops the refresh indicator, so a failed swipe refresh does not keep spinning.
        mSwipeLayout.setRefreshing(false);
    }

    /**
     * The progress spinner is not shown again here; loadHomePageData's mandatory callback restores
     * the rest of the content.
     */
    private void hideErrorScreen() {
        mScrollLayout.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code is forwarded; the permission names and grant results are not
        // passed on.
        mUploadHelper.onRequestPermissionsResult(requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads only if the application recorded an update after this fragment's last load
        // started. For example, an app update at 5000 ms with a load at 4000 ms triggers
        // onRefresh.
        if (((KMSApplication)(getActivity().getApplication())).getLastUpdateTime() > mLastUpdateTime) {
            onRefresh();
        }

        // The idle-timer-disabled flag is cleared for every activity result, whatever the request
        // code.
        KMSApplication.get().setIsIdleTimerDisabled(false);
    }
}
