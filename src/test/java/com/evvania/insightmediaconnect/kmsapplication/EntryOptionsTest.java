/*
 * Robolectric tests of the entry options dialog on list screens, covering the entry details,
 * download and delete, sharing to the clipboard, like and watch later, closing, and which options
 * are enabled. Each test opens a screen through helpers inherited from PagesTest and picks an
 * entry row by its name. It then acts on the dialog's views and checks the dialog text, the files
 * on disk, the broadcasts the app sent and the entry as the test server stores it. Network work
 * finishes later than the click, so state that depends on a response is awaited with waitUntil
 * rather than asserted at once.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyHistoryEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyMediaEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyPageActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmsapplication.utils.ShareToClipboardActivity;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryOptionsTest extends PagesTest {

    /**
     * Scans every broadcast Robolectric recorded for the application, matching the action first
     * and then one extra by equals. The extra's boxed type must match, so 100 is compared as an
     * Integer and false as a Boolean.
     */
    private static boolean sent(String action, String key, Object value) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && value.equals(intent.getExtras().get(key))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openingShowsTheEntryAndEnablesEditAndComments() {
        // The details line must end with the duration after a " | " separator. Edit and comments
        // are awaited because they become enabled after the dialog is shown.
        EntryOptionsDialog dialog = options(list(openMyMedia()), "Campus tour");
        assertEquals("Campus tour", ((TextView) dialog.findViewById(R.id.entry_name_text)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.entry_details_text)).getText().toString().endsWith(" | 2:05"));
        waitUntil(() -> dialog.findViewById(R.id.edit_container).isEnabled() && dialog.findViewById(R.id.comments_container).isEnabled());
        // Opening the dialog also makes this entry the app's current entry, with its two comments
        // loaded.
        assertEquals("0_video", KMSApplication.get().getCurrentEntry().getId());
        assertEquals(2, KMSApplication.get().getCurrentCommentsList().size());
    }

    @Test
    public void downloadWritesTheFileAndCancelOrDeleteAskFirst() throws Exception {
        MyMediaEntryListActivity myMedia = openMyMedia();
        EntryOptionsDialog dialog = options(list(myMedia), "Campus tour");
        // The download is expected in the app's files directory, named by the entry id plus .mp4.
        File file = new File(myMedia.getFilesDir(), "0_video.mp4");
        click(dialog.findViewById(R.id.download_container));
        // Waiting for both the file and the hidden progress area means the broadcast checks below
        // run after the download has finished.
        waitUntil(() -> file.exists() && dialog.findViewById(R.id.download_progress_container).getVisibility() == View.INVISIBLE);
        assertTrue(sent(Utils.DOWNLOAD_FINISHED_ACTION, "downloadCanceled", false));
        assertTrue(sent(Utils.DOWNLOAD_PROGRESS_ACTION, "DownloadProgress", 100));
        // The saved bytes must equal the file at stubs/media/video.mp4 exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/video.mp4")), Files.readAllBytes(file.toPath()));
        click(dialog.findViewById(R.id.download_container));
        // A tap on a downloaded entry does not delete at once: the file stays until confirm
        // accepts the prompt.
        assertTrue(file.exists());
        confirm();
        assertFalse(file.exists());
        // Tapped again while a download of it runs: asks, then cancels it.
        DownloadListHolder.getInstance().setDownloading("0_video", true);
        click(dialog.findViewById(R.id.download_container));
        confirm();
        // Reset before the assertion, because the holder is a shared instance and would otherwise
        // leave the entry marked as downloading for other tests.
        DownloadListHolder.getInstance().setDownloading("0_video", false);
        assertTrue(sent(Utils.DOWNLOAD_CANCEL_ACTION, "EntryId", "0_video"));
    }

    @Test
    public void shareOffersTheEntryLinkWhichTheClipboardTargetCopies() {
        MyMediaEntryListActivity myMedia = openMyMedia();
        EntryOptionsDialog dialog = options(list(myMedia), "Campus tour");
        click(dialog.findViewById(R.id.share_container));
        // Share closes the dialog when it starts the chooser.
        assertFalse(dialog.isShowing());
        // The started activity is a chooser, so the real send intent is carried inside it under
        // EXTRA_INTENT.
        Intent send = shadowOf(myMedia).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String link = mServer.getBaseUrl() + "/entry/0_video";
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        // The app's own copy target must be the first activity that resolves the send intent.
        assertEquals(ShareToClipboardActivity.class.getName(),
                myMedia.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        // Starting it with the send intent copies the link, shows one toast and finishes at once.
        ShareToClipboardActivity copy = Robolectric.buildActivity(ShareToClipboardActivity.class, send).setup().get();
        assertTrue(copy.isFinishing());
        ClipboardManager clipboard = (ClipboardManager) myMedia.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        // A share of a file alone has no text to copy.
        Intent file = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/1"));
        // Without EXTRA_TEXT it still finishes, and the toast count staying at 1 shows that no
        // second toast appeared.
        assertTrue(Robolectric.buildActivity(ShareToClipboardActivity.class, file).setup().get().isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void watchLaterAddsAndRemovesOnTheServer() {
        EntryOptionsDialog dialog = options(list(openMyMedia()), "Campus tour");
        TextView text = dialog.findViewById(R.id.watch_later_text);
        // The watch-later option is visible for this entry before any change.
        assertTrue(text.isShown());
        click(dialog.findViewById(R.id.watch_later_container));
        waitUntil(() -> text.getText().toString().equals("Added to list"));
        // Each toggle is checked on the server as well as in the label.
        assertTrue(entryOnServer("0_video").optBoolean("watchLater"));
        click(dialog.findViewById(R.id.watch_later_container));
        waitUntil(() -> text.getText().toString().equals("Add to watch later"));
        assertFalse(entryOnServer("0_video").optBoolean("watchLater"));
    }

    @Test
    public void likeAndWatchLaterDoWhatTheStateSetOnAnotherScreenShows() {
        MyMediaEntryListActivity myMedia = openMyMedia();
        // The entry as another screen loaded it: not liked, not in watch later.
        KMSEntry entry = new KMSEntry();
        entry.initWithJson(entryOnServer("0_video"));
        View row = row(list(myMedia), "Campus tour");
        // Like and watch later are set from the list row, not the dialog, while entry keeps its
        // old flags.
        click(row.findViewById(R.id.like_image));
        click(row.findViewById(R.id.watch_later_image));
        // Waits until the row's watch-later icon is enabled and the server shows the like, so both
        // row requests have finished before the dialog opens.
        waitUntil(() -> row.findViewById(R.id.watch_later_image).isEnabled() && entryOnServer("0_video").optBoolean("liked"));
        // Built directly from the stale object, yet the label must show the entry as added, which
        // is the state the row set.
        EntryOptionsDialog dialog = new EntryOptionsDialog(myMedia, entry, null, false, e -> { });
        dialog.show();
        assertEquals("Added to list", ((TextView) dialog.findViewById(R.id.watch_later_text)).getText().toString());
        // Removing from watch later, then unliking and liking again, only works if the dialog acts
        // on the updated state rather than the stale flags.
        click(dialog.findViewById(R.id.watch_later_container));
        waitUntil(() -> !entryOnServer("0_video").optBoolean("watchLater"));
        click(dialog.findViewById(R.id.like_container));
        waitUntil(() -> !entryOnServer("0_video").optBoolean("liked"));
        click(dialog.findViewById(R.id.like_container));
        waitUntil(() -> entryOnServer("0_video").optBoolean("liked"));
    }

    @Test
    public void likeSignsInFirstAndTheServerCountsIt() {
        // Starts from the home screen, moves the pager to page 1 and searches for "tour", so the
        // entry's dialog opens from the search results.
        HomeActivity home = LoadingActivityTest.startToHome();
        ((ViewPager) home.findViewById(R.id.home_view_pager)).setCurrentItem(1);
        ((EditText) home.findViewById(R.id.search_view).findViewById(R.id.search_text)).setText("tour");
        EntryOptionsDialog dialog = options(home.findViewById(R.id.search_results), "Campus tour");
        click(dialog.findViewById(R.id.like_container));
        // The like is awaited through the server's count going to 2, and only then is the user
        // checked as signed in. Unliking brings the count back to 1.
        waitUntil(() -> entryOnServer("0_video").optInt("likes") == 2);
        assertTrue(KMS.getInstance(home).getUserAccess().isUserLoggedIn());
        assertTrue(entryOnServer("0_video").optBoolean("liked"));
        click(dialog.findViewById(R.id.like_container));
        waitUntil(() -> entryOnServer("0_video").optInt("likes") == 1);
    }

    @Test
    public void closeTellsTheListenerOnce() {
        MyMediaEntryListActivity myMedia = openMyMedia();
        KMSEntry entry = new KMSEntry();
        entry.initWithJson(entryOnServer("0_video"));
        List<KMSEntry> dismissed = new ArrayList<>();
        // The listener records each entry it receives, so the list's size counts the calls.
        EntryOptionsDialog dialog = new EntryOptionsDialog(myMedia, entry, null, false, dismissed::add);
        dialog.show();
        click(dialog.findViewById(R.id.close_text));
        assertFalse(dialog.isShowing());
        // Exactly one call, with this same entry.
        assertEquals(Collections.singletonList(entry), dismissed);
    }

    @Test
    public void editAndCommentsFollowOwnershipEntrySettingsAndConnection() {
        MyPageActivity myPage = openMyPage();
        MyHistoryEntryListActivity history = openFromMyPage(myPage, R.id.my_page_my_history, MyHistoryEntryListActivity.class);
        // An entry from history that the user does not own: comments become enabled but edit stays
        // off.
        EntryOptionsDialog others = options(list(history), "Forces lecture with slides");
        waitUntil(() -> others.findViewById(R.id.comments_container).isEnabled());
        assertFalse(others.findViewById(R.id.edit_container).isEnabled());
        others.dismiss();
        MyMediaEntryListActivity myMedia = openFromMyPage(myPage, R.id.my_page_my_media, MyMediaEntryListActivity.class);
        EntryOptionsDialog noComments = options(list(myMedia), "Library photo");
        waitUntil(() -> noComments.findViewById(R.id.edit_container).isEnabled());
        // settle is called before asserting a disabled state, so the check does not pass only
        // because loading is still in progress.
        settle();
        assertFalse(noComments.findViewById(R.id.comments_container).isEnabled());
        noComments.dismiss();
        // Removing the active network makes the device look offline to ConnectivityManager.
        shadowOf((ConnectivityManager) myMedia.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EntryOptionsDialog offline = options(list(myMedia), "Campus tour");
        waitUntil(() -> KMSApplication.get().getCurrentEntry().getId().equals("0_video"));
        settle();
        // Offline, the share, like, comments and edit options must all stay disabled once the
        // entry has loaded.
        for (int id : new int[]{R.id.share_container, R.id.like_container, R.id.comments_container, R.id.edit_container}) {
            assertFalse(offline.findViewById(id).isEnabled());
        }
    }
}
