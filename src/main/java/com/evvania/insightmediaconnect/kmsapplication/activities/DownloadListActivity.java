/*
 * Lists the entries DownloadListHolder reports as downloaded and plays a tapped one from local
 * files in the base class's player, with the rest of the list as its playlist. The list is rebuilt
 * from the holder on every resume and whenever a local broadcast reports an entry removed. The
 * adapter reads straight from that one list.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The downloaded entries; a tap plays them from the local files.
 */
public class DownloadListActivity extends KMSActivity {

    /**
     * Shared by the adapter and the click handler; only loadEntries refills it.
     */
    private final ArrayList<KMSEntry> mEntries = new ArrayList<>();
    private final DownloadsAdapter mAdapter = new DownloadsAdapter();
    private TextView mEmptyText;

    /**
     * Registered for the whole life of the screen, from onCreate to onDestroy, so removals are
     * picked up even while another screen is in front.
     */
    private final BroadcastReceiver mRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadEntries();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.screen_downloads_title));
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        mEmptyText = findViewById(R.id.downloads_empty_text);
        ListView listView = findViewById(R.id.downloads_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // A copy is stored, so a later loadEntries, which clears mEntries, leaves the playing
            // list intact; playEntry turns the empty category id into null, and isLocal true skips
            // the view-history lookup.
            KMSApplication.get().setPlaylistData(new ArrayList<>(mEntries), null, position, "", "Downloads", true);
            playPlaylist();
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(mRemovedReceiver, new IntentFilter("entryRemovedFromMyDownloads"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here catches downloads that finished or were removed while the screen was
        // away.
        loadEntries();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRemovedReceiver);
    }

    private void loadEntries() {
        // The list is cleared and refilled, not replaced, because the adapter has no list of its
        // own and reads this field.
        mEntries.clear();
        mEntries.addAll(DownloadListHolder.getInstance().getDownloadedEntries(this));
        mAdapter.notifyDataSetChanged();
        mEmptyText.setVisibility(mEntries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class DownloadsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            return mEntries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field is set again for each position.
            View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.download_item, parent, false);
            final KMSEntry entry = mEntries.get(position);

            ImageView thumbnail = view.findViewById(R.id.download_item_thumbnail);
            // Media type 2 shows its downloaded file, decoded as a bitmap; any pending Picasso
            // load for this view is cancelled first, so a recycled row's earlier request cannot
            // overwrite the picture.
            if (entry.getMediaType() == 2) {
                Picasso.with(DownloadListActivity.this).cancelRequest(thumbnail);
                thumbnail.setImageBitmap(BitmapFactory.decodeFile(DownloadListHolder.getFile(DownloadListActivity.this, entry).getPath()));
            } else {
                // Other types load the server thumbnail at 228 by 128 through Picasso.
                Picasso.with(DownloadListActivity.this).load(KMS.getThumbnailUrl(entry.getThumbnailUrl(), 228, 128)).into(thumbnail);
            }
            ((TextView) view.findViewById(R.id.download_item_name)).setText(entry.getName());
            // The dialog's callback does nothing; this list changes only through the removal
            // broadcast and onResume.
            view.findViewById(R.id.download_item_options).setOnClickListener(v ->
                    new EntryOptionsDialog(DownloadListActivity.this, entry, null, true, e -> { }).show());
            return view;
        }
    }
}
