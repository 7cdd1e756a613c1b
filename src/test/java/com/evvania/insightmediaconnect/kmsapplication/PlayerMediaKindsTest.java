/*
 * Plays entries of each media kind on Home through PlayerTest's helpers and checks what
 * KMSMediaView shows. It covers the messages for unready or unsupported entries, image, YouTube,
 * live, 360 and downloaded playback, and how playback reacts to network changes and the Wi-Fi-only
 * setting. Tests edit the server's seeded objects in place through seeded and HomeTest.store
 * before playing, so the player reads the edited state. Time is moved with
 * ShadowLooper.idleMainLooper, and YouTube positions, reloads and queue progress are measured
 * against that clock.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.play;
import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.playFullscreen;
import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.seeded;
import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.shown;
import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvania.insightmediaconnect.kmsapplication.activities.DownloadListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.SettingsActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.playkit.presenter.PresenterController;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserEntry;
import com.kaltura.playkit.PKMediaConfig;
import com.kaltura.playkit.player.vr.VRPKMediaEntry;
import com.kaltura.playkit.player.vr.VRPKMediaEntry.VRSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerMediaKindsTest extends PortalTest {

    /**
     * Returns 0 when there is no badge view or it has no drawable. Otherwise it returns the
     * resource the drawable was created from, for comparison with R.drawable values.
     */
    private static int badge(KMSMediaView view) {
        ImageView badge = view.findViewById(R.id.player_media_type_icon);
        return badge == null || badge.getDrawable() == null ? 0 : shadowOf(badge.getDrawable()).getCreatedFromResId();
    }

    /** Sets the active network (null: none) and tells the app as Android would; wifiOnly sets the play setting. */
    private static void network(Context context, Integer type, boolean wifiOnly) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // ShadowNetworkInfo.newInstance builds a connected network of the given type; null leaves
        // the device with no active network.
        shadowOf(connectivity).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // commit writes the setting synchronously, so it is stored before the broadcast below is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KMSApplication.PREF_PLAY_ON_WIFI_ONLY, wifiOnly).commit();
        // The broadcast goes out only after both the network and the setting have changed, so any
        // receiver reads the new values.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The view-history record of an entry in the server's user entries, or null. */
    private static JSONObject history(List<JSONObject> userEntries, String entryId) {
        // The first record matching both the entry id and the view-history type is returned; other
        // user entry kinds for the same entry are skipped.
        return userEntries.stream().filter(e -> e.optString("entryId").equals(entryId)
                && e.optString("objectType").equals("ViewHistoryUserEntry")).findFirst().orElse(null);
    }

    @Test
    public void convertingFailedAndUnsupportedEntriesShowAMessageInsteadOfAPlayer() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        JSONObject video = seeded(mServer, "0_video");
        int[] messages = {R.string.media_converting_message, R.string.media_convert_error_message, R.string.unsupported_entry_text};
        // Each state is paired with the message at the same index: status 1 with the converting
        // message, status -1 with the convert error, and type 6 with the unsupported text.
        Object[][] states = {{"status", 1}, {"status", -1}, {"type", 6}};
        for (int i = 0; i < states.length; i++) {
            // status is reset to 2 before each case, so only that case's field differs; the type 6
            // case runs with status 2.
            video.put("status", 2).put((String) states[i][0], states[i][1]);
            KMSMediaView view = play(home, "0_video");
            waitUntil(() -> shown(view, R.id.unsupported_media_layout));
            assertEquals(home.getString(messages[i]), text(view, R.id.unsupported_media_text));
            assertFalse(shown(view, R.id.player_wrapper));
            assertFalse(view.isPlaying());
        }
    }

    @Test
    public void imageWithoutPlayableFlavorsShowsAndGoesFullscreenAndIsMarkedViewed() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        HomeTest.signIn();
        waitUntil(() -> KMS.getInstance(home).getUserAccess().isUserLoggedIn());
        // With its flavors removed, the image must show its thumbnail and image controls and have
        // no player wrapper.
        seeded(mServer, "0_image").remove("flavors");
        KMSMediaView view = play(home, "0_image");
        waitUntil(() -> shown(view, R.id.image_controls));
        assertTrue(shown(view, R.id.entry_thumbnail));
        assertFalse(shown(view, R.id.player_wrapper));
        assertEquals(R.drawable.image_full_icon, badge(view));
        // The screen-size icon must take the player fullscreen, and the back icon must return it
        // to expanded.
        view.findViewById(R.id.icon_image_screen_size).performClick();
        assertEquals(KMSActivity.PLAYER_STATE_FULLSCREEN, home.getPlayerState());
        view.findViewById(R.id.icon_back_image).performClick();
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, home.getPlayerState());
        List<JSONObject> userEntries = HomeTest.store(mServer, "userEntries");
        // Because the user is signed in, showing the image must record a user entry with
        // PLAYBACK_VIEWED on the server. The wait polls the list that store returned.
        waitUntil(() -> userEntries.stream().anyMatch(e -> e.optString("entryId").equals("0_image")
                && e.optString("extendedStatus").equals(KMSUserEntry.PLAYBACK_VIEWED)));
    }

    @Test
    public void youTubeEntryPlaysInTheYouTubeView() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_youtube");
        waitUntil(view::isPlaying);
        assertTrue(shown(view, R.id.youtube_player_view));
        assertFalse(shown(view, R.id.player_root));
        assertEquals(R.drawable.youtube_full_icon, badge(view));
        view.pause();
        // The pause is taken as done once PlayerTest.broadcasts contains "MediaPause".
        waitUntil(() -> PlayerTest.broadcasts().contains("MediaPause"));
        assertFalse(view.isPlaying());
        // Nobody is signed in: the server is asked for no watch history.
        Thread.sleep(500);
        assertEquals(null, history(HomeTest.store(mServer, "userEntries"), "0_youtube"));
    }

    @Test
    public void youTubeEntrysPositionRunsWhilePlayingAndHoldsWhenPaused() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_youtube");
        waitUntil(view::isPlaying);
        long start = view.getCurrentPosition();
        ShadowLooper.idleMainLooper(5000);
        // Five seconds of looper time must move the YouTube position by 5000 ms, give or take 200.
        assertEquals(start + 5000, view.getCurrentPosition(), 200);
        view.pause();
        // One idle lets the pause take effect before the position is read; three more seconds must
        // then leave it unchanged.
        ShadowLooper.idleMainLooper();
        long paused = view.getCurrentPosition();
        ShadowLooper.idleMainLooper(3000);
        assertEquals(paused, view.getCurrentPosition());
    }

    @Test
    public void anotherYouTubeEntryLeavesTheFirstOnesHistoryAsItWas() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        HomeTest.signIn();
        waitUntil(() -> KMS.getInstance(home).getUserAccess().isUserLoggedIn());
        // Round-tripping the seeded entry through its JSON text gives an independent copy under
        // the new id, so edits to one do not reach the other.
        HomeTest.<Map<String, JSONObject>>store(mServer, "entries").put("1_youtube",
                new JSONObject(seeded(mServer, "0_youtube").toString()).put("id", "1_youtube"));
        List<JSONObject> userEntries = HomeTest.store(mServer, "userEntries");
        KMSMediaView view = play(home, "0_youtube");
        waitUntil(() -> history(userEntries, "0_youtube") != null);
        // The first entry's record is saved as text, so any later change to it fails the final
        // assert.
        String first = history(userEntries, "0_youtube").toString();
        play(home, "1_youtube");
        waitUntil(() -> history(userEntries, "1_youtube") != null && view.isPlaying());
        // After the seek, the clock moves one second at a time, at most 60 times, until the second
        // entry's lastTimeReached reaches 220. The short sleeps let reports reach the server
        // between steps.
        view.seekTo(200000);
        for (int i = 0; i < 60 && history(userEntries, "1_youtube").optInt("lastTimeReached") < 220; i++) {
            ShadowLooper.idleMainLooper(1000);
            Thread.sleep(50);
        }
        assertTrue(history(userEntries, "1_youtube").optInt("lastTimeReached") >= 220);
        assertEquals(first, history(userEntries, "0_youtube").toString());
    }

    @Test
    public void liveEntryShowsWhetherItIsOnAir() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_live");
        // Seeded as live, the badge must show live_with_text_icon. Once isLive is false and the
        // entry is played again, the same view must switch to off_air_icon.
        waitUntil(() -> badge(view) == R.drawable.live_with_text_icon);
        assertTrue(shown(view, R.id.player_root));
        seeded(mServer, "0_live").put("isLive", false);
        play(home, "0_live");
        waitUntil(() -> badge(view) == R.drawable.off_air_icon);
        // The close button must hide the whole player panel.
        home.findViewById(R.id.kms_player_close_button).performClick();
        assertFalse(home.findViewById(R.id.kms_player_panel).isShown());
    }

    @Test
    public void video360PausesWhenMinimisedAndClosesWhenTheScreenPauses() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = playFullscreen(home, "0_vr360");
        assertTrue(shown(view, R.id.video_controls_vr));
        // Minimising must pause the 360 video. After it is expanded and playing again,
        // activityPaused must close the player entirely.
        home.collapsePlayer();
        assertEquals(KMSActivity.PLAYER_STATE_MINIMIZED, home.getPlayerState());
        assertFalse(view.isPlaying());
        home.expandPlayer();
        view.play();
        view.activityPaused();
        // Idling runs the work queued by activityPaused before the panel and state are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(home.findViewById(R.id.kms_player_panel).isShown());
        assertEquals(KMSActivity.PLAYER_STATE_CLOSED, home.getPlayerState());
    }

    @Test
    public void streamed360EntryTogglesVrMode() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = playFullscreen(home, "0_vr360");
        // The media the presenter prepared, which nothing outside the player shows.
        Field presenter = KMSMediaView.class.getDeclaredField("mPresenterController");
        presenter.setAccessible(true);
        Field config = PresenterController.class.getDeclaredField("mMediaConfig");
        config.setAccessible(true);
        VRSettings vr = ((VRPKMediaEntry) ((PKMediaConfig) config.get(presenter.get(view))).getMediaEntry()).getVrSettings();
        assertFalse(vr.isVrModeEnabled());
        view.findViewById(R.id.video_controls_vr).performClick();
        assertTrue(vr.isVrModeEnabled());
    }

    @Test
    public void wifiOnlySettingHoldsStreamsUntilWifiComesBackFromSettings() {
        HomeActivity home = LoadingActivityTest.startToHome();
        // On a mobile network with Wi-Fi-only on, the stream must be held and the
        // play_on_wifi_only notice shown.
        network(home, ConnectivityManager.TYPE_MOBILE, true);
        KMSMediaView view = play(home, "0_video");
        waitUntil(() -> shown(view, R.id.play_on_wifi_only));
        assertFalse(view.isPlaying());
        view.findViewById(R.id.change_settings).performClick();
        // change_settings must start SettingsActivity for a result with request code 1002.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(1002, settings.requestCode);
        network(home, ConnectivityManager.TYPE_WIFI, true);
        // The network switches to Wi-Fi before the settings result arrives, so the view finds
        // Wi-Fi when it resumes and starts playing.
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null);
        waitUntil(view::isPlaying);
        assertTrue(shown(view, R.id.player_root));
    }

    @Test
    public void networkChangeReloadsTheStreamAtItsPlaceAndTheListStillGoesOn() {
        HomeActivity home = LoadingActivityTest.startToHome();
        // Three entries are queued in order: video, audio, then image.
        KMSMediaView view = play(home, "0_video", "0_audio", "0_image");
        waitUntil(view::isPlaying);
        // After 20 s of play the network drops. The view must rebuild its controls (a different
        // container object) and carry on from about 20000 ms.
        ShadowLooper.idleMainLooper(20000);
        View controls = view.findViewById(R.id.video_controls_container);
        network(home, null, false);
        waitUntil(() -> view.findViewById(R.id.video_controls_container) != null
                && view.findViewById(R.id.video_controls_container) != controls && view.isPlaying());
        assertEquals(20000, view.getCurrentPosition(), 100);
        // Two seconds after a seek to 124000 ms, the queue must have moved on to the audio entry,
        // titled Lecture podcast. 110 s later it must still be showing.
        view.seekTo(124000);
        ShadowLooper.idleMainLooper(2000);
        assertEquals("Lecture podcast", PlayerTest.title(home));
        ShadowLooper.idleMainLooper(110000);
        assertEquals("Lecture podcast", PlayerTest.title(home));
    }

    @Test
    public void downloadedEntryPlaysFromItsFileOffWifiAndOffline() throws Exception {
        HomeActivity home = LoadingActivityTest.startToHome();
        network(home, ConnectivityManager.TYPE_MOBILE, true);
        // The stub video is copied to filesDir as 0_video.mp4 and registered in
        // DownloadListHolder, so the downloads list shows it as item 0.
        Files.copy(new File("stubs/media/video.mp4").toPath(), new File(home.getFilesDir(), "0_video.mp4").toPath());
        DownloadListHolder.getInstance().addDownloadedEntry(home, PlayerTest.entry("0_video"));
        DownloadListActivity downloads = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        ListView list = downloads.findViewById(R.id.downloads_list);
        shadowOf(list).performItemClick(0);
        KMSMediaView view = KMSMediaView.get(downloads);
        waitUntil(view::isPlaying);
        // Played from its file, the entry must not be held by the Wi-Fi-only setting on mobile,
        // nor stopped when the network is lost below.
        assertFalse(shown(view, R.id.play_on_wifi_only));
        network(downloads, null, true);
        ShadowLooper.idleMainLooper(1000);
        assertTrue(view.isPlaying());
        assertFalse(shown(view, R.id.play_on_wifi_only));
    }
}
