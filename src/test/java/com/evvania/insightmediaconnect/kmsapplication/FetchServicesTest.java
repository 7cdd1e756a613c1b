/*
 * Tests the channels and continue-watching data fetchers against the portal server held in
 * mServer. Each test calls a fetcher singleton with a listener from channels() or
 * continueWatching(). Both listeners write into the shared mResults list. The test then runs the
 * intent service that the fetcher started and waits for the listener's output. Robolectric only
 * records started services, so every test must call fetchData first, then run the queued service
 * by hand, then wait; skipping the middle step leaves the listeners uncalled.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evvania.insightmediaconnect.kmsapplication.services.ChannelsDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.ContinueWatchingDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.ContinueWatchingIntentService;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSChannel;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FetchServicesTest extends PortalTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Appended to by every listener in call order, so an asserted list checks both the values and
     * the order in which callbacks fired.
     */
    private final List<String> mResults = new ArrayList<>();

    /**
     * Appends each channel name in list order. A failure appends one "failed" marker, so failures
     * and successes are counted in the same list.
     */
    private ChannelsDataFetcher.ChannelsNotifyDataInterface channels() {
        return new ChannelsDataFetcher.ChannelsNotifyDataInterface() {
            public void DataLoadCompleted(KMSChannelsList data) {
                for (int i = 0; i < data.size(); i++) {
                    mResults.add(((KMSChannel) data.getObjects().get(i)).getName());
                }
            }
            public void DataLoadFailed() { mResults.add("failed"); }
        };
    }

    /**
     * Same as channels() for entry lists: one name per entry, or a single "failed".
     */
    private ContinueWatchingDataFetcher.ContinueWatchingNotifyDataInterface continueWatching() {
        return new ContinueWatchingDataFetcher.ContinueWatchingNotifyDataInterface() {
            public void continueWatchingDataLoadCompleted(KMSEntriesList data) {
                for (int i = 0; i < data.size(); i++) {
                    mResults.add(data.getObjects().get(i).getName());
                }
            }
            public void continueWatchingDataLoadFailed() { mResults.add("failed"); }
        };
    }

    /**
     * Takes only the next started intent and asserts that it targets
     * ContinueWatchingIntentService, so any other service started before it fails the test.
     * HomeTest.runChannelsService skips such services instead. The service then handles that
     * intent on the spot.
     */
    private void runContinueWatchingService() {
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(ContinueWatchingIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(ContinueWatchingIntentService.class, started).create().handleIntent();
    }

    @Test
    public void channelsServiceFetchesOnceForAllCallersThenAnswersFromCache() {
        ChannelsDataFetcher.getInstance().fetchData(mApp, channels());
        // A second caller before the service has run must wait for the same request rather than
        // start another service.
        ChannelsDataFetcher.getInstance().fetchData(mApp, channels());
        HomeTest.runChannelsService();
        // runChannelsService consumed the one channels intent; a second start would still be
        // queued here.
        assertNull(shadowOf(mApp).getNextStartedService());
        // Both pending listeners get the two channels: 2 callers × 2 names = 4 entries.
        waitUntil(() -> mResults.size() == 4);
        assertEquals(Arrays.asList("Science", "Campus life", "Science", "Campus life"), mResults);
        mResults.clear();
        // The third call is checked right away, with no wait and no service run, so it must be
        // answered synchronously from the loaded channels.
        ChannelsDataFetcher.getInstance().fetchData(mApp, channels());
        assertEquals(Arrays.asList("Science", "Campus life"), mResults);
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void continueWatchingServiceListsTheUnfinishedEntries() {
        HomeTest.signIn();
        ContinueWatchingDataFetcher.getInstance().fetchData(mApp, 1, continueWatching());
        runContinueWatchingService();
        waitUntil(() -> !mResults.isEmpty());
        assertEquals(Arrays.asList("Campus tour", "Forces lecture with slides"), mResults);
    }

    @Test
    public void continueWatchingPageTwoAnswersTheSecondPage() throws Exception {
        HomeTest.signIn();
        Map<String, JSONObject> entries = HomeTest.store(mServer, "entries");
        List<JSONObject> userEntries = HomeTest.store(mServer, "userEntries");
        // Makes 19 extra unfinished entries (part0 to part18), each a copy of "0_video" with a
        // later updatedAt, so 21 are unfinished; the test expects only one of them on page two.
        for (int i = 0; i < 19; i++) {
            // Round-tripping through toString gives each copy its own JSONObject, so put("id")
            // does not change the seed entry.
            entries.put("part" + i, new JSONObject(entries.get("0_video").toString()).put("id", "part" + i));
            userEntries.add(new JSONObject(userEntries.get(0).toString()).put("entryId", "part" + i).put("updatedAt", 1717000400));
        }
        ContinueWatchingDataFetcher.getInstance().fetchData(mApp, 2, continueWatching());
        runContinueWatchingService();
        waitUntil(() -> !mResults.isEmpty());
        assertEquals(Arrays.asList("Forces lecture with slides"), mResults);
    }

    @Test
    public void failedFetchesTellTheirCallersAndTheNextFetchTriesAgain() {
        // With the server down, both fetches fail and each listener adds "failed".
        mServer.stop();
        ChannelsDataFetcher.getInstance().fetchData(mApp, channels());
        HomeTest.runChannelsService();
        ContinueWatchingDataFetcher.getInstance().fetchData(mApp, 1, continueWatching());
        runContinueWatchingService();
        waitUntil(() -> mResults.size() == 2);
        assertEquals(Arrays.asList("failed", "failed"), mResults);
        // A failure must not be cached: the same calls have to start both services again, or
        // runChannelsService and runContinueWatchingService fail.
        ChannelsDataFetcher.getInstance().fetchData(mApp, channels());
        HomeTest.runChannelsService();
        ContinueWatchingDataFetcher.getInstance().fetchData(mApp, 1, continueWatching());
        runContinueWatchingService();
        waitUntil(() -> mResults.size() == 4);
    }
}
