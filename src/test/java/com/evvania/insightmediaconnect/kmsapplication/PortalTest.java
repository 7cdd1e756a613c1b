package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.services.ChannelsDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.ContinueWatchingDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.EntriesDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGlobalEntriesList;
import com.evvania.insightmediaconnect.kmssdk.KMS;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.PortalServer;

/** Base of the tests: a fresh stand-in portal server per test, with the portal setting pointing at it. */
public abstract class PortalTest {
    /**
     * A new server for each test, started in startServer.
     */
    protected PortalServer mServer;

    @Before
    public void startServer() throws Exception {
        // The player view is one per process; each test starts with a new application, so with a new one.
        Field player = KMSMediaView.class.getDeclaredField("_instance");
        player.setAccessible(true);
        player.set(null, null);
        // So are the fetchers and the liked / watch-later state: none of an earlier test's data or service run.
        for (Class<?> fetcher : new Class<?>[]{ChannelsDataFetcher.class, ContinueWatchingDataFetcher.class}) {
            Field instance = fetcher.getDeclaredField("_instance");
            instance.setAccessible(true);
            // Needs a no-argument constructor; this throws if the class has none.
            instance.set(null, fetcher.newInstance());
        }
        for (EntriesDataFetcher fetcher : new EntriesDataFetcher[]{MyMediaDataFetcher.getInstance(),
                MyHistoryDataFetcher.getInstance(), WatchLaterDataFetcher.getInstance()}) {
            fetcher.clearCache();
        }
        KMSGlobalEntriesList.getInstance().clear();
        // FileProvider keeps the roots of the first application's folders; each test has new ones.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Port 0 takes any free port, so the base URL is read back from the server.
        mServer = PortalServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(KMS.PREF_PORTAL_URL, mServer.getBaseUrl()).commit();
    }

    @After
    public void stopServer() throws InterruptedException {
        // Answers still on their way belong to this test: they arrive here, not in the next one.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        mServer.stop();
    }

    /** Runs the main looper until the condition holds, as network answers arrive on it. */
    public static void waitUntil(BooleanSupplier condition) {
        // A 10 s wall-clock limit, not looper time. The condition is checked after each idle, so
        // one already true returns after a single idle.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Wrapped because this method declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the visible text views under a view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An INVISIBLE or GONE view hides its whole subtree. Views above the given one are not
        // checked.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped. A parent's own text comes before its children's, depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
