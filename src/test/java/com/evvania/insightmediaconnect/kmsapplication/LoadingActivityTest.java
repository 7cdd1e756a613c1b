/*
 * Drives the app from its launch screen as the launcher would. LoadingActivity is built, the test
 * waits until it finishes, and the Intent it started is replayed into a new HomeActivity, because
 * Robolectric records started activities rather than running them. Other tests call startToHome as
 * their common way in. The error test stops the server first, so the loading screen must stay open
 * and show the server's base URL instead.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.LoadingActivity;
import com.evvania.insightmediaconnect.kmssdk.KMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest extends PortalTest {

    /** Starts the app as the launcher does and follows it to Home with its rows loaded. */
    public static HomeActivity startToHome() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitUntil(loading::isFinishing);
        // The recorded Intent's class is asserted before it is built, so a launch that went to
        // another screen fails here rather than later.
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // "More to watch" is taken as the sign that the rows have arrived; the seeded row titles
        // are checked only by the launcher test.
        waitUntil(() -> texts(home.getWindow().getDecorView()).contains("More to watch"));
        return home;
    }

    @Test
    public void launcherReachesHomeWithTheSeededPlaylists() {
        HomeActivity home = startToHome();
        List<String> texts = texts(home.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("New this week"));
        assertTrue(texts.toString(), texts.contains("Listen"));
        assertTrue(texts.toString(), texts.contains("Science"));
    }

    @Test
    public void unreachablePortalIsShownInsteadOfACrash() {
        // Stopping before LoadingActivity is built means its very first request fails.
        mServer.stop();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        TextView error = loading.findViewById(R.id.loading_error_text);
        waitUntil(() -> error.isShown());
        // Besides naming the base URL, the screen must not finish and must have started no next
        // activity.
        assertTrue(error.getText().toString().contains(mServer.getBaseUrl()));
        assertFalse(loading.isFinishing());
        assertNull(shadowOf(loading).getNextStartedActivity());
    }
}
