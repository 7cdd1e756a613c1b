/*
 * Tests the home screen end to end against the portal server. The class also holds static helpers
 * that other tests use. store and storeField reach into the server's private mStore by reflection
 * to read or change its seed data. signIn logs in through the SDK, runChannelsService runs the
 * channels service the app started, and dialogTexts reads the latest dialog. A test usually edits
 * seed data first, then opens Home with LoadingActivityTest.startToHome, then clicks views and
 * waits for lists, rows or dialogs to change. page, row and tapFabMenu find home-page views by id,
 * class or text.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.adapters.HomeFragmentPagerAdapter;
import com.evvania.insightmediaconnect.kmsapplication.fragments.HomeFragment;
import com.evvania.insightmediaconnect.kmsapplication.services.ChannelsIntentService;
import com.evvania.insightmediaconnect.kmsapplication.services.EntriesDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.views.MainPlaylistLayout;
import com.evvania.insightmediaconnect.kmsapplication.views.MySubscriptionsLayout;
import com.evvania.insightmediaconnect.kmsapplication.views.SinglePlaylistLayout;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUrlParamsBuilder;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends PortalTest {

    /** A field of the stand-in server's store (its seed data, which a test may change). */
    private static Field storeField(PortalServer server, String name, Object[] store) throws Exception {
        // Reflection on the private mStore field: a renamed field throws NoSuchFieldException in
        // every test that reads or writes seed data.
        Field field = PortalServer.class.getDeclaredField("mStore");
        field.setAccessible(true);
        // store[0] hands the owning object back to the caller, because Field.get and Field.set
        // both need it; the upload test uses this to call set.
        store[0] = field.get(server);
        field = store[0].getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Unchecked: the caller's target type decides T, so a wrong guess only fails with a
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    static <T> T store(PortalServer server, String name) throws Exception {
        Object[] store = new Object[1];
        return (T) storeField(server, name, store).get(store[0]);
    }

    /**
     * Only the completed callback stores the access, so a canceled or failed login never meets the
     * wait below.
     */
    static void signIn() {
        KMS kms = KMS.getInstance(RuntimeEnvironment.getApplication());
        kms.getUserAccessController().login(null, new KMSUserAccessController.OnUserLoginListener() {
            public void onUserLoginCompleted(KMSUserAccess access) { kms.setUserAccess(access); }
            public void onUserLoginCanceled() { }
            public void onUserLoginFailed() { }
        });
        waitUntil(() -> kms.getUserAccess() != null);
    }

    /** Runs the channels service that the app started, as Android would. */
    static void runChannelsService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Skips started intents for other services until it reaches the channels service. Skipped
        // intents are consumed. An empty queue yields null and fails the assertion, so the loop
        // cannot spin forever.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("channels service not started", started);
        } while (!ChannelsIntentService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildIntentService(ChannelsIntentService.class, started).create().handleIntent();
    }

    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty list, not null, when no dialog exists or it was dismissed, so callers can test
        // contains inside a wait.
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    private static ViewGroup page(HomeActivity home) {
        return home.findViewById(R.id.home_page_layout);
    }

    /**
     * Searches only the page's direct children and returns the first SinglePlaylistLayout whose
     * texts include the title; it throws if none matches.
     */
    private static SinglePlaylistLayout row(HomeActivity home, String title) {
        for (int i = 0; i < page(home).getChildCount(); i++) {
            View child = page(home).getChildAt(i);
            if (child instanceof SinglePlaylistLayout && texts(child).contains(title)) {
                return (SinglePlaylistLayout) child;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Repeats the playlist's own ids from the start until it holds size ids. For example, ids a,
     * b, c with size 7 become a b c a b c a. Index i always trails the growing length. The
     * playlist needs at least one id, or getString(0) throws.
     */
    private static void growPlaylist(PortalServer server, String id, int size) throws Exception {
        JSONArray ids = ((Map<String, JSONObject>) store(server, "playlists")).get(id).getJSONArray("entryIds");
        for (int i = 0; ids.length() < size; i++) {
            ids.put(ids.getString(i));
        }
    }

    /**
     * Clicks only FloatingActionButton children that have no id. This leaves out item buttons that
     * carry ids, such as upload_video_fab.
     */
    private static void tapFabMenu(HomeActivity home) {
        FloatingActionMenu fab = home.findViewById(R.id.fab);
        for (int i = 0; i < fab.getChildCount(); i++) {
            if (fab.getChildAt(i) instanceof FloatingActionButton && fab.getChildAt(i).getId() == View.NO_ID) {
                fab.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void tabsSwitchAndSearchFindsEntriesByText() {
        HomeActivity home = LoadingActivityTest.startToHome();
        TabLayout tabs = home.findViewById(R.id.home_tab_layout);
        // The tab tags must be in Home, Search, Inspire Me order, since the tests below select
        // tabs by index.
        assertEquals(Arrays.asList(HomeFragmentPagerAdapter.HOME_TAB, HomeFragmentPagerAdapter.SEARCH_TAB, HomeFragmentPagerAdapter.INSPIRE_ME_TAB),
                Arrays.asList(tabs.getTabAt(0).getCustomView().getTag(), tabs.getTabAt(1).getCustomView().getTag(), tabs.getTabAt(2).getCustomView().getTag()));
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.home_view_pager)).getCurrentItem());
        ((EditText) home.findViewById(R.id.search_text)).setText("LECTURE");
        RecyclerView results = home.findViewById(R.id.search_results);
        waitUntil(() -> results.getChildCount() == 2);
        List<String> found = texts(results);
        assertTrue(found.toString(), found.contains("Lecture podcast") && found.contains("Forces lecture with slides"));
        tabs.getTabAt(2).select();
        assertTrue(home.findViewById(R.id.go_button).isShown());
    }

    @Test
    public void aLikeThatSignedInLeavesTheNextRowsLikeToGoStraightThrough() {
        HomeActivity home = LoadingActivityTest.startToHome();
        ((TabLayout) home.findViewById(R.id.home_tab_layout)).getTabAt(1).select();
        ((EditText) home.findViewById(R.id.search_text)).setText("lecture");
        RecyclerView results = home.findViewById(R.id.search_results);
        waitUntil(() -> results.getChildCount() == 2);
        // The second row's like image is taken before the first click, while both rows exist as
        // listed.
        ImageView second = results.getChildAt(1).findViewById(R.id.like_image);
        // A like made while signed out has to sign in first; the wait holds until that login has
        // finished.
        results.getChildAt(0).findViewById(R.id.like_image).performClick();
        waitUntil(() -> KMS.getInstance(home).getUserAccess().isUserLoggedIn());
        KMSUserAccess signedIn = KMS.getInstance(home).getUserAccess();
        second.performClick();
        waitUntil(() -> shadowOf(second.getDrawable()).getCreatedFromResId() == R.drawable.heart_full_icon);
        // The same access object shows the second like went straight through, with no second
        // sign-in replacing it.
        assertSame(signedIn, KMS.getInstance(home).getUserAccess());
    }

    @Test
    public void typedTextGoesIntoAUrlParameterWhole() {
        KMSUrlParamsBuilder params = new KMSUrlParamsBuilder();
        params.addParam("q", "rock & roll=fun #1");
        // Every reserved character is percent-encoded and spaces become %20, so the whole text
        // stays one value of q.
        assertEquals("?q=rock%20%26%20roll%3Dfun%20%231", params.getUrlParams());
    }

    /** With 26 entries that match, searches "lecture" on Home's search tab; returns once page 1 is listed. */
    private HomeActivity searchLecture() throws Exception {
        Map<String, JSONObject> entries = store(mServer, "entries");
        // 24 copies of "0_audio" plus the two existing matches make 26 results. The first page
        // leaves 21 items in the adapter.
        for (int i = 0; i < 24; i++) {
            entries.put("podcast" + i, new JSONObject(entries.get("0_audio").toString()).put("id", "podcast" + i));
        }
        HomeActivity home = LoadingActivityTest.startToHome();
        ((TabLayout) home.findViewById(R.id.home_tab_layout)).getTabAt(1).select();
        ((EditText) home.findViewById(R.id.search_text)).setText("lecture");
        RecyclerView results = home.findViewById(R.id.search_results);
        // The adapter may be null until the first answer arrives, so it is checked before its
        // count.
        waitUntil(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 21);
        return home;
    }

    @Test
    public void searchLoadsTheNextPageOfResultsWhenScrolled() throws Exception {
        HomeActivity home = searchLecture();
        RecyclerView results = home.findViewById(R.id.search_results);
        // Scrolling to item 20 reaches the end of page one and must fetch the rest, bringing the
        // count to 26.
        results.scrollToPosition(20);
        waitUntil(() -> results.getAdapter().getItemCount() == 26);
    }

    @Test
    public void aLatePageOfAnEarlierSearchStaysOutOfTheNewList() throws Exception {
        HomeActivity home = searchLecture();
        RecyclerView results = home.findViewById(R.id.search_results);
        RecyclerView.Adapter<?> first = results.getAdapter();
        // Answers to requests containing "page":2 are held, so the page-two fetch started by the
        // scroll is still pending when the query changes.
        mServer.holdAnswers("\"page\":2");
        results.scrollToPosition(20);
        waitUntil(() -> ((LinearLayoutManager) results.getLayoutManager()).findLastVisibleItemPosition() == 20);
        ((EditText) home.findViewById(R.id.search_text)).setText("lecture ");
        waitUntil(() -> results.getAdapter() != first);
        // Releasing the held answers lets the late page of the old search come back now.
        mServer.holdAnswers(null);
        // About 50 rounds of idling the main looper with 10 ms sleeps let the late answer be
        // delivered. The new list must then still hold 21 items, not 26.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(21, results.getAdapter().getItemCount());
    }

    @Test
    public void signedInHomeShowsGalleryThenSubscriptionsThenRows() {
        // Signing in before Home opens makes the page build in its signed-in form, with a
        // subscriptions row.
        signIn();
        HomeActivity home = LoadingActivityTest.startToHome();
        runChannelsService();
        waitUntil(() -> texts(page(home)).contains("Campus life"));
        ViewGroup page = page(home);
        assertTrue(page.getChildAt(0) instanceof MainPlaylistLayout);
        assertTrue(texts(page.getChildAt(0)).containsAll(Arrays.asList("Featured", "Campus tour")));
        assertTrue(page.getChildAt(1) instanceof MySubscriptionsLayout);
        assertTrue(texts(page.getChildAt(1)).containsAll(Arrays.asList("Science", "Campus life")));
        List<String> rows = new ArrayList<>();
        // Children 0 and 1 are the gallery and subscriptions, so the playlist rows start at index
        // 2.
        for (int i = 2; i < page.getChildCount(); i++) {
            rows.add(((TextView) page.getChildAt(i).findViewById(R.id.single_playlist_title)).getText().toString());
        }
        assertEquals(Arrays.asList("New this week", "Listen", "Science", "More to watch"), rows);
    }

    @Test
    public void rowLoadsItsNextPageWhenScrolledToTheEnd() throws Exception {
        // With 25 ids, the first page shows 20. Scrolling to index 19 must load the remaining 5.
        growPlaylist(mServer, "pl_new", 25);
        HomeActivity home = LoadingActivityTest.startToHome();
        RecyclerView list = row(home, "New this week").findViewById(R.id.single_playlist_recycler);
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        waitUntil(() -> list.getAdapter().getItemCount() == 25);
    }

    @Test
    public void uploadButtonSignsInAndOpensTheMenuForPickingMedia() {
        HomeActivity home = LoadingActivityTest.startToHome();
        FloatingActionMenu fab = home.findViewById(R.id.fab);
        assertTrue(fab.isShown());
        tapFabMenu(home);
        // Tapping the menu while signed out signs in first; the user icon then shows the signed-in
        // name.
        waitUntil(fab::isOpened);
        assertEquals("Alice Walker", ((TextView) home.findViewById(R.id.home_user_icon)).getText().toString());
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "org.example.gallery";
        // Registers an app for the pick intent so it resolves; the upload button should then start
        // a chooser that wraps that pick.
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        home.findViewById(R.id.upload_video_fab).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, target.getData());
    }

    @Test
    public void signedInHomeWarmsTheUserListsAndChannels() throws Exception {
        signIn();
        HomeActivity home = LoadingActivityTest.startToHome();
        runChannelsService();
        // Waits until the channel list is stored, then for the subscriptions button, before
        // cutting the server off.
        waitUntil(() -> KMSApplication.get().getCurrentChannelList() != null);
        assertEquals(2, KMSApplication.get().getCurrentChannelList().size());
        waitUntil(() -> home.findViewById(R.id.home_subscriptions_button).isShown());
        // With the server stopped, the three fetchers below can only answer from data Home loaded
        // earlier.
        mServer.stop();
        List<String> cached = new ArrayList<>();
        EntriesDataFetcher.NotifyDataInterface collect = new EntriesDataFetcher.NotifyDataInterface() {
            public void dataLoadCompleted(KMSEntriesList data) {
                for (int i = 0; i < data.size(); i++) {
                    cached.add(data.getObjects().get(i).getName());
                }
            }
            public void dataLoadFailed() { }
        };
        MyMediaDataFetcher.getInstance().fetchData(home, collect);
        MyHistoryDataFetcher.getInstance().fetchData(home, null, collect);
        WatchLaterDataFetcher.getInstance().fetchData(home, null, collect);
        // My media, history and watch later together must give 7 names.
        waitUntil(() -> cached.size() == 7);
        assertTrue(cached.toString(), cached.containsAll(Arrays.asList("Library photo", "Forces lecture with slides", "Guest talk")));
    }

    @Test
    public void galleryCardPlaysThePlaylistFromThatCard() {
        HomeActivity home = LoadingActivityTest.startToHome();
        ViewPager gallery = home.findViewById(R.id.main_playlist_pager);
        // Waits for at least two gallery cards, then clicks the image of every card showing that
        // title.
        waitUntil(() -> gallery.getChildCount() >= 2);
        for (int i = 0; i < gallery.getChildCount(); i++) {
            if (texts(gallery.getChildAt(i)).contains("Forces lecture with slides")) {
                gallery.getChildAt(i).findViewById(R.id.entry_image).performClick();
            }
        }
        assertTrue(home.findViewById(R.id.kms_player_panel).isShown());
        assertEquals("Forces lecture with slides", ((TextView) home.findViewById(R.id.kms_player_title)).getText().toString());
        // Playback starts from a 5-entry playlist built from the gallery.
        assertEquals(5, KMSApplication.get().getPlaylistData().getEntries().size());
        // The player's loading ends here, not in the next test.
        waitUntil(() -> PlayerTest.broadcasts().contains("MediaPlay"));
    }

    @Test
    public void uploadIsRefusedOffWifiAndForAViewerRole() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active mobile connection, so an upload limited to Wi-Fi must be refused.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean(KMSApplication.PREF_UPLOAD_ON_WIFI_ONLY, true).commit();
        tapFabMenu(home);
        assertTrue(dialogTexts().contains(home.getString(R.string.uploaded_on_wifi_only_message)));
        ShadowDialog.getLatestDialog().dismiss();
        // The Wi-Fi refusal happens before sign-in, so the user is still signed out.
        assertFalse(KMS.getInstance(home).getUserAccess().isUserLoggedIn());

        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean(KMSApplication.PREF_UPLOAD_ON_WIFI_ONLY, false).commit();
        Object[] store = new Object[1];
        // Changes which user the server signs in, so the next tap signs in a user without upload
        // rights.
        storeField(mServer, "signInUserId", store).set(store[0], "bob");
        tapFabMenu(home);
        waitUntil(() -> dialogTexts().contains(home.getString(R.string.upload_insufficient_privilege)));
        assertEquals("Bob Stone", ((TextView) home.findViewById(R.id.home_user_icon)).getText().toString());
        // After the privilege refusal the upload menu is hidden.
        assertFalse(((FloatingActionMenu) home.findViewById(R.id.fab)).isShown());
    }

    @Test
    public void failedRowPageShowsTheErrorAndRefreshBringsThePageBack() throws Exception {
        growPlaylist(mServer, "pl_new", 25);
        HomeActivity home = LoadingActivityTest.startToHome();
        Map<String, JSONObject> playlists = store(mServer, "playlists");
        // Removes "New this week" only after Home has shown its first page, so only the next page
        // request fails.
        JSONObject newThisWeek = playlists.remove("pl_new");
        RecyclerView list = row(home, "New this week").findViewById(R.id.single_playlist_recycler);
        list.scrollToPosition(19);
        View error = home.findViewById(R.id.error_container);
        waitUntil(error::isShown);
        assertTrue(texts(error).contains(home.getString(R.string.something_went_wrong)));
        // Restores the playlist before the refresh, so the reload can succeed.
        playlists.put("pl_new", newThisWeek);
        HomeFragment fragment = null;
        // The last HomeFragment found wins. If none exists, fragment stays null and onRefresh
        // throws.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) fragment = (HomeFragment) f;
        }
        fragment.onRefresh();
        // "More to watch" is the last row, so its return shows the whole page was rebuilt.
        waitUntil(() -> texts(page(home)).contains("More to watch"));
        assertFalse(error.isShown());
        assertTrue(home.findViewById(R.id.scroll_view).isShown());
    }
}
