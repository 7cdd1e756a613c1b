/*
 * Covers the My media screen: paging through the user's entries, uploads from both floating
 * buttons, deleting through the editor, failed refreshes and download progress in rows. Uploads
 * follow the app's own path. The pick result goes back into the activity, which queues the item
 * for UploadMediaService, and the test then builds and runs that service itself before waiting for
 * the new row. Outcomes are checked both on the list and by asking the server directly.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.evvania.insightmediaconnect.kmsapplication.activities.EditEntryActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyHistoryEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyMediaEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyPageActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmsapplication.services.UploadMediaService;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyMediaTest extends PagesTest {

    @Test
    public void myMediaListsTheUsersEntriesPageByPage() {
        MyPageActivity myPage = openMyPage();
        for (int i = 1; i <= 18; i++) {
            upload("Clip" + i);
        }
        MyMediaEntryListActivity myMedia = openFromMyPage(myPage, R.id.my_page_my_media, MyMediaEntryListActivity.class);
        RecyclerView list = list(myMedia);
        // The count is awaited here because this list fills after the screen opens; 18 uploads
        // plus the user's entries already on the server make 21.
        waitUntil(() -> list.getAdapter().getItemCount() == 21);
        list.scrollToPosition(20);
        waitUntil(() -> row(list, "Campus tour") != null);
        assertEquals(21, list.getAdapter().getItemCount());
    }

    @Test
    public void videoPickedFromTheFabIsUploadedAndListed() throws Exception {
        MyMediaEntryListActivity myMedia = openMyMedia();
        // Registering a gallery app for the video pick intent gives the fab's intent something to
        // resolve to.
        addApp(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), "gallery");
        click(myMedia.findViewById(R.id.upload_video_fab));
        ShadowActivity.IntentForResult pick = shadowOf(myMedia).getNextStartedActivityForResult();
        // receiveResult below hands the result back through this same started intent, so the
        // activity sees it under the request code checked here.
        assertEquals(1300, pick.requestCode);
        File video = new File(myMedia.getFilesDir(), "holiday.mp4");
        // Three bytes are enough: the test needs a real file behind the returned Uri, not playable
        // media.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        shadowOf(myMedia).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The activity only starts the service. Building the service from the recorded Intent and
        // calling startCommand is what runs the upload in the test.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadMediaService.class, service).create().startCommand(0, 1);
        // Waiting for an empty upload list as well as the row shows that the service finished its
        // queue, not only that the list reloaded.
        waitUntil(() -> row(list(myMedia), "holiday.mp4") != null && UploadMediaService.getUploadList().isEmpty());
        // The server's own My media answer must also name the file.
        assertTrue(post("/kms/entry/myMedia").toString().contains("\"name\":\"holiday.mp4\""));
    }

    @Test
    public void cameraPictureComesBackAsThePreparedFileAndIsUploaded() {
        MyMediaEntryListActivity myMedia = openMyMedia();
        addApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), "gallery");
        // With both a camera and a gallery installed, the fab starts a chooser-style intent. Its
        // EXTRA_INTENT is the camera capture with an EXTRA_OUTPUT target, and the gallery pick is
        // its first initial intent.
        addApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "camera");
        click(myMedia.findViewById(R.id.upload_image_fab));
        ShadowActivity.IntentForResult pick = shadowOf(myMedia).getNextStartedActivityForResult();
        Intent camera = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("camera", camera.getPackage());
        assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
        assertEquals("gallery", ((Intent) pick.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());
        // The camera writes into the prepared file and returns no data.
        shadowOf(myMedia).receiveResult(pick.intent, Activity.RESULT_OK, null);
        // The queued item's Uri must point to the prepared file in filesDir/uploads, whose name
        // ends in "_Image.jpg" and which already exists.
        File picture = new File(UploadMediaService.getUploadList().get(0).getUri().getPath());
        assertEquals(new File(myMedia.getFilesDir(), "uploads"), picture.getParentFile());
        assertTrue(picture.getName().endsWith("_Image.jpg") && picture.exists());
        // This service is built without an Intent, unlike the video test, and it still finds and
        // uploads the queued picture.
        Robolectric.buildService(UploadMediaService.class).create().startCommand(0, 1);
        waitUntil(() -> row(list(myMedia), picture.getName()) != null);
    }

    @Test
    public void entryDeletedInTheEditorLeavesTheList() {
        MyMediaEntryListActivity myMedia = openMyMedia();
        EntryOptionsDialog dialog = options(list(myMedia), "Campus tour");
        // The test taps edit only after the dialog has enabled it.
        waitUntil(() -> dialog.findViewById(R.id.edit_container).isEnabled());
        click(dialog.findViewById(R.id.edit_container));
        EditEntryActivity editor = Robolectric.buildActivity(EditEntryActivity.class, next(myMedia, EditEntryActivity.class)).setup().get();
        click(editor.findViewById(R.id.edit_entry_delete_button));
        // confirm taps the positive button of the delete prompt. After the editor finishes, only
        // that row may leave the list, and the server must answer NOT_FOUND, which post returns as
        // the error code.
        confirm();
        waitUntil(editor::isFinishing);
        assertNull(row(list(myMedia), "Campus tour"));
        assertTrue(row(list(myMedia), "Library photo") != null);
        assertEquals("NOT_FOUND", post("/kms/entry/get", "entryId", "0_video"));
    }

    @Test
    public void failedReloadIsReportedAndTheListKept() {
        MyMediaEntryListActivity myMedia = openMyMedia();
        // The server stops only after the list has loaded, so the refresh fails but the rows
        // already shown must stay.
        mServer.stop();
        myMedia.onRefresh();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Failed to refresh"));
        assertTrue(row(list(myMedia), "Campus tour") != null);
    }

    @Test
    public void rowsFollowDownloadProgressOnceTheListHasLoaded() {
        MyPageActivity myPage = openMyPage();
        // The same check runs for both list screens, each opened in turn from the one My page.
        for (Class<? extends Activity> screen : new Class[]{MyMediaEntryListActivity.class, MyHistoryEntryListActivity.class}) {
            Activity activity = openFromMyPage(myPage, screen == MyMediaEntryListActivity.class ? R.id.my_page_my_media : R.id.my_page_my_history, screen);
            waitUntil(() -> activity.findViewById(R.id.progress_bar_container).getVisibility() == View.GONE);
            // A download of the entry runs and reports its progress.
            DownloadListHolder.getInstance().setDownloading("0_video", true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Utils.DOWNLOAD_PROGRESS_ACTION).putExtra("EntryId", "0_video").putExtra("DownloadProgress", 40));
            settle();
            ProgressBar progress = row(list(activity), "Campus tour").findViewById(R.id.entry_download_progress);
            // The flag is cleared before the asserts, so a failing assert cannot leave it set in
            // the shared holder for later screens or tests.
            DownloadListHolder.getInstance().setDownloading("0_video", false);
            assertTrue(screen.getSimpleName(), progress.isShown());
            assertEquals(screen.getSimpleName(), 40, progress.getProgress());
        }
    }
}
