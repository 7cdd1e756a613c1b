/*
 * Checks the My history screen against the server's records. Each test reaches it through My page,
 * changes the server's user entries with direct posts, then reads the list rows. openHistory waits
 * for the progress container to be gone so that assertions see a finished load, whether it found
 * rows or none. watch posts a ViewHistoryUserEntry record, just as playing an entry would.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.evvania.insightmediaconnect.kmsapplication.activities.MyHistoryEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyMediaEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyPageActivity;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyHistoryTest extends PagesTest {

    /**
     * Waiting for GONE rather than for a row lets the empty-history test use this too.
     */
    private MyHistoryEntryListActivity openHistory(MyPageActivity myPage) {
        MyHistoryEntryListActivity history = openFromMyPage(myPage, R.id.my_page_my_history, MyHistoryEntryListActivity.class);
        waitUntil(() -> history.findViewById(R.id.progress_bar_container).getVisibility() == View.GONE);
        return history;
    }

    private void watch(String entryId) {
        // post adds the app's ks to this body, so the record belongs to whoever the app has signed
        // in.
        post("/api_v3/service/userEntry/action/add", "userEntry", json("objectType", "ViewHistoryUserEntry", "entryId", entryId));
    }

    @Test
    public void historyListsWatchedEntriesPageByPage() {
        MyPageActivity myPage = openMyPage();
        for (int i = 1; i <= 18; i++) {
            // upload returns the new entry's id, which watch then records, so each of the 18 clips
            // enters history.
            watch(upload("Clip" + i));
        }
        RecyclerView list = list(openHistory(myPage));
        // 21 is the 18 added views plus the history already on the server.
        assertEquals(21, list.getAdapter().getItemCount());
        // Index 20 is the last of 21 rows; after it is reached the count must still be 21, so
        // scrolling to the end adds no extra rows.
        list.scrollToPosition(20);
        waitUntil(() -> row(list, "Forces lecture with slides") != null);
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void screensRestoredWithoutTheAppsCachedDataOpenAndLoad() {
        // As the system restores a screen after the process ended: no cached list, config or session.
        MyMediaEntryListActivity myMedia = Robolectric.buildActivity(MyMediaEntryListActivity.class).setup().get();
        // The entry is built from JSON by hand because the restored screen has no cached list to
        // take it from.
        KMSEntry entry = new KMSEntry();
        entry.initWithJson(json("id", "0_video", "name", "Campus tour"));
        // The dialog is shown straight on the restored screen, and the test waits until the
        // application has a current entry before checking it.
        EntryOptionsDialog dialog = new EntryOptionsDialog(myMedia, entry, null, false, e -> { });
        dialog.show();
        waitUntil(() -> KMSApplication.get().getCurrentEntry() != null);
        settle();
        // Nobody is signed in at this point, and the comments section must stay hidden.
        assertFalse(dialog.findViewById(R.id.comments_container).isShown());
        // After sign-in, a history screen built with no Intent must still load its rows from the
        // server.
        HomeTest.signIn();
        MyHistoryEntryListActivity history = Robolectric.buildActivity(MyHistoryEntryListActivity.class).setup().get();
        waitUntil(() -> row(list(history), "Forces lecture with slides") != null);
    }

    @Test
    public void emptyHistoryOffersBrowseMediaBackToHome() {
        MyPageActivity myPage = openMyPage();
        for (int id = 1; id <= 3; id++) {
            // Marking user entries 1 to 3 as DELETED leaves the screen nothing to list, so it
            // shows the empty layout.
            post("/api_v3/service/userEntry/action/update", "id", id, "userEntry", json("status", "DELETED"));
        }
        MyHistoryEntryListActivity history = openHistory(myPage);
        View empty = history.findViewById(R.id.my_history_empty_layout);
        assertTrue(empty.isShown());
        assertTrue(texts(empty).contains("No history yet") && texts(empty).contains("Browse media"));
        // Browse media must finish history with SHOW_HOME_RESULT_CODE, and My page must pass that
        // same code on when it finishes.
        click(history.findViewById(R.id.browse_my_history_image_view));
        assertTrue(history.isFinishing());
        assertEquals(MyPageActivity.SHOW_HOME_RESULT_CODE, shadowOf(history).getResultCode());
        // The result is handed to My page by hand because the two activities were built separately
        // and Robolectric does not connect them.
        shadowOf(myPage).receiveResult(history.getIntent(), MyPageActivity.SHOW_HOME_RESULT_CODE, null);
        assertTrue(myPage.isFinishing());
        assertEquals(MyPageActivity.SHOW_HOME_RESULT_CODE, shadowOf(myPage).getResultCode());
    }

    @Test
    public void refreshReloadsOnlineAndOnlyTellsOffline() {
        MyHistoryEntryListActivity history = openHistory(openMyPage());
        // The view is recorded after the screen has loaded, so only the refresh can bring the row
        // in.
        watch("0_image");
        history.onRefresh();
        waitUntil(() -> row(list(history), "Library photo") != null);
        watch("0_live");
        // With no active network the second refresh must only show "No internet connection" and
        // keep the old rows, so the live entry watched after the first refresh never appears.
        shadowOf((ConnectivityManager) history.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        history.onRefresh();
        waitUntil(() -> texts(history.getWindow().getDecorView()).contains("No internet connection"));
        assertTrue(row(list(history), "Campus radio live") == null);
    }

    @Test
    public void rowButtonsUnlikeAndSaveForLaterOnTheServer() {
        RecyclerView list = list(openHistory(openMyPage()));
        View row = row(list, "Forces lecture with slides");
        // The seeded entry starts liked. One tap on the heart must unlike it on the server,
        // dropping likes to 0, and the watch-later tap must set watchLater.
        assertTrue(entryOnServer("0_rich").optBoolean("liked"));
        click(row.findViewById(R.id.like_image));
        waitUntil(() -> entryOnServer("0_rich").optInt("likes") == 0);
        assertFalse(entryOnServer("0_rich").optBoolean("liked"));
        click(row.findViewById(R.id.watch_later_image));
        waitUntil(() -> entryOnServer("0_rich").optBoolean("watchLater"));
    }

    @Test
    public void likeResultFromTheEntryScreenMarksTheRow() {
        MyHistoryEntryListActivity history = openHistory(openMyPage());
        // Closing the options dialog and then delivering a result with request code 4 and a "like"
        // extra stands for coming back from the entry screen.
        click(options(list(history), "Campus tour").findViewById(R.id.close_text));
        shadowOf(history).callOnActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("like", true));
        settle();
        ImageView like = row(list(history), "Campus tour").findViewById(R.id.like_image);
        // getCreatedFromResId gives the drawable resource the heart was built from;
        // heart_full_icon means the row now shows the entry as liked.
        assertEquals(R.drawable.heart_full_icon, shadowOf(like.getDrawable()).getCreatedFromResId());
    }
}
