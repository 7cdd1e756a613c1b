/*
 * Robolectric tests of the media player as the home screen drives it. Each test starts the app to
 * the home activity, fetches entries from the portal server that PortalTest starts, hands them to
 * the application's playlist and then clicks the player's controls. Network answers and playback
 * time both advance only on the main looper, so the helpers and tests run it with waitUntil or
 * ShadowLooper.idleMainLooper before asserting. Some tests first change the server's stored data
 * (sessions, entries, flavors) through HomeTest.store, to send the player down an error or layout
 * path.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.LoadingActivity;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends PortalTest {

    /**
     * Fetches an entry through the SDK's entries controller with an empty filter. The listener
     * writes into a one-element array because an anonymous class may only capture effectively
     * final locals, and waitUntil runs the looper until the answer arrives. A failure stores
     * nothing, so a missing entry ends in waitUntil's "timed out" failure after 10 s rather than
     * in a null return.
     */
    static KMSEntry entry(String id) {
        KMSEntry[] found = new KMSEntry[1];
        KMS.getInstance(RuntimeEnvironment.getApplication()).getEntriesController().getEntry(id, new KMSFilter(),
                new KMSEntriesController.OnGetEntryListener() {
                    public void onGetEntryCompleted(KMSEntry entry) { found[0] = entry; }
                    public void onGetEntryFailed(boolean isRetry) { }
                });
        waitUntil(() -> found[0] != null);
        return found[0];
    }

    /** Plays the entries (ids or fetched entries) as a list of the host screen does. */
    static KMSMediaView play(KMSActivity activity, Object... ids) {
        ArrayList<KMSEntry> entries = new ArrayList<>();
        for (Object id : ids) {
            // Taking an already fetched KMSEntry lets a test change that entry's server data after
            // fetching it and still play the fetched copy, as the session and missing-entry tests
            // do.
            entries.add(id instanceof KMSEntry ? (KMSEntry) id : entry((String) id));
        }
        KMSApplication.get().setPlaylistData(entries, null, 0, "", "Tests", false);
        activity.playPlaylist();
        // The returned view comes from KMSMediaView.get, whose _instance PortalTest clears before
        // each test, so every test gets a fresh view.
        return KMSMediaView.get(activity);
    }

    /** Plays the entry and, once it plays, takes it fullscreen with the controls' button. */
    static KMSMediaView playFullscreen(KMSActivity activity, String id) {
        KMSMediaView view = play(activity, id);
        // The screen-size button is clicked only after playback has started.
        waitUntil(view::isPlaying);
        view.findViewById(R.id.video_controls_screen_size).performClick();
        return view;
    }

    /**
     * Looks up the id in the server's "entries" store; a Map lookup gives null for an id that is
     * absent.
     */
    static JSONObject seeded(PortalServer server, String id) throws Exception {
        return HomeTest.<Map<String, JSONObject>>store(server, "entries").get(id);
    }

    static boolean shown(View view, int id) {
        // A missing view counts as not shown instead of throwing, and isShown is false when the
        // view or any of its ancestors is hidden.
        return view.findViewById(id) != null && view.findViewById(id).isShown();
    }

    static String text(View view, int id) {
        // The cast throws when the id is missing or names a view that is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String title(KMSActivity activity) {
        // The title is read from the activity's whole content view, not from the player view.
        return text(activity.findViewById(android.R.id.content), R.id.kms_player_title);
    }

    /**
     * Returns the action of every broadcast the application has sent so far in this test, in the
     * order they were sent.
     */
    static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    static AlertDialog dialog() {
        // getLatestAlertDialog keeps returning the last dialog even after it is dismissed, so the
        // wait also requires it to be showing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The video's label reads 02:05, so it runs 125 s. After 5 s of looper time the label reads
     * 00:05. Once paused, the position stays at 5000 ms ±100 over 3 more seconds. After a seek
     * near the end, the second entry ("Lecture podcast", 1,500,000 ms) takes over.
     */
    @Test
    public void videoStreamsWithItsTimeRunningAndTheNextEntryFollows() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_video", "0_audio");
        waitUntil(view::isPlaying);
        assertTrue(shown(view, R.id.player_root));
        assertFalse(shown(view, R.id.unsupported_media_layout));
        assertTrue(broadcasts().contains("MediaPlay"));
        // Advancing the main looper's clock by 5000 ms is what moves playback forward by 5 s.
        ShadowLooper.idleMainLooper(5000);
        assertEquals("00:05 / 02:05", text(view, R.id.video_controls_time));
        view.findViewById(R.id.video_controls_play_pause).performClick();
        assertFalse(view.isPlaying());
        ShadowLooper.idleMainLooper(3000);
        assertEquals(5000, view.getCurrentPosition(), 100);

        // 123000 ms is 2 s before the 125 s end, so the 3 s idled below carries playback past the
        // end and on to the next entry.
        view.seekTo(123000);
        view.play();
        ShadowLooper.idleMainLooper(3000);
        assertEquals("Lecture podcast", title(home));
        waitUntil(view::isPlaying);
        assertEquals(1500000, view.getDuration());
    }

    /**
     * The session record is changed after the entry has been fetched, so only playing it meets the
     * changed session. Confirming the dialog closes the player panel and starts LoadingActivity
     * with exactly NEW_TASK and CLEAR_TASK as its flags.
     */
    @Test
    public void sessionExpiredOnTheServerOffersARestart() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSEntry video = entry("0_video");
        // Slot 1 of the server's session record, keyed by the entry's player KS, is set to "0".
        HomeTest.<Map<String, String[]>>store(mServer, "mSessions").get(video.getEntryPlayerKs())[1] = "0";
        play(home, video);
        AlertDialog dialog = dialog();
        assertTrue(HomeTest.dialogTexts().contains(home.getString(R.string.your_session_has_expired)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(home.findViewById(R.id.kms_player_panel).isShown());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    /**
     * 0_members shows the restriction dialog and does not play. 0_video is fetched first and then
     * removed from the server's store, so playing it shows play_error together with the server's
     * own "No entry 0_video" text.
     */
    @Test
    public void restrictedAndMissingEntriesShowTheirErrorDialogs() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_members");
        dialog();
        assertTrue(HomeTest.dialogTexts().contains(home.getString(R.string.restriction_error_text)));
        assertFalse(view.isPlaying());
        // The first dialog must be dismissed, or the second dialog() wait would be satisfied at
        // once by this one, which is still showing.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        KMSEntry video = entry("0_video");
        HomeTest.<Map<String, JSONObject>>store(mServer, "entries").remove("0_video");
        play(home, video);
        dialog();
        // Passing the dialog texts as the message prints them if the assertion fails.
        assertTrue(HomeTest.dialogTexts().toString(), HomeTest.dialogTexts().contains(home.getString(R.string.play_error)));
        assertTrue(HomeTest.dialogTexts().contains("No entry 0_video"));
    }

    /**
     * An audio entry shows icon_screen_size instead of the video controls, and that icon takes the
     * player fullscreen.
     */
    @Test
    public void audioEntryHasAudioControlsThatJumpFifteenSeconds() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_audio");
        waitUntil(view::isPlaying);
        assertTrue(shown(view, R.id.icon_screen_size));
        assertFalse(shown(view, R.id.video_controls_container));
        view.findViewById(R.id.icon_screen_size).performClick();
        assertEquals(KMSActivity.PLAYER_STATE_FULLSCREEN, home.getPlayerState());
        // With the screen-size icon gone, the time and the seek bar still lie wholly on the screen.
        ShadowLooper.idleMainLooper();
        for (int id : new int[]{R.id.time_indicator, R.id.seek_bar}) {
            int[] at = new int[2];
            view.findViewById(id).getLocationOnScreen(at);
            // The view's bottom edge (top y plus height) must not pass the display's height in
            // pixels.
            assertTrue(at[1] + view.findViewById(id).getHeight() <= home.getResources().getDisplayMetrics().heightPixels);
        }
        ImageView playPause = view.findViewById(R.id.icon_play_pause);
        assertEquals(R.drawable.player_play_icon, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        // From a position near 0, two jumps forward and one back give 0 + 15 + 15 − 15 = 15 s. The
        // position is still 15000 ±100 after 600 ms of looper time, so playback is not advancing
        // after the play/pause click. The label shows 00:15 of the podcast's 25:00.
        playPause.performClick();
        view.findViewById(R.id.jump_15s_forward).performClick();
        view.findViewById(R.id.jump_15s_forward).performClick();
        view.findViewById(R.id.jump_15s_backward).performClick();
        ShadowLooper.idleMainLooper(600);
        assertEquals(15000, view.getCurrentPosition(), 100);
        assertEquals(R.drawable.player_pause_icon, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertEquals("00:15 / 25:00", text(view, R.id.time_indicator));
        view.findViewById(R.id.icon_back).performClick();
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, home.getPlayerState());
    }

    /**
     * Fullscreen on 0_video requests landscape, and the back button returns to expanded and
     * portrait.
     */
    @Test
    public void fullscreenTurnsLandscapeUnlessTheVideoIsPortrait() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = playFullscreen(home, "0_video");
        assertEquals(KMSActivity.PLAYER_STATE_FULLSCREEN, home.getPlayerState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        assertTrue(shown(view, R.id.video_controls_seek_bar));
        view.findViewById(R.id.video_controls_back).performClick();
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, home.getPlayerState());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());

        // The first flavor of 0_vr360 is set to 360×640, taller than wide, before the entry is
        // fetched by playFullscreen. Fullscreen then must not request landscape.
        JSONObject flavor = seeded(mServer, "0_vr360").getJSONArray("flavors").getJSONObject(0);
        flavor.put("width", 360).put("height", 640);
        playFullscreen(home, "0_vr360");
        assertEquals(KMSActivity.PLAYER_STATE_FULLSCREEN, home.getPlayerState());
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
    }

    /**
     * The settings dialog lists the video, auto and audio track texts and the default name for
     * track 1. The play/pause control is hidden while the dialog is open and comes back after the
     * positive button.
     */
    @Test
    public void settingsButtonOffersThePlayersTracks() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = playFullscreen(home, "0_video");
        view.findViewById(R.id.video_controls_settings).performClick();
        List<String> texts = HomeTest.dialogTexts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(home.getString(R.string.tracks_video), home.getString(R.string.tracks_auto),
                home.getString(R.string.tracks_audio), home.getString(R.string.tracks_default_name, 1))));
        assertFalse(shown(view, R.id.video_controls_play_pause));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(view, R.id.video_controls_play_pause));
    }

    @Test
    public void chosenCaptionsAndQualityAreSelectedWhenTheSettingsOpenAgain() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = playFullscreen(home, "0_video");
        view.findViewById(R.id.video_controls_settings).performClick();
        View tracks = dialog().getWindow().getDecorView();
        // The caption starts unchecked, so the later checked state can only come from the choice
        // made here.
        assertFalse(((RadioButton) QuizPortalTest.find(tracks, "Français")).isChecked());
        QuizPortalTest.find(tracks, "Français").performClick();
        // The quality row is found by its formatted label for bitrate 2000, the same text that is
        // checked when the dialog reopens.
        QuizPortalTest.find(tracks, home.getString(R.string.tracks_bitrate, 2000)).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        view.findViewById(R.id.video_controls_settings).performClick();
        tracks = dialog().getWindow().getDecorView();
        assertTrue(((RadioButton) QuizPortalTest.find(tracks, "Français")).isChecked());
        assertTrue(((RadioButton) QuizPortalTest.find(tracks, home.getString(R.string.tracks_bitrate, 2000))).isChecked());
    }

    /**
     * The video is moved to 120 s, 5 s before its 125 s end. If it kept playing under the new
     * list, it would finish within the 6 s idled below. The title is still "Library photo"
     * afterwards.
     */
    @Test
    public void anotherEntryStopsTheOneStillPlaying() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_video");
        waitUntil(view::isPlaying);
        view.seekTo(120000);
        play(home, "0_image", "0_audio");
        waitUntil(() -> shown(view, R.id.image_controls));
        assertFalse(view.isPlaying());
        ShadowLooper.idleMainLooper(6000);
        assertEquals("Library photo", title(home));
    }

    @Test
    public void signedInViewingIsSavedToHistory() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        HomeTest.signIn();
        waitUntil(() -> KMS.getInstance(home).getUserAccess().isUserLoggedIn());
        JSONObject history = HomeTest.<List<JSONObject>>store(mServer, "userEntries").get(0);
        KMSMediaView view = play(home, "0_video");
        waitUntil(view::isPlaying);
        // The user's first history record on the server starts at 60 s (the loop below waits for
        // it to leave 60), and playback resumes from there.
        assertEquals(60, view.getCurrentPosition() / 1000);
        // Positions are saved every 10 s once the saved record is found; reopened, the entry starts there.
        for (int i = 0; i < 60 && history.optInt("lastTimeReached") == 60; i++) {
            ShadowLooper.idleMainLooper(1000);
            Thread.sleep(50);
        }
        assertTrue(history.toString(), history.optInt("lastTimeReached") % 10 == 0 && history.optInt("lastTimeReached") > 60);
        home.closePlayer();
        play(home, "0_video");
        waitUntil(view::isPlaying);
        assertEquals(history.optInt("lastTimeReached"), view.getCurrentPosition() / 1000);
        // 124 s is 1 s before the end, so the 2 s idle finishes playback. The record then turns
        // PLAYBACK_COMPLETE with lastTimeReached 125.
        view.seekTo(124000);
        ShadowLooper.idleMainLooper(2000);
        waitUntil(() -> "viewHistory.PLAYBACK_COMPLETE".equals(history.optString("extendedStatus")));
        assertEquals(125, history.optInt("lastTimeReached"));
        // A complete record starts from the beginning.
        play(home, "0_video");
        waitUntil(view::isPlaying);
        assertTrue(view.getCurrentPosition() < 10000);
    }

    @Test
    public void downloadOfThePlayingEntryShowsItsProgressOnThePlayer() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_video");
        waitUntil(view::isPlaying);
        ProgressBar bar = view.findViewById(R.id.downloadProgress);
        // 0_audio's progress comes first and must not show the bar, which proves the bar reacts
        // only to the entry that is playing. 0_video's progress then shows it at 40, and its
        // finished broadcast hides it.
        for (String entryId : new String[]{"0_audio", "0_video"}) {
            home.sendBroadcast(new Intent(Utils.DOWNLOAD_PROGRESS_ACTION).putExtra("EntryId", entryId).putExtra("DownloadProgress", 40));
            ShadowLooper.idleMainLooper();
            assertEquals(entryId.equals("0_video"), bar.isShown());
        }
        assertEquals(40, bar.getProgress());
        home.sendBroadcast(new Intent(Utils.DOWNLOAD_FINISHED_ACTION).putExtra("EntryId", "0_video"));
        ShadowLooper.idleMainLooper();
        assertFalse(bar.isShown());
    }
}
