/*
 * Shows the signed-in user's name and four entry points. My media and My history first fetch data
 * through their fetchers, put the result in the application as the current entry list, and then
 * open the list screen for a result. Downloads and settings open directly. A list screen that
 * returns SHOW_HOME_RESULT_CODE makes this page pass the same code to its own caller and close, so
 * the request unwinds screen by screen toward home.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.services.EntriesDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

/**
 * The signed-in user's page: My media, My history, downloads and settings.
 */
public class MyPageActivity extends KMSActivity {

    /**
     * Result code that this page both reacts to and passes upward unchanged; see onActivityResult.
     */
    public static final int SHOW_HOME_RESULT_CODE = 100;
    private static final int MY_PAGE_ITEM_REQUEST_CODE = 300;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.screen_my_page_title));
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        TextView userName = findViewById(R.id.my_page_user_name);
        // If no user access has been loaded, the name is left blank rather than failing.
        userName.setText(userAccess != null ? userAccess.getUserDisplayName() : "");

        findViewById(R.id.my_page_my_media).setOnClickListener(v ->
                MyMediaDataFetcher.getInstance().fetchData(this, new EntryListOpener(MyMediaEntryListActivity.class)));
        findViewById(R.id.my_page_my_history).setOnClickListener(v ->
                MyHistoryDataFetcher.getInstance().fetchData(this, null, new EntryListOpener(MyHistoryEntryListActivity.class)));
        findViewById(R.id.my_page_downloads).setOnClickListener(v -> startActivity(new Intent(this, DownloadListActivity.class)));
        findViewById(R.id.my_page_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    /**
     * The list screens show the application's current entry list first (the fetcher's first page,
     * or an empty list when it fails), then load their own.
     */
    private class EntryListOpener implements EntriesDataFetcher.NotifyDataInterface {
        private final Class<?> mActivityClass;

        EntryListOpener(Class<?> activityClass) {
            mActivityClass = activityClass;
        }

        @Override
        public void dataLoadCompleted(KMSEntriesList data) {
            open(data);
        }

        @Override
        public void dataLoadFailed() {
            // A failed fetch still opens the list screen, with an empty list, so a tap on an
            // active page is not silently lost.
            open(new KMSEntriesList());
        }

        private void open(KMSEntriesList entryList) {
            // The fetch result may arrive after the user has left. A finishing page neither
            // replaces the application's current list nor starts a screen.
            if (!isFinishing()) {
                KMSApplication.get().setCurrentEntryList(entryList);
                startActivityForResult(new Intent(MyPageActivity.this, mActivityClass), MY_PAGE_ITEM_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, not the request code. Any child started for result that
        // returns SHOW_HOME_RESULT_CODE closes this page, while other results, including a plain
        // back, leave it open.
        if (resultCode == SHOW_HOME_RESULT_CODE) {
            setResult(SHOW_HOME_RESULT_CODE);
            finish();
        }
    }
}
