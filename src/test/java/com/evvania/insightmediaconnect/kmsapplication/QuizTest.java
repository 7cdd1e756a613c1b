/*
 * Covers how the quiz loads, how its overlay sits over the player in fullscreen and expanded
 * states, and how each kind of question is answered before the attempt is submitted and scored.
 * Each test plays the seeded quiz through QuizPortalTest's helpers. It then checks the player
 * state, the overlay's texts, the receivers the quiz plugin keeps registered and the answers and
 * attempts the fake server holds. Some tests change the stored entry before opening, or stop the
 * server, to bring on load, answer and submit failures.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.playkit.plugins.QuizPlugin;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The in-video quiz: loading it, the plugin on the player, answering, submitting. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest extends QuizPortalTest {
    /**
     * Question texts of the seeded entry, matched exactly by find and page; QuizControlsTest uses
     * Q1 as well.
     */
    static final String Q1 = "How do you find the nearest exit?";
    static final String Q2 = "Lifts may be used during a fire alarm.";
    static final String Q4 = "Name one thing you leave behind in a fire.";

    @Test
    public void quizCardStartsAnAttemptAndTurningThePhoneWelcomesInFullscreen() throws Exception {
        HomeTest.signIn();
        mHome = LoadingActivityTest.startToHome();
        // Waits for the quiz card to appear on the home page.
        waitUntil(() -> find(mHome.findViewById(R.id.home_page_layout), "Fire safety quiz") != null);
        click(find(mHome.findViewById(R.id.home_page_layout), "Fire safety quiz"));
        waitUntil(() -> quiz().getChildCount() > 0 && KMSMediaView.get(mHome).getPlayer().getDuration() > 0);
        // Opening the card already creates one ACTIVE attempt, before the welcome is passed.
        assertEquals(1, attempts().size());
        assertEquals("ACTIVE", attempts().get(0).getString("status"));
        // Playback waits for the user to pass the welcome.
        assertFalse(playing());
        rotate(true);
        assertEquals(KMSActivity.PLAYER_STATE_FULLSCREEN, mHome.getPlayerState());
        // The quiz lies over the fullscreen player, with its size.
        View player = KMSMediaView.get(mHome);
        int[] quizAt = new int[2], playerAt = new int[2];
        quiz().getLocationOnScreen(quizAt);
        player.getLocationOnScreen(playerAt);
        assertTrue(quiz().isShown() && quiz().getHeight() > 0);
        assertEquals(player.getHeight(), quiz().getHeight());
        assertArrayEquals(playerAt, quizAt);
        List<String> welcome = texts(quiz());
        // The list is the failure message, so a miss shows the texts actually on screen.
        assertTrue(welcome.toString(), welcome.containsAll(Arrays.asList("Welcome", "Answer the questions as they come up.", "Retake attempts: 1", "Pre-test")));
        click(quiz().findViewById(R.id.ivq_continue_button));
        assertTrue(playing());
        rotate(false);
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, mHome.getPlayerState());
        // The expanded player is 16:9 of the screen width; for example, 320 px wide gives 320 * 9
        // / 16 = 180 px.
        assertEquals(mHome.getResources().getDisplayMetrics().widthPixels * 9 / 16, player.getHeight());
    }

    @Test
    public void quizThatCannotBeLoadedSaysSo() throws Exception {
        // Without its pdf field the quiz fails to load; the message shows on the media view.
        quizEntry().getJSONObject("quiz").remove("pdf");
        openQuiz();
        waitUntil(() -> texts(KMSMediaView.get(mHome)).contains("Failed to load quiz data"));
        // A quiz that fails to load starts no attempt.
        assertTrue(attempts().isEmpty());
    }

    @Test
    public void quizFollowsThePlayerOutOfFullscreenAndBack() throws Exception {
        startQuiz();
        playTo(30);
        assertEquals(30, position() / 1000);
        assertFalse(playing());
        // Playback stops at the first question's 30 s cue and shows it as 1 of 4.
        assertTrue(texts(quiz()).containsAll(Arrays.asList("1 of 4", Q1)));
        // The question locks the rotation: turning the phone changes nothing, Back still leaves fullscreen.
        rotate(false);
        assertEquals(KMSActivity.PLAYER_STATE_FULLSCREEN, mHome.getPlayerState());
        assertTrue(texts(quiz()).contains(Q1));
        back();
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, mHome.getPlayerState());
        // In the expanded player the question is off the overlay.
        assertTrue(texts(quiz()).isEmpty());
        // The sensor goes on reporting the upright phone, then it is turned on its side.
        rotate(false);
        rotate(true);
        assertTrue(texts(quiz()).contains(Q1));
        // A turn while the question is up isn't kept: once it is answered, the next upright reading counts.
        rotate(false);
        answer(Q1, "Follow the green signs");
        answered(1);
        // Past the answered question, playback runs again up to 40 s.
        playTo(40);
        assertTrue(playing());
        rotate(false);
        assertEquals(KMSActivity.PLAYER_STATE_EXPANDED, mHome.getPlayerState());
        assertEquals(mHome.getResources().getDisplayMetrics().widthPixels * 9 / 16, KMSMediaView.get(mHome).getHeight());
    }

    @Test
    public void quizKeepsItsQuestionWhenTheAppComesBack() throws Exception {
        startQuiz();
        playTo(30);
        // Pausing and resuming Home, then running the main looper, lets the plugin unregister and
        // register its receivers.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mHome);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(mHome);
        ShadowLooper.idleMainLooper();
        // The quiz listens for turns and downloads once each, as before.
        assertEquals(2, quizReceivers());
        assertTrue(texts(quiz()).contains(Q1));
        answer(Q1, "Follow the green signs");
        answered(1);
        playTo(60);
        // Playing on to 60 s brings the second question.
        assertTrue(texts(quiz()).contains("2 of 4"));
    }

    @Test
    public void anotherEntryInThePlayerEndsTheQuizsListening() {
        playQuiz();
        // Playing another entry in the same player replaces the quiz.
        KMSMediaView view = PlayerTest.play(mHome, "0_video");
        waitUntil(view::isPlaying);
        assertEquals(0, quizReceivers());
        // No orientation request follows a call, so the quiz no longer reacts to calls.
        assertEquals(0, ring());
    }

    /** The quiz plugin's broadcast receivers registered now. */
    private static long quizReceivers() {
        // Matching by name prefix also counts QuizPlugin's nested and anonymous receiver classes.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().startsWith(QuizPlugin.class.getName())).count();
    }

    @Test
    public void eachKindOfQuestionIsAnsweredThenTheSubmittedQuizIsScored() throws Exception {
        startQuiz();
        playTo(30);
        answer(Q1, "Follow the green signs");
        answered(1);
        playTo(60);
        answer(Q2, "True");
        answered(2);
        playTo(90);
        // The third question only shows a text to think about; skipping it still stores an answer
        // without a key.
        assertTrue(texts(quiz()).contains("Think of your own way out of this building."));
        click(quiz().findViewById(R.id.ivq_skip_wrapper));
        answered(3);
        playTo(120);
        ViewGroup open = page(Q4);
        ((EditText) open.findViewById(R.id.ivq_input_view)).setText("My bag");
        click(find(open, "Save"));
        answered(4);
        // Skip leaves the last question, and playing to the end brings the Submit page.
        click(quiz().findViewById(R.id.ivq_skip_wrapper));
        playTo(240);
        click(find(quiz(), "Submit"));
        waitUntil(() -> texts(quiz()).contains("Your score: 50%"));
        assertTrue(texts(quiz()).containsAll(Arrays.asList("Question 1: correct", "Question 2: incorrect")));
        assertEquals("2", answerTo("q1").getString("answerKey"));
        assertEquals("1", answerTo("q2").getString("answerKey"));
        assertTrue(answerTo("q3").isNull("answerKey"));
        assertEquals("My bag", answerTo("q4").getString("openAnswer"));
        assertEquals("QUIZ_SUBMITTED", attempts().get(0).getString("status"));
        // The stored score is the fraction behind the 50% shown.
        assertEquals(0.5, attempts().get(0).getDouble("score"), 0);
        click(quiz().findViewById(R.id.quiz_submitted_continue));
        // Continue and Done close the result pages, which leaves the overlay empty.
        click(find(quiz(), "Done"));
        assertTrue(texts(quiz()).isEmpty());
    }

    @Test
    public void appliedAnswerIsNotUnselectedByATap() throws Exception {
        startQuiz();
        playTo(30);
        answer(Q1, "Follow the green signs");
        answered(1);
        // Tapping the applied option again must not clear the selection.
        click(find(page(Q1), "Follow the green signs"));
        assertTrue(texts(page(Q1)).containsAll(Arrays.asList("Follow the green signs", "Applied")));
    }

    @Test
    public void failedAnswerIsNotCountedAndCanBeGivenAgain() throws Exception {
        // With updates forbidden, the retried answer is still accepted, because the failed one was
        // never counted.
        quizEntry().getJSONObject("quiz").put("allowAnswerUpdate", false);
        startQuiz();
        playTo(30);
        // Taking the questions out of the stored entry makes applying the answer fail; they are
        // kept here to be put back.
        JSONArray questions = (JSONArray) quizEntry().remove("questions");
        answer(Q1, "Follow the green signs");
        waitUntil(() -> "Failed applying answer".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(texts(page(Q1)).contains("Applied"));
        // After the failure the question stays up and playback stays paused.
        assertFalse(playing());
        quizEntry().put("questions", questions);
        answer(Q1, "Follow the green signs");
        answered(1);
        assertEquals("2", answerTo("q1").getString("answerKey"));
    }

    @Test
    public void answerCannotBeChangedWhenTheQuizForbidsIt() throws Exception {
        quizEntry().getJSONObject("quiz").put("allowAnswerUpdate", false);
        startQuiz();
        playTo(30);
        answer(Q1, "Ask someone");
        answered(1);
        // Plays just past the first question, then goes back to it.
        playTo(32);
        showControls();
        click(controls(R.id.quiz_controls_prev_question));
        // "Ask someone" was applied with key "1"; choosing another option is refused with a toast.
        click(find(page(Q1), "Use the lift"));
        assertEquals("You can't update answers", ShadowToast.getTextOfLatestToast());
        assertEquals("1", answerTo("q1").getString("answerKey"));
    }

    @Test
    public void skippingToTheEndShowsWhatIsLeftAndStartsOver() {
        startQuiz();
        showControls();
        // Dragging the thumb to the very end skips every question, which brings the page listing
        // what is left.
        drag(1f);
        assertTrue(texts(quiz()).contains("Almost done"));
        click(find(quiz(), "OK, got it"));
        assertTrue(playing());
        // Confirming restarts playback from the beginning.
        assertTrue(position() < 1000);
    }

    @Test
    public void failedSubmitLetsTheUserSubmitAgain() throws Exception {
        // An unsubmitted attempt with all four answers opens on the Completed page.
        JSONObject attempt = seedAttempt(500, false, "2", "2", "1", "1");
        playQuiz();
        rotate(true);
        assertTrue(texts(quiz()).contains("Completed"));
        mServer.stop();
        click(find(quiz(), "Submit"));
        // After the failure, the Submit button is back and can be tapped again.
        waitUntil(() -> find(quiz(), "Submit") != null && quiz().findViewById(R.id.ivq_submit_button).isClickable());
        // seedAttempt returns the stored object itself, so its status shows what the server holds.
        assertEquals("ACTIVE", attempt.getString("status"));
    }
}
