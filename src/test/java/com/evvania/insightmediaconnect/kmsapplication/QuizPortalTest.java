package com.evvania.insightmediaconnect.kmsapplication;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Plays the seeded quiz entry 0_quiz as signed-in alice in Home's player, as the app does. */
public abstract class QuizPortalTest extends PortalTest {
    /**
     * Set by openQuiz(). Every helper that reads the player or the screen needs it first.
     */
    protected HomeActivity mHome;
    /** Accelerometer readings sent so far. */
    private int mReadings;

    /**
     * The server's live entry object: changes made before the quiz loads reach the app.
     */
    protected JSONObject quizEntry() throws Exception {
        return HomeTest.<Map<String, JSONObject>>store(mServer, "entries").get("0_quiz");
    }

    /**
     * The server's live list, so later reads of it see new answers.
     */
    protected List<JSONObject> serverAnswers() throws Exception {
        return HomeTest.store(mServer, "answers");
    }

    /** The answer the server holds to the question (the last one given). */
    protected JSONObject answerTo(String questionId) throws Exception {
        JSONObject found = null;
        for (JSONObject answer : serverAnswers()) {
            // Later matches replace earlier ones, so the last answer to the question wins. Null
            // when there is none.
            found = answer.getString("parentId").equals(questionId) ? answer : found;
        }
        return found;
    }

    /** Alice's attempts at the quiz on the server. */
    protected List<JSONObject> attempts() throws Exception {
        List<JSONObject> attempts = new ArrayList<>();
        for (JSONObject userEntry : HomeTest.<List<JSONObject>>store(mServer, "userEntries")) {
            // The store also holds other kinds of user entries.
            if (userEntry.getString("objectType").equals("QuizUserEntry")) {
                attempts.add(userEntry);
            }
        }
        return attempts;
    }

    /** Seeds an attempt of alice's (score 100%) with answer keys for the questions in order. */
    protected JSONObject seedAttempt(int id, boolean submitted, String... keys) throws Exception {
        // The score is always 1.0, whatever the keys.
        JSONObject attempt = new JSONObject().put("id", id).put("objectType", "QuizUserEntry").put("entryId", "0_quiz")
                .put("userId", "alice").put("status", submitted ? "QUIZ_SUBMITTED" : "ACTIVE").put("score", 1.0);
        HomeTest.<List<JSONObject>>store(mServer, "userEntries").add(attempt);
        // Keys follow the served questions by index. Answer ids join attempt id and index: attempt
        // 500, question 0 gives "a5000".
        for (int i = 0; i < keys.length; i++) {
            JSONObject question = quizEntry().getJSONArray("questions").getJSONObject(i);
            serverAnswers().add(new JSONObject().put("objectType", "AnswerCuePoint").put("id", "a" + id + i).put("entryId", "0_quiz")
                    .put("startTime", question.getInt("startTime")).put("userId", "alice").put("parentId", question.getString("id"))
                    .put("quizUserEntryId", String.valueOf(id)).put("answerKey", keys[i]).put("isCorrect", keys[i].equals(question.optString("correctKey"))));
        }
        return attempt;
    }

    /** Signs in, opens Home and plays 0_quiz there; returns once the quiz is on the player. */
    protected void playQuiz() {
        openQuiz();
        // The duration is known only once the media has loaded, so quiz children alone aren't
        // enough.
        waitUntil(() -> quiz().getChildCount() > 0 && KMSMediaView.get(mHome).getPlayer() != null
                && KMSMediaView.get(mHome).getPlayer().getDuration() > 0);
    }

    protected void openQuiz() {
        HomeTest.signIn();
        mHome = LoadingActivityTest.startToHome();
        // A one-slot array lets the anonymous listener hand the entry back.
        KMSEntry[] entry = new KMSEntry[1];
        KMS.getInstance(mHome).getEntriesController().getEntry("0_quiz", new KMSFilter(), new KMSEntriesController.OnGetEntryListener() {
            public void onGetEntryCompleted(KMSEntry e) { entry[0] = e; }
            public void onGetEntryFailed(boolean isRetry) { }
        });
        waitUntil(() -> entry[0] != null);
        ArrayList<KMSEntry> list = new ArrayList<>();
        list.add(entry[0]);
        // A one-entry playlist starting at index 0, which playPlaylist then plays.
        KMSApplication.get().setPlaylistData(list, null, 0, "", "Featured", false);
        mHome.playPlaylist();
    }

    /** The phone has the accelerometer that the app reads its turns from. */
    @Before
    public void addAccelerometer() {
        // Runs before every test, so each one starts with the sensor registered.
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /**
     * The user turns the phone on its side (gravity along its x axis) or upright, and the system tells of the new
     * configuration. A held phone tilts a little between readings, so each one reaches the app.
     */
    protected void rotate(boolean onItsSide) {
        // Odd readings tilt by 0.2 and even ones by 0, so no two readings in a row are the same: 1
        // gives 0.2, 2 gives 0, 3 gives 0.2.
        float tilt = ++mReadings % 2 * 0.2f;
        SensorManager sensors = (SensorManager) mHome.getSystemService(Context.SENSOR_SERVICE);
        // Gravity of 9.81 along x means the phone is on its side; along y means it is upright.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                onItsSide ? new float[]{9.81f, tilt, 0} : new float[]{tilt, 9.81f, 0}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        configurationChanged();
    }

    /** The user presses Back, and the system tells of the new configuration. */
    protected void back() {
        mHome.onBackPressed();
        configurationChanged();
    }

    /** The screen turns as the app asks, and the system tells of the new configuration. */
    private void configurationChanged() {
        int asked = mHome.getRequestedOrientation();
        // Only a fixed landscape or portrait request turns the screen. Any other request leaves
        // the qualifiers as they are.
        if (asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || asked == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            RuntimeEnvironment.setQualifiers(asked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "+land" : "+port");
        }
        // Sent after the qualifiers change. The main looper then runs, so the app has reacted
        // before the next step.
        mHome.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
    }

    /** A call rings; returns how often, so far, the app was asked to turn to portrait. */
    protected int ring() {
        TelephonyManager telephony = (TelephonyManager) mHome.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        ShadowLooper.idleMainLooper();
        // Counts every portrait broadcast since the test began, not only the ones caused by this
        // call.
        return Collections.frequency(PlayerTest.broadcasts(), "broadcast_mediaview_orientation_portrait");
    }

    /** Plays the quiz in fullscreen past the welcome page. */
    protected void startQuiz() {
        playQuiz();
        rotate(true);
        click(quiz().findViewById(R.id.ivq_continue_button));
    }

    protected ViewGroup quiz() {
        return mHome.findViewById(R.id.kms_additional_content);
    }

    protected long position() {
        return KMSMediaView.get(mHome).getPlayer().getCurrentPosition();
    }

    protected boolean playing() {
        return KMSMediaView.get(mHome).getPlayer().isPlaying();
    }

    protected View controls(int id) {
        return KMSMediaView.get(mHome).getPlayer().getView().findViewById(id);
    }

    /** Taps the player when the quiz controls are hidden, which brings them up. */
    protected void showControls() {
        // Only when hidden. Calling it again with the controls up taps nothing.
        if (!controls(R.id.quiz_controls_container).isShown()) {
            click((View) controls(R.id.quiz_controls_container).getParent());
        }
    }

    /** Drags the seek bar's thumb to the fraction of its length. */
    protected void drag(float fraction) {
        SeekBar bar = (SeekBar) controls(R.id.ivq_internal_seekbar);
        // Progress is taken as a percentage of the track between the paddings. Width 1000 with 20
        // padding each side gives a 960 track: progress 50 starts at 500, and fraction 0.8 ends at
        // 788.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float from = bar.getPaddingLeft() + width * bar.getProgress() / 100f;
        float to = bar.getPaddingLeft() + width * fraction;
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {from, (from + to) / 2, to, to};
        for (int i = 0; i < actions.length; i++) {
            // Down, two moves and up, 10 ms apart at mid-height, so the bar sees a whole drag.
            bar.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, actions[i], xs[i], bar.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the clock run until playback reaches the second (a question pauses it there). */
    protected void playTo(int second) {
        // At most 300 one-second steps. It stops early once the position is reached, and runs them
        // all if a question holds playback short of it.
        for (int i = 0; i < 300 && position() < second * 1000L; i++) {
            ShadowLooper.idleMainLooper(1000);
        }
    }

    /** Waits until the server holds the number of answers and the quiz has taken the reply. */
    protected void answered(int count) throws Exception {
        List<JSONObject> answers = serverAnswers();
        // The lambda rereads the live list and waits out the spinner, so the reply has been
        // applied too.
        waitUntil(() -> answers.size() == count && !quiz().findViewById(R.id.ivq_spinner_progressBar).isShown());
    }

    /** The question page that shows the question. */
    protected ViewGroup page(String question) {
        ViewGroup pager = quiz().findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (find(pager.getChildAt(i), question) != null) {
                return (ViewGroup) pager.getChildAt(i);
            }
        }
        // Fails the test when no page shows the question.
        throw new AssertionError("no page " + question);
    }

    /** Selects the option of the question and applies it. */
    protected void answer(String question, String option) {
        click(find(page(question), option));
        click(find(page(question), "Select"));
    }

    /** The visible text view with the text. */
    protected static View find(View root, String text) {
        // Views not VISIBLE, and their children, are never matched. The search is depth first and
        // returns the first hit.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the view, or the clickable view that holds it; a disabled one takes no tap. */
    protected static void click(View view) {
        if (view == null) {
            throw new AssertionError("nothing to tap");
        }
        // Climbs to the nearest clickable ancestor, so a text inside a button taps the button.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        // A view that isn't on screen fails the test instead of taking a tap the user couldn't
        // make.
        if (!view.isShown()) {
            throw new AssertionError("not shown: " + view);
        }
        // The looper still runs for a disabled view, so callers can check that nothing changed.
        if (view.isEnabled()) {
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
    }
}
