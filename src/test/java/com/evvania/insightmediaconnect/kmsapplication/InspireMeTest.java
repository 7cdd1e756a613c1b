/*
 * Tests the Inspire Me tab. pickMinutes chooses a duration on the circular dial with synthetic
 * touches, and the go button then asks for entries of that length. Results show as a swipe deck of
 * cards, which swipe drags and card reads. An empty result or a server failure must lead back to
 * the time chooser. The helpers dispatch raw MotionEvents and idle the main looper, so views must
 * be laid out before they are touched.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InspireMeTest extends PortalTest {

    /** Home on the Inspire Me tab, with the dial item of the given number of minutes tapped. */
    private static HomeActivity pickMinutes(String minutes) {
        HomeActivity home = LoadingActivityTest.startToHome();
        ((TabLayout) home.findViewById(R.id.home_tab_layout)).getTabAt(2).select();
        ViewGroup dial = home.findViewById(R.id.circularLayout);
        // Item bounds are zero until layout, and the touch point comes from them.
        waitUntil(() -> dial.getWidth() > 0);
        for (int i = 0; i < dial.getChildCount(); i++) {
            View item = dial.getChildAt(i);
            if (texts(item).contains(minutes)) {
                // A down then up at the item's centre is dispatched to the dial itself, so the
                // dial's own touch handling decides which item was hit.
                touch(dial, MotionEvent.ACTION_DOWN, (item.getLeft() + item.getRight()) / 2f, (item.getTop() + item.getBottom()) / 2f);
                touch(dial, MotionEvent.ACTION_UP, (item.getLeft() + item.getRight()) / 2f, (item.getTop() + item.getBottom()) / 2f);
            }
        }
        // Runs work posted by the tap before the caller goes on.
        ShadowLooper.idleMainLooper();
        return home;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0. The event is recycled right
        // after dispatch and must not be used again.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(View deck, boolean right) {
        // Drags from the centre across 45% of the width, with one move halfway. For a 1000 px
        // deck: 500 to 950 going right, or 500 to 50 going left.
        float y = deck.getHeight() / 2f, from = deck.getWidth() / 2f, to = from + (right ? 0.45f : -0.45f) * deck.getWidth();
        touch(deck, MotionEvent.ACTION_DOWN, from, y);
        touch(deck, MotionEvent.ACTION_MOVE, (from + to) / 2, y);
        touch(deck, MotionEvent.ACTION_MOVE, to, y);
        touch(deck, MotionEvent.ACTION_UP, to, y);
        // Lets half a second of main-looper time pass so the card's move can finish before the
        // deck is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    /** The title, or else the texts, of a card; 0 is the one on top of the deck. */
    private static String card(ViewGroup deck, int depth) {
        // The last child is the top card, so depth 0 is on top and depth 1 lies beneath it. Cards
        // without a title view, such as the skipped-media card, fall back to all their texts.
        View card = deck.getChildAt(deck.getChildCount() - 1 - depth);
        TextView title = card.findViewById(R.id.title_text_view);
        return title != null ? title.getText().toString() : texts(card).toString();
    }

    @Test
    public void pickedDurationShowsItsEntriesAsCardsAndWatchItNowPlays() {
        HomeActivity home = pickMinutes("5");
        home.findViewById(R.id.go_button).performClick();
        ViewGroup deck = home.findViewById(R.id.result_swipe_deck);
        waitUntil(() -> home.findViewById(R.id.results_container).isShown() && deck.getWidth() > 0);
        String first = card(deck, 0);
        String second = card(deck, 1);
        // Compared as sets because the order of the two cards is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("Quad in 360", "Fire safety quiz")), new HashSet<>(Arrays.asList(first, second)));
        swipe(deck, true);
        swipe(deck, false);
        // After one swipe each way, the top card is the skipped-media message.
        assertTrue(card(deck, 0).contains(home.getString(R.string.swipe_to_view_your_skipped_media)));
        swipe(deck, false);
        // A further left swipe brings back the first card shown, which is then played.
        assertEquals(first, card(deck, 0));
        deck.getChildAt(deck.getChildCount() - 1).findViewById(R.id.watch_it_now_button).performClick();
        assertTrue(home.findViewById(R.id.kms_player_panel).isShown());
        assertEquals(first, ((TextView) home.findViewById(R.id.kms_player_title)).getText().toString());
        // The player's loading ends here, not in the next test.
        waitUntil(() -> PlayerTest.broadcasts().contains("MediaPlay") || PlayerTest.broadcasts().contains("MediaPause"));
    }

    @Test
    public void noEntryOfThatLengthOrAFailureGoesBackToTheChooser() {
        // No seed entry has the 20-minute length, so the no-results view must appear.
        HomeActivity home = pickMinutes("20");
        home.findViewById(R.id.go_button).performClick();
        View noResults = home.findViewById(R.id.no_results_container);
        waitUntil(noResults::isShown);
        assertTrue(texts(noResults).contains(home.getString(R.string.we_couldn_t_find_anything)));
        home.findViewById(R.id.try_again_no_result_button).performClick();
        assertTrue(home.findViewById(R.id.time_chooser_container).isShown());

        // With the server down the same request fails and an error dialog appears; its positive
        // button returns to the chooser.
        mServer.stop();
        home.findViewById(R.id.go_button).performClick();
        waitUntil(() -> HomeTest.dialogTexts().contains(home.getString(R.string.something_went_wrong)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.findViewById(R.id.time_chooser_container).isShown());
    }
}
