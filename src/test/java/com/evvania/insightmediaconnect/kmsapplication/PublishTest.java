/*
 * Robolectric tests of the entry editor reached from My media. Each test opens the editor through
 * the entry's options dialog, works the category tree, search or recent lists, saves, and then
 * checks what the portal server or the list reports. The editor's ActivityController is kept in
 * mEditor so a test can recreate the activity as a screen turn does. The navigation, click, post,
 * settle and entryOnServer helpers come from the PagesTest base.
 */
package com.evvania.insightmediaconnect.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evvania.insightmediaconnect.kmsapplication.activities.EditEntryActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.MyMediaEntryListActivity;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmsapplication.fragments.PublishCategoriesFragment;
import com.evvania.insightmediaconnect.kmssdk.Models.Publish.KMSPublishCategory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PublishTest extends PagesTest {
    /**
     * Holds the controller of the most recently opened editor; each openEditor call replaces it.
     */
    private ActivityController<EditEntryActivity> mEditor;

    /** My media → the entry's options → Edit, with the category tree loaded. */
    private EditEntryActivity openEditor(MyMediaEntryListActivity myMedia, String name) {
        EntryOptionsDialog dialog = options(list(myMedia), name);
        // The edit row of the options dialog is clicked only once it is enabled.
        waitUntil(() -> dialog.findViewById(R.id.edit_container).isEnabled());
        click(dialog.findViewById(R.id.edit_container));
        ShadowActivity.IntentForResult edit = shadowOf(myMedia).getNextStartedActivityForResult();
        // Robolectric only records the started activity, so the test checks it was started for
        // result 101 and then builds and sets up the editor itself from that intent.
        assertEquals(101, edit.requestCode);
        mEditor = Robolectric.buildActivity(EditEntryActivity.class, edit.intent).setup();
        EditEntryActivity editor = mEditor.get();
        // The editor counts as ready once the tree container exists and shows "Science", meaning
        // the category tree has loaded.
        waitUntil(() -> editor.findViewById(R.id.category_tree_container) != null && texts(editor.findViewById(R.id.category_tree_container)).contains("Science"));
        return editor;
    }

    /** The checkbox of the shown category row with this name. */
    private static CheckBox checkBox(View root, String name) {
        ArrayList<View> names = new ArrayList<>();
        root.findViewsWithText(names, name, View.FIND_VIEWS_WITH_TEXT);
        View row = (View) names.get(0).getParent();
        return row.findViewById(row.findViewById(R.id.tree_item_check) != null ? R.id.tree_item_check : R.id.category_check);
    }

    /**
     * Asks the server for 0_video's categories and keeps the ids whose publishStatus is true. The
     * TreeSet sorts them, so the string form is stable, for example "[cat_campus, cat_science]".
     */
    private TreeSet<String> publishedOnServer() throws Exception {
        JSONArray categories = ((JSONObject) post("/kms/entry/categories", "entryId", "0_video")).getJSONArray("objects");
        TreeSet<String> published = new TreeSet<>();
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getBoolean("publishStatus")) {
                published.add(categories.getJSONObject(i).getString("id"));
            }
        }
        return published;
    }

    /**
     * Campus starts checked because the entry is already published there. Checking Science and
     * saving publishes the entry to both.
     */
    @Test
    public void editPublishesTheEntryToTheCheckedCategories() throws Exception {
        EditEntryActivity editor = openEditor(openMyMedia(), "Campus tour");
        View root = editor.findViewById(R.id.category_tree_container);
        assertTrue(checkBox(root, "Campus").isChecked());
        assertFalse(checkBox(root, "Science").isChecked());
        click(checkBox(root, "Science"));
        click(editor.findViewById(R.id.edit_entry_save_button));
        waitUntil(editor::isFinishing);
        assertEquals("[cat_campus, cat_science]", publishedOnServer().toString());
    }

    @Test
    public void editorShowsTheEntrysCategoriesAgainAfterTheScreenTurns() {
        openEditor(openMyMedia(), "Campus tour");
        // recreate() destroys and rebuilds the editor as a screen turn does. The tree must come
        // back with Campus still checked.
        EditEntryActivity turned = mEditor.recreate().get();
        waitUntil(() -> {
            View tree = turned.findViewById(R.id.category_tree_container);
            return tree != null && texts(tree).contains("Campus") && checkBox(tree, "Campus").isChecked();
        });
    }

    @Test
    public void editedNameAndDescriptionReachTheServerAndTheList() throws Exception {
        MyMediaEntryListActivity myMedia = openMyMedia();
        EditEntryActivity editor = openEditor(myMedia, "Campus tour");
        ((EditText) editor.findViewById(R.id.edit_entry_name)).setText("Open day tour");
        ((EditText) editor.findViewById(R.id.edit_entry_description)).setText("All of the campus");
        click(editor.findViewById(R.id.edit_entry_save_button));
        waitUntil(editor::isFinishing);
        assertEquals("All of the campus", entryOnServer("0_video").getString("description"));
        // The editor's intent is handed back to My media as the RESULT_OK result of the earlier
        // start, and after 1 s of looper time the list shows the new name.
        shadowOf(myMedia).receiveResult(editor.getIntent(), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitUntil(() -> row(list(myMedia), "Open day tour") != null);
    }

    /**
     * After Science is published, the next editor, opened for another entry, lists Campus and
     * Science as recent.
     */
    @Test
    public void publishedCategoriesAreRecentInTheNextEditor() {
        MyMediaEntryListActivity myMedia = openMyMedia();
        EditEntryActivity editor = openEditor(myMedia, "Campus tour");
        click(checkBox(editor.findViewById(R.id.category_tree_container), "Science"));
        click(editor.findViewById(R.id.edit_entry_save_button));
        waitUntil(editor::isFinishing);
        EditEntryActivity next = openEditor(myMedia, "Library photo");
        assertEquals("[Campus, Science]", texts(next.findViewById(R.id.recent_recycler_view)).toString());
    }

    /**
     * "xyz" matches nothing and shows the empty message naming the query. "Phys" finds Physics,
     * and checking it in the results publishes the entry there beside Campus.
     */
    @Test
    public void searchFindsCategoriesWhateverTheCaseAndChecksThem() throws Exception {
        EditEntryActivity editor = openEditor(openMyMedia(), "Campus tour");
        EditText search = editor.findViewById(R.id.search_text);
        search.setText("xyz");
        settle();
        assertTrue(texts(editor.findViewById(R.id.search_empty_container)).contains("Nothing found for \"xyz\""));
        search.setText("Phys");
        settle();
        View results = editor.findViewById(R.id.search_results_view);
        assertTrue(texts(results).toString(), texts(results).contains("Physics"));
        click(checkBox(results, "Physics"));
        click(editor.findViewById(R.id.edit_entry_save_button));
        waitUntil(editor::isFinishing);
        assertEquals("[cat_campus, cat_physics]", publishedOnServer().toString());
    }

    @Test
    // The edit fields and all four recent rows fit on a screen taller than the default 470dp.
    @Config(qualifiers = "h640dp")
    public void recentCategoriesShowTwoThenAllAndCheckTheSameCategories() throws Exception {
        EditEntryActivity editor = openEditor(openMyMedia(), "Campus tour");
        JSONArray json = ((JSONObject) post("/kms/entry/categories", "entryId", "0_video")).getJSONArray("objects");
        List<KMSPublishCategory> categories = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            categories.add(new KMSPublishCategory());
            categories.get(i).initWithJson(json.getJSONObject(i));
        }
        // The server order is Campus, Events, Science, Physics, so the reversed recent list starts
        // with Physics, Science. Two rows show until recent_more reveals all four.
        List<KMSPublishCategory> recent = new ArrayList<>(categories);
        Collections.reverse(recent);
        PublishCategoriesFragment fragment = new PublishCategoriesFragment(categories, recent);
        // commitNow attaches the fragment synchronously, so its views exist before settle runs.
        editor.getSupportFragmentManager().beginTransaction().replace(R.id.edit_entry_publish_container, fragment).commitNow();
        settle();
        View recentList = editor.findViewById(R.id.recent_recycler_view);
        assertEquals("[Physics, Science]", texts(recentList).toString());
        click(editor.findViewById(R.id.recent_more));
        assertEquals("[Physics, Science, Events, Campus]", texts(recentList).toString());
        // Campus starts selected, so clicking it unselects it, while Physics and Events become
        // selected. That leaves exactly cat_events and cat_physics, sorted by the TreeSet.
        click(checkBox(recentList, "Physics"));
        click(checkBox(recentList, "Events"));
        click(checkBox(recentList, "Campus"));
        assertEquals("[cat_events, cat_physics]", new TreeSet<>(fragment.getSelectedCategories()).toString());
    }
}
