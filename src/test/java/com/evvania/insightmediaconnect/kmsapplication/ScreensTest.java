/*
 * Walks through the My Page screens in Robolectric. With both Wi-Fi-only switches on, uploading
 * and streaming are refused on the default network, which is not Wi-Fi. An entry downloaded from
 * the options dialog is listed under Downloads and still plays once the server is stopped and the
 * network is gone. The comments screen shows the stored comments and posts a new one, which the
 * server then returns first. Asynchronous results are awaited with waitUntil rather than with
 * fixed delays.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.activities.CommentsActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.DownloadListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyMediaEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyPageActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.SettingsActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends PagesTest {

    @Test
    public void wifiOnlySwitchesHoldBackUploadAndStreamingOnMobileData() {
        MyPageActivity myPage = openMyPage();
        assertEquals("Alice Walker", ((TextView) myPage.findViewById(R.id.my_page_user_name)).getText().toString());
        SettingsActivity settings = openFromMyPage(myPage, R.id.my_page_settings, SettingsActivity.class);
        // Each click turns one Wi-Fi-only switch on: one for playing and one for uploading.
        click(settings.findViewById(R.id.settings_play_on_wifi_only));
        click(settings.findViewById(R.id.settings_upload_on_wifi_only));
        MyMediaEntryListActivity myMedia = openFromMyPage(myPage, R.id.my_page_my_media, MyMediaEntryListActivity.class);
        FloatingActionMenu fab = myMedia.findViewById(R.id.fab);
        // Only FloatingActionButton children without an id are clicked, so any child of the menu
        // that has an id is skipped.
        for (int i = 0; i < fab.getChildCount(); i++) {
            if (fab.getChildAt(i) instanceof FloatingActionButton && fab.getChildAt(i).getId() == View.NO_ID) {
                click(fab.getChildAt(i));
            }
        }
        // The upload is refused with a dialog that explains the Wi-Fi-only rule, and the menu
        // stays open afterwards.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Uploads are allowed on Wi-Fi only"));
        assertTrue(fab.isOpened());
        // Tapping the entry's surface starts playback in the embedded player. The refusal message
        // shows up there asynchronously, hence the wait.
        click(row(list(myMedia), "Campus tour").findViewById(R.id.entry_surface));
        waitUntil(() -> texts(myMedia.findViewById(R.id.kms_player_container)).contains("Media can be played using a Wi-Fi connection only"));
    }

    @Test
    public void downloadedEntryIsListedAndPlaysWithoutTheServer() {
        MyPageActivity myPage = openMyPage();
        MyMediaEntryListActivity myMedia = openFromMyPage(myPage, R.id.my_page_my_media, MyMediaEntryListActivity.class);
        EntryOptionsDialog dialog = options(list(myMedia), "Campus tour");
        click(dialog.findViewById(R.id.download_container));
        // The download is written to the app's files directory, named after the entry id plus
        // ".mp4".
        File file = new File(myMedia.getFilesDir(), "0_video.mp4");
        // Both conditions are needed because the file can exist while DownloadListHolder still
        // reports the entry as downloading.
        waitUntil(() -> file.exists() && !DownloadListHolder.getInstance().isDownloading("0_video"));
        dialog.dismiss();
        DownloadListActivity downloads = openFromMyPage(myPage, R.id.my_page_downloads, DownloadListActivity.class);
        ListView list = downloads.findViewById(R.id.downloads_list);
        settle();
        // The row's texts are the entry title and its overflow menu glyph.
        assertEquals("[Campus tour, ⋮]", texts(list).toString());
        // Stopping the server and clearing the active network leave only the local file to play
        // from.
        mServer.stop();
        shadowOf((ConnectivityManager) downloads.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil(() -> KMSMediaView.get(downloads).getPlayer() != null && KMSMediaView.get(downloads).getPlayer().isPlaying());
        // The 125000 ms duration is read from the player that runs the downloaded file.
        assertEquals(125000, KMSMediaView.get(downloads).getPlayer().getDuration());
    }

    @Test
    public void commentsShowTheStoredOnesAndPostANewOne() throws Exception {
        MyMediaEntryListActivity myMedia = openMyMedia();
        EntryOptionsDialog dialog = options(list(myMedia), "Campus tour");
        // The comments option is enabled only once its data has arrived, so clicking earlier could
        // do nothing.
        waitUntil(() -> dialog.findViewById(R.id.comments_container).isEnabled());
        click(dialog.findViewById(R.id.comments_container));
        // Robolectric records startActivityForResult (request code 102) without launching it, so
        // the test builds CommentsActivity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(myMedia).getNextStartedActivityForResult();
        assertEquals(102, started.requestCode);
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, started.intent).setup().get();
        ViewGroup shown = comments.findViewById(R.id.comments_list);
        assertTrue(texts(shown).contains("Great tour, thanks!") && texts(shown).contains("The library part is my favourite."));
        ((EditText) comments.findViewById(R.id.comments_input)).setText("See you at the open day");
        click(comments.findViewById(R.id.comments_send_button));
        waitUntil(() -> texts(shown).contains("See you at the open day"));
        // A newly posted comment is shown at the top of the list, as child 0.
        assertEquals("See you at the open day", ((TextView) shown.getChildAt(0).findViewById(R.id.comment_text)).getText().toString());
        // Querying the server's comment list directly confirms that the new comment was stored and
        // is listed first.
        JSONObject stored = (JSONObject) post("/kms/comment/list", "entryId", "0_video");
        assertEquals("See you at the open day", stored.getJSONArray("objects").getJSONObject(0).getString("text"));
    }
}
