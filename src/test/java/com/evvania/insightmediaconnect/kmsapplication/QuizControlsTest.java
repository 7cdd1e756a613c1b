/*
 * Each test signs in, plays the seeded quiz in Home's player and drives it through the player's
 * quiz controls or the quiz pages, using QuizPortalTest's helpers. It then checks the playback
 * position, the play state, the overlay's texts and the answers and attempts the fake server
 * holds. Server data is edited or seeded before the quiz opens so the app reads it on load, and
 * mServer.stop() makes later requests fail. The pdf tests take the request queued in the shadow
 * DownloadManager, mark it done and hand the completion broadcast to the app's receivers
 * themselves.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.FileProvider;

import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The quiz on the player: question navigation and seek limits, retakes, the player controls, the pre-test pdf. */
@RunWith(RobolectricTestRunner.class)
public class QuizControlsTest extends QuizPortalTest {

    @Test
    public void questionControlsJumpToAQuestionAndBackToChangeTheAnswer() throws Exception {
        startQuiz();
        showControls();
        // From the start, the next-question button jumps to the first question's cue; positions
        // are in milliseconds, so 30000 is the 30 s mark.
        click(controls(R.id.quiz_controls_next_question));
        assertEquals(30000, position());
        assertTrue(texts(quiz()).contains("1 of 4"));
        answer(QuizTest.Q1, "Ask someone");
        // Waits for the first answer to be stored, so the answer given later changes an existing
        // record.
        answered(1);
        playTo(40);
        assertTrue(playing());
        showControls();
        // Previous-question goes back to the same 30 s cue, where the question can be answered
        // again.
        click(controls(R.id.quiz_controls_prev_question));
        assertEquals(30000, position());
        answer(QuizTest.Q1, "Follow the green signs");
        List<JSONObject> answers = serverAnswers();
        // The list is the server's live store, so polling sees the update; this option is stored
        // with key "2".
        waitUntil(() -> answers.get(0).optString("answerKey").equals("2"));
        // The change replaced the first answer rather than adding a second one.
        assertEquals(1, answers.size());
    }

    @Test
    public void withoutSkipOrSeekTheUserMustAnswerEachQuestion() throws Exception {
        // The flags go into the stored entry as strings before the app loads it.
        quizEntry().getJSONObject("quiz").getJSONObject("uiAttributes").put("banSeek", "true").put("canSkip", "false");
        startQuiz();
        playTo(10);
        showControls();
        assertFalse(controls(R.id.quiz_controls_navigation).isShown());
        drag(0.8f);
        // Dragging to 80% of the bar leaves playback at 10 s; dividing by 1000 drops the
        // milliseconds.
        assertEquals(10, position() / 1000);
        playTo(30);
        // Skip is tapped on the first question, then the clock runs 2 s to show that playback
        // stays paused.
        click(quiz().findViewById(R.id.ivq_skip_wrapper));
        ShadowLooper.idleMainLooper(2000);
        assertFalse(playing());
        assertTrue(texts(quiz()).contains(QuizTest.Q1));
    }

    @Test
    public void retakeStartsANewAttemptFromTheWelcome() throws Exception {
        // A submitted attempt with score 1.0 and four answer keys, which the result page shows as
        // 100%.
        seedAttempt(500, true, "2", "2", "1", "1");
        playQuiz();
        rotate(true);
        assertTrue(texts(quiz()).containsAll(Arrays.asList("Your score: 100%", "Question 1: correct", "Question 2: correct")));
        click(find(quiz(), "Take the quiz again"));
        // The retake resets playback to 0 and empties the overlay.
        waitUntil(() -> position() == 0 && texts(quiz()).isEmpty());
        assertEquals(2, attempts().size());
        assertEquals("ACTIVE", attempts().get(1).getString("status"));
        showControls();
        // With two attempts on the server, the new welcome counts no retakes left.
        click(controls(R.id.quiz_controls_play_pause));
        assertTrue(texts(quiz()).containsAll(Arrays.asList("Welcome", "Retake attempts: 0")));
        // The new attempt listens for calls once.
        assertEquals(1, ring());
    }

    @Test
    public void failedRetakeKeepsTheSubmittedAttempt() throws Exception {
        seedAttempt(500, true, "2", "2", "1", "1");
        playQuiz();
        rotate(true);
        // With the server down, the retake's request fails.
        mServer.stop();
        click(find(quiz(), "Take the quiz again"));
        waitUntil(() -> "Failed to load data".equals(ShadowToast.getTextOfLatestToast()));
        // No new attempt was made; the submitted one still stands.
        assertEquals(1, attempts().size());
        click(find(quiz(), "Continue"));
        playTo(30);
        assertTrue(texts(quiz()).contains(QuizTest.Q1));
        // The spinner must be gone, or the quiz would look stuck after the failed request.
        assertFalse(quiz().findViewById(R.id.ivq_spinner_progressBar).isShown());
    }

    @Test
    public void noRetakeWhenNoAttemptsAreLeft() throws Exception {
        seedAttempt(500, true, "2", "2", "1", "1");
        // A second submitted attempt uses up the retakes, so the result page offers none.
        seedAttempt(501, true, "2", "2", "1", "1");
        playQuiz();
        rotate(true);
        assertTrue(texts(quiz()).contains("Your score: 100%"));
        assertFalse(texts(quiz()).contains("Take the quiz again"));
    }

    @Test
    public void controlsPauseAndPlayAndMinimizeTheQuiz() {
        startQuiz();
        playTo(10);
        showControls();
        click(controls(R.id.quiz_controls_play_pause));
        assertFalse(playing());
        click(controls(R.id.quiz_controls_play_pause));
        assertTrue(playing());
        // The first tap may have hidden the controls; showControls taps the player only when they
        // are hidden.
        showControls();
        // The screen-size button takes the player out of fullscreen.
        click(controls(R.id.quiz_controls_screen_size));
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, mHome.getPlayerState());
        rotate(false);
        assertFalse(playing());
    }

    @Test
    public void incomingCallTakesTheQuestionOffTheScreen() {
        startQuiz();
        playTo(30);
        // A ringing call at the question clears the overlay and leaves fullscreen.
        ring();
        assertTrue(texts(quiz()).isEmpty());
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, mHome.getPlayerState());
    }

    /**
     * Confirms the pre-test download on the welcome page and returns the queued request, or null
     * when none was queued.
     */
    private DownloadManager.Request askForPreTest() {
        playQuiz();
        rotate(true);
        click(find(quiz(), "Pre-test"));
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YES"));
        return download();
    }

    /**
     * The id at which download() found the request, or 10 when it found none; it is sent as the
     * completed download's id.
     */
    private long mDownloadId;

    private DownloadManager.Request download() {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) mHome.getSystemService(Context.DOWNLOAD_SERVICE));
        // Scans the first ten download ids and returns the first request queued.
        for (mDownloadId = 0; mDownloadId < 10; mDownloadId++) {
            if (downloads.getRequest(mDownloadId) != null) {
                return downloads.getRequest(mDownloadId);
            }
        }
        return null;
    }

    @Test
    public void preTestPdfIsDownloadedAndOpened() throws Exception {
        // With storage already granted, the app queues the download without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadManager.Request request = askForPreTest();
        assertEquals(mServer.getBaseUrl() + "/media/quiz.pdf", shadowOf(request).getUri().toString());
        // The download ends where a device keeps downloads: in external storage.
        File pdf = new File(shadowOf(request).getDestination().getPath());
        // External storage becomes the destination's grandparent, so the file lies under the
        // storage root.
        ShadowEnvironment.setExternalStorageDirectory(pdf.getParentFile().getParentFile().toPath());
        // FileProvider keeps its path roots in a static cache; clearing it makes the next lookup
        // build them from the new storage directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The completed status is what the app's receiver finds when it queries the download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The system tells the receivers the screen registered, with the screen as their context.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mDownloadId);
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                receiver.broadcastReceiver.onReceive(mHome, done);
            }
        }
        Intent open = shadowOf(mHome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // The viewer is given the downloaded file, which is named after the entry id.
        assertTrue(open.getData().toString().endsWith("0_quiz.pdf"));
    }

    @Test
    public void preTestAsksForStorageFirstAndDownloadsOnceAllowed() {
        // Without the storage permission, nothing is queued yet.
        assertEquals(null, askForPreTest());
        ShadowActivity.PermissionsRequest asked = shadowOf(mHome).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app gets the grant as if the user had allowed it on the system prompt.
        mHome.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(download());
    }
}
