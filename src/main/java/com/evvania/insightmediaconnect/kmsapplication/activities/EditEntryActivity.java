/*
 * Lets the user rename and re-describe the entry KMSApplication holds as current, choose the
 * categories it is published to, or delete it. Loading is two chained requests, galleries and then
 * the entry's publish categories, after which the category fragment is built and Save is enabled.
 * Saving is also two chained requests, update and then publish. Only when both succeed does it
 * record the chosen ids as recent, stamp the application's update time, return RESULT_OK and
 * close. Deleting asks for confirmation first, then sends the removed id in a local broadcast
 * under MyMediaEntryListActivity's action.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.fragments.PublishCategoriesFragment;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSGalleriesList;
import com.evvania.insightmediaconnect.kmssdk.Models.Publish.KMSPublishCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edits the application's current entry: changes its name and description and publishes it to
 * the categories picked in the tree, or deletes it.
 */
public class EditEntryActivity extends KMSActivity {

    /** Default SharedPreferences key of the ids of the categories last published to, comma-separated. */
    private static final String PREF_RECENT_CATEGORIES = "recent_categories";

    private KMSEntry mEntry;
    private EditText mName;
    private EditText mDescription;
    private PublishCategoriesFragment mPublishFragment;
    private View mProgress;
    private View mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_entry);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.screen_edit_title));
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        mEntry = KMSApplication.get().getCurrentEntry();
        // Without a current entry there is nothing to edit; returning keeps the rest of onCreate
        // from using it.
        if (mEntry == null) {
            finish();
            return;
        }
        mName = findViewById(R.id.edit_entry_name);
        mName.setText(mEntry.getName());
        mDescription = findViewById(R.id.edit_entry_description);
        mDescription.setText(mEntry.getDescription());

        mProgress = findViewById(R.id.edit_entry_progress);
        mSaveButton = findViewById(R.id.edit_entry_save_button);
        mSaveButton.setOnClickListener(v -> save());
        findViewById(R.id.edit_entry_delete_button).setOnClickListener(v -> confirmDelete());

        loadCategories();
    }

    /**
     * The tree needs all galleries on the application and the entry's publish categories.
     */
    private void loadCategories() {
        final KMS kms = KMS.getInstance(this);
        kms.loadGalleries(new KMS.OnLoadGalleriesListener() {
            @Override
            public void onLoadGalleriesCompleted(KMSGalleriesList galleries) {
                KMSApplication.get().setAllGalleries(galleries);
                // The second request starts only after the galleries arrive; a failure in either
                // ends in onLoadFailed, and this path never enables Save.
                kms.getEntriesController().getEntryCategories(mEntry.getId(), new KMSEntriesController.OnGetPublishCategoriesListener() {
                    @Override
                    public void onGetPublishCategoriesCompleted(List<KMSPublishCategory> categories) {
                        // The answer may arrive after the user has left; a finishing screen adds
                        // no fragment.
                        if (isFinishing()) {
                            return;
                        }
                        mProgress.setVisibility(View.GONE);
                        // There is one category per gallery of the tree, so this keeps the recent
                        // ones that still exist.
                        List<String> recentIds = Arrays.asList(PreferenceManager.getDefaultSharedPreferences(EditEntryActivity.this)
                                .getString(PREF_RECENT_CATEGORIES, "").split(","));
                        // With "12,40" stored and categories 12, 31 and 40 loaded, recent holds 12
                        // and 40, in the order of the loaded list, not the stored one.
                        List<KMSPublishCategory> recent = new ArrayList<>();
                        for (KMSPublishCategory category : categories) {
                            if (recentIds.contains(category.getId())) {
                                recent.add(category);
                            }
                        }
                        mPublishFragment = new PublishCategoriesFragment(categories, recent);
                        // commitAllowingStateLoss lets the transaction go through even when the
                        // answer comes after the activity's state was saved.
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.edit_entry_publish_container, mPublishFragment).commitAllowingStateLoss();
                        // Save is enabled only once the fragment exists, since publish() reads its
                        // selection.
                        mSaveButton.setEnabled(true);
                    }

                    @Override
                    public void onGetPublishCategoriesFailed() {
                        onLoadFailed();
                    }
                });
            }

            @Override
            public void onLoadGalleriesFailed() {
                onLoadFailed();
            }
        });
    }

    /**
     * Hides the spinner and tells the user; nothing retries.
     */
    private void onLoadFailed() {
        mProgress.setVisibility(View.GONE);
        Utils.generateAlert(this, R.string.something_went_wrong);
    }

    private void save() {
        if (!hasConnection()) {
            showNoConnectionSnackbar();
            return;
        }
        // Disabled during both requests so a second tap cannot start a parallel save; each failure
        // path enables it again.
        mSaveButton.setEnabled(false);
        // Name and description are sent as typed, without trimming; publish runs only after this
        // update succeeds.
        KMS.getInstance(this).getEntriesController().updateEntry(mEntry.getId(), mName.getText().toString(), mDescription.getText().toString(),
                new KMSEntriesController.OnUpdateEntryListener() {
                    @Override
                    public void onUpdateEntryCompleted(KMSEntry entry) {
                        publish();
                    }

                    @Override
                    public void onUpdateEntryFailed() {
                        mSaveButton.setEnabled(true);
                        Utils.generateAlert(EditEntryActivity.this, R.string.screen_failed_to_save);
                    }
                });
    }

    private void publish() {
        // Captured before the request, so the same ids are stored as recent once publishing
        // succeeds.
        final List<String> selected = mPublishFragment.getSelectedCategories();
        KMS.getInstance(this).getEntriesController().publishEntry(mEntry.getId(), selected,
                new KMSEntriesController.OnGetPublishCategoriesListener() {
                    @Override
                    public void onGetPublishCategoriesCompleted(List<KMSPublishCategory> categories) {
                        // Stored joined by commas, e.g. ids 12 and 40 as "12,40", the form
                        // loadCategories splits.
                        PreferenceManager.getDefaultSharedPreferences(EditEntryActivity.this).edit()
                                .putString(PREF_RECENT_CATEGORIES, TextUtils.join(",", selected)).apply();
                        // Marks the application's data as changed now, as a delete also does.
                        KMSApplication.get().setLastUpdateTime(System.currentTimeMillis());
                        Toast.makeText(EditEntryActivity.this, R.string.screen_saved, Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells the screen that started this one that the entry changed.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onGetPublishCategoriesFailed() {
                        mSaveButton.setEnabled(true);
                        Utils.generateAlert(EditEntryActivity.this, R.string.screen_failed_to_save);
                    }
                });
    }

    private void confirmDelete() {
        // Nothing is sent until the user confirms; No only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.screen_delete_media))
                .setMessage(getString(R.string.screen_delete_media_are_you_sure))
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> delete())
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    private void delete() {
        // The connection is checked only after confirming, so an offline delete asks first and
        // then shows the snackbar.
        if (!hasConnection()) {
            showNoConnectionSnackbar();
            return;
        }
        KMS.getInstance(this).getEntriesController().deleteEntry(mEntry.getId(), new KMSEntriesController.OnDeleteEntryListener() {
            @Override
            public void onDeleteEntryCompleted() {
                // The deleted id travels as the "entryId" extra of a local broadcast, which only
                // receivers in this process hear.
                Intent intent = new Intent(MyMediaEntryListActivity.BROADCAST_MEDIA_DELETED);
                intent.putExtra("entryId", mEntry.getId());
                LocalBroadcastManager.getInstance(EditEntryActivity.this).sendBroadcast(intent);
                KMSApplication.get().setLastUpdateTime(System.currentTimeMillis());
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onDeleteEntryFailed() {
                // The screen stays open on failure, so the user can try again.
                Utils.generateAlert(EditEntryActivity.this, R.string.screen_failed_to_delete);
            }
        });
    }
}
