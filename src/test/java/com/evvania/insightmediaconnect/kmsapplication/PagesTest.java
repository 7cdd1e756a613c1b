/*
 * Shared helpers for the My page tests, built on PortalTest's server and waiting. Navigation goes
 * as a user would: openMyPage starts at the launcher, signs in with the Home user icon, and each
 * started Intent is replayed into the next activity through next, which waits for it and checks
 * its class. click and row both idle the main looper, so queued UI work runs before anything is
 * read. post, entryOnServer and upload talk to the server over HTTP with the app's current ks, so
 * they see and change the same session's data the app uses.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyMediaEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyPageActivity;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmssdk.KMS;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Base of the My page tests: the way there as a user goes, and the server's state to check against. */
public abstract class PagesTest extends PortalTest {

    /** Launcher to Home, signs in with the user icon (alice), then opens My page from it. */
    protected MyPageActivity openMyPage() {
        HomeActivity home = LoadingActivityTest.startToHome();
        // The first tap signs in. Once the icon shows the user's name, the second tap opens My
        // page.
        click(home.findViewById(R.id.home_user_icon));
        waitUntil(() -> texts(home.findViewById(R.id.home_user_icon)).contains("Alice Walker"));
        click(home.findViewById(R.id.home_user_icon));
        // Building from the Intent that next returns gives My page the exact Intent that Home
        // sent.
        return Robolectric.buildActivity(MyPageActivity.class, next(home, MyPageActivity.class)).setup().get();
    }

    /** Taps a My page item and starts the screen it opens. */
    protected static <T extends Activity> T openFromMyPage(MyPageActivity myPage, int itemId, Class<T> screen) {
        click(myPage.findViewById(itemId));
        return Robolectric.buildActivity(screen, next(myPage, screen)).setup().get();
    }

    /** My media with alice's entries loaded. */
    protected MyMediaEntryListActivity openMyMedia() {
        MyMediaEntryListActivity myMedia = openFromMyPage(openMyPage(), R.id.my_page_my_media, MyMediaEntryListActivity.class);
        waitUntil(() -> row(list(myMedia), "Campus tour") != null);
        return myMedia;
    }

    protected static Intent next(Activity from, Class<?> expected) {
        // The one-element array lets the lambda store the Intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the Intent it returns, so each call sees the next one.
        // Polling until it is non-null covers screens that start the next activity only after some
        // asynchronous work.
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    protected static void click(View view) {
        view.performClick();
        // Idling after the click lets the handlers and runnables it queued run before the caller
        // looks at the screen.
        settle();
    }

    protected static void settle() {
        // Advancing the main looper's clock by 50 ms runs whatever falls due in that time, so
        // short delays in the app pass.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    protected static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.entries_recycler_view);
    }

    /** The shown row whose texts include text, or null. */
    protected static View row(RecyclerView list, String text) {
        // Only children the RecyclerView has laid out are searched, so a row that is off screen
        // gives null until it is scrolled into view.
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first laid-out child whose texts include the string is returned.
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the entry options of a row with its menu button. */
    protected static EntryOptionsDialog options(RecyclerView list, String name) {
        View[] row = new View[1];
        // The row is awaited because the list may still be loading. The dialog is the latest one
        // Robolectric recorded, cast to the options dialog.
        waitUntil(() -> (row[0] = row(list, name)) != null);
        click(row[0].findViewById(R.id.entry_menu));
        return (EntryOptionsDialog) ShadowDialog.getLatestDialog();
    }

    protected static void confirm() {
        // The latest dialog must be a support-library AlertDialog, or the cast fails.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** Installs an app (package name) that handles the intent. */
    protected static void addApp(Intent intent, String packageName) {
        // The shadow package manager only needs a package and class name to return this app for
        // that intent.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = "Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    protected static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        // The arguments are read in pairs, key then value, so they must come in an even count,
        // with each key a String.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            try {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            } catch (Exception e) {
                // The checked JSONException is wrapped, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
        return json;
    }

    /** A request straight to the stand-in server with the app's session: its result, or the error code. */
    protected Object post(String path, Object... keysAndValues) {
        // The ks is read from the app's KMS instance on every call, so requests act as whoever the
        // app has signed in. putOpt leaves it out when it is null.
        String ks = KMS.getInstance(RuntimeEnvironment.getApplication()).getKs();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mServer.getBaseUrl() + path).openConnection();
            // setDoOutput makes the connection send a body, which turns the request into a POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(json(keysAndValues).putOpt("ks", ks).toString().getBytes(StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // An error answer returns only its code string, such as "NOT_FOUND", which tests
            // compare directly. Otherwise the result value is returned as it is: an object, an
            // array or a plain value.
            return answer.has("error") ? answer.getJSONObject("error").getString("code") : answer.get("result");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected JSONObject entryOnServer(String entryId) {
        // The caller expects an object; on an error answer the String code would fail this cast.
        return (JSONObject) post("/kms/entry/get", "entryId", entryId);
    }

    /** Uploads a video entry of the signed-in user; its id. */
    protected String upload(String name) {
        String ks = KMS.getInstance(RuntimeEnvironment.getApplication()).getKs();
        // The name goes into the URL as given, so tests use plain names such as Clip7.
        return ((JSONObject) post("/kms/media/upload?mediaType=1&name=" + name + "&ks=" + ks)).optString("id");
    }
}
