/*
 * Plays the rich-media entry 0_rich in Robolectric and checks three features against the test
 * server: a timed hotspot over the video that opens its link, the cue-point sheet of chapters and
 * slides that seeks to the chosen one, and switching between two streams while keeping the
 * playback position. Each test reaches Home through LoadingActivityTest.startToHome and uses the
 * PlayerTest helpers to start the player. Idling the main looper for a number of milliseconds is
 * how playback time is moved forward.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.play;
import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.playFullscreen;
import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.seeded;
import static com.evvania.insightmediaconnect.kmsapplication.PlayerTest.text;
import static com.evvania.insightmediaconnect.kmsapplication.QuizPortalTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvania.insightmediaconnect.kmsapplication.activities.HomeActivity;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSMediaView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RichMediaTest extends PortalTest {

    @Test
    public void hotspotShowsOverThePlayerDuringItsTimeAndOpensItsLink() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = play(home, "0_rich");
        waitUntil(view::isPlaying);
        // At the start of playback the hotspot is not yet in the view tree, so find gives null.
        assertNull(find(view, "Lecture notes"));
        // Running 5000 ms of main-looper time moves playback into the hotspot's time window, so
        // its label view appears.
        ShadowLooper.idleMainLooper(5000);
        View hotspot = find(view, "Lecture notes");
        hotspot.performClick();
        // Robolectric records the ACTION_VIEW intent for the hotspot's url instead of opening it,
        // so the test can read its action and data.
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/forces-notes", link.getDataString());
        // Seeking to 60000 ms, past the hotspot's end time, and running 300 ms of looper time must
        // remove the hotspot again.
        view.seekTo(60000);
        ShadowLooper.idleMainLooper(300);
        assertNull(find(view, "Lecture notes"));
    }

    @Test
    public void cuePointSheetListsSlidesAndChaptersAndJumpsToTheSlideShown() {
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = playFullscreen(home, "0_rich");
        view.findViewById(R.id.video_controls_cue_points).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        ListView list = sheet.findViewById(R.id.rich_media_sheet_list);
        // The sheet's adapter items are collected so their toString values can be compared in one
        // assertion.
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        // Each item reads as "mm:ss  title", ordered by start time; for example, 02:00 is the
        // 120000 ms start of "Newton's laws".
        assertEquals("[00:00  Introduction, 02:00  Newton's laws, 05:00  Questions]", items.toString());
        // Clicking row 1 ("Newton's laws") must close the sheet and seek to 120000 ms, allowing
        // 100 ms of slack.
        shadowOf(list).performItemClick(1);
        assertFalse(sheet.isShowing());
        assertEquals(120000, view.getCurrentPosition(), 100);
        ImageView slide = view.findViewById(R.id.rich_media_slide_image);
        assertTrue(slide.isShown());
        // The slide picture loads asynchronously, so the test waits for the drawable before
        // reading its bitmap size.
        waitUntil(() -> slide.getDrawable() != null);
        Bitmap picture = ((BitmapDrawable) slide.getDrawable()).getBitmap();
        assertEquals("16x9", picture.getWidth() + "x" + picture.getHeight());
    }

    @Test
    public void switchSourceMenuPlaysTheOtherStreamAndBackAtTheSamePlace() throws Exception {
        // Giving the second stream a 700 s duration makes its total time read 11:40 (11 * 60 + 40
        // = 700), which tells it apart from the first stream's 12:00 (720 s).
        seeded(mServer, "0_rich_screen").put("duration", 700);
        HomeActivity home = LoadingActivityTest.startToHome();
        KMSMediaView view = playFullscreen(home, "0_rich");
        // Playing for 30 s first means the switched stream must resume near 30000 ms, checked
        // within 1000 ms.
        ShadowLooper.idleMainLooper(30000);
        view.findViewById(R.id.rich_media_switch_source).performClick();
        // The menu rows are named from rich_media_source_name with the source number, so 2 picks
        // the second stream and 1 the first.
        find(view, home.getString(R.string.rich_media_source_name, 2)).performClick();
        waitUntil(() -> text(view, R.id.video_controls_time).endsWith("11:40"));
        assertEquals(30000, view.getCurrentPosition(), 1000);
        view.findViewById(R.id.rich_media_switch_source).performClick();
        find(view, home.getString(R.string.rich_media_source_name, 1)).performClick();
        // Switching back is detected by the 12:00 total time of the first stream, and playback
        // must still be running.
        waitUntil(() -> text(view, R.id.video_controls_time).endsWith("12:00"));
        assertTrue(view.isPlaying());
    }
}
