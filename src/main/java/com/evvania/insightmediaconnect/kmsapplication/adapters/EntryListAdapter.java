/*
 * Lays out positions as optional subclass header rows, then one row per entry, then a single
 * load-more row while mShowLoadMore is set. Every entry lookup subtracts getHeaderCount() to turn
 * an adapter position into an entry index. A tap on a row's surface stores the list in the
 * application as a playlist starting at that entry and asks the activity to play it, while the
 * menu opens the entry options dialog. While registered, a broadcast receiver keeps per-entry
 * download percentages in a map that binding reads, and refreshes the rows it affects.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.dialogs.EntryOptionsDialog;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSCategory;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entry rows with swipe actions, a load-more row at the end while more pages exist, and download
 * progress per row. A tap plays the list from the row; the menu opens the entry options.
 * Subclasses may put header rows before the entries (getHeaderCount).
 */
public class EntryListAdapter extends GeneralListAdapter {

    protected static final int TYPE_ENTRY = 0;
    protected static final int TYPE_LOAD_MORE = 1;

    private final KMSCategory mCategory;
    private final String mCategoryId;
    private final String mPlaylistName;
    private boolean mShowLoadMore;
    /**
     * Last reported percentage per entry id. It survives rebinds and is cleared for an entry on a
     * finished broadcast.
     */
    private final HashMap<String, Integer> mDownloadProgress = new HashMap<>();
    private BroadcastReceiver mDownloadReceiver;

    public EntryListAdapter(KMSActivity activity, ArrayList<KMSEntry> entries, KMSCategory category, boolean showLoadMore,
                            String categoryId, String playlistName) {
        mActivity = activity;
        // The list is kept by reference, so addEntries also grows the list the caller passed in.
        mEntryList = entries;
        mCategory = category;
        mShowLoadMore = showLoadMore;
        mCategoryId = categoryId;
        mPlaylistName = playlistName;
    }

    protected int getHeaderCount() {
        return 0;
    }

    @Override
    public int getItemCount() {
        // Example: two headers, three entries and load-more on give 2 + 3 + 1 = 6 rows, at
        // positions 0 to 5.
        return getHeaderCount() + mEntryList.size() + (mShowLoadMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // In the same example, position 5 gives 5 - 2 = 3, which is not below the three entries,
        // so it is the load-more row, while positions 2 to 4 map to entries 0 to 2.
        return position - getHeaderCount() >= mEntryList.size() ? TYPE_LOAD_MORE : TYPE_ENTRY;
    }

    public void addEntries(ArrayList<KMSEntry> entries, boolean showLoadMore) {
        // Appends the next page after the existing entries, so entry indices already handed out
        // stay valid.
        mEntryList.addAll(entries);
        mShowLoadMore = showLoadMore;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The load-more row is a plain holder with no fields, and onBindViewHolder recognises it
        // by its not being an EntryViewHolder.
        if (viewType == TYPE_LOAD_MORE) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.entry_list_load_more, parent, false)) {
            };
        }
        return new EntryViewHolder(inflater.inflate(R.layout.entry_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof EntryViewHolder)) {
            return;
        }
        EntryViewHolder entryHolder = (EntryViewHolder) holder;
        KMSEntry entry = mEntryList.get(position - getHeaderCount());
        // The two-argument overload runs first with the entry and holder, before this class fills
        // its own views.
        onBindViewHolder(entry, holder);

        Picasso.with(mActivity).load(KMS.getThumbnailUrl(entry.getThumbnailUrl(), 228, 128)).into(entryHolder.thumbnail);
        entryHolder.name.setText(entry.getName());
        KMSConfig config = KMS.getInstance(mActivity).getConfig();
        String details = Utils.getFormatterTimePassedFromDate(entry.getCreatedAt(), mActivity);
        // The publisher name is prepended only when a config is loaded and does not hide it,
        // giving "name | elapsed time". With no config, the row shows only the elapsed time.
        if (config != null && !config.isHidePublisherName()) {
            details = entry.getDisplayName() + " | " + details;
        }
        entryHolder.details.setText(details);
        // Rows with a zero or negative duration hide the label, though its text is still set.
        entryHolder.duration.setVisibility(entry.getDuration() > 0 ? View.VISIBLE : View.GONE);
        entryHolder.duration.setText(Utils.secondsToFormattedTime(entry.getDuration()));

        // Visibility comes from the download list, but the value comes from broadcasts. An entry
        // that is downloading but has had no progress broadcast yet therefore shows 0.
        boolean downloading = DownloadListHolder.getInstance().isDownloading(entry.getId());
        entryHolder.downloadProgress.setVisibility(downloading ? View.VISIBLE : View.GONE);
        Integer progress = mDownloadProgress.get(entry.getId());
        entryHolder.downloadProgress.setProgress(progress == null ? 0 : progress);
    }

    private void playFrom(int index) {
        // Without a connection nothing is stored or played, and the activity shows its snackbar
        // instead.
        if (!mActivity.hasConnection()) {
            mActivity.showNoConnectionSnackbar();
            return;
        }
        // index is an entry index, already stripped of headers by getCurrentAdapterPosition, so it
        // is the start position within mEntryList given to the playlist.
        mCurrentPosition = index;
        KMSApplication app = (KMSApplication) mActivity.getApplicationContext();
        app.setPlaylistData(mEntryList, mCategory, index, mCategoryId, mPlaylistName, false);
        mActivity.playPlaylist();
    }

    private void openOptions(int index) {
        mCurrentPosition = index;
        // On dismissal every row is redrawn, without checking what the dialog changed.
        new EntryOptionsDialog(mActivity, mEntryList.get(index), mCategory, false, new EntryOptionsDialog.EntryOptionsDialogListener() {
            @Override
            public void onEntryOptionsDialogDismissed(KMSEntry entry) {
                notifyDataSetChanged();
            }
        }).show();
    }

    /** Rows follow the download broadcasts of their entries while registered. */
    public void registerDownloadReceiver() {
        // A second call does nothing, so the receiver is never registered twice and one unregister
        // call removes it.
        if (mDownloadReceiver != null) {
            return;
        }
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String entryId = intent.getStringExtra("EntryId");
                // The filter admits only the progress and finished actions, so any other action
                // here is a finished download, and its stored percentage is dropped.
                if (Utils.DOWNLOAD_PROGRESS_ACTION.equals(intent.getAction())) {
                    mDownloadProgress.put(entryId, intent.getIntExtra("DownloadProgress", 0));
                } else {
                    mDownloadProgress.remove(entryId);
                }
                // Every matching entry is refreshed, not just the first, and each index is shifted
                // by the header count to get its adapter position.
                for (int i = 0; i < mEntryList.size(); i++) {
                    if (mEntryList.get(i).getId().equals(entryId)) {
                        notifyItemChanged(i + getHeaderCount());
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(Utils.DOWNLOAD_PROGRESS_ACTION);
        filter.addAction(Utils.DOWNLOAD_FINISHED_ACTION);
        mActivity.registerReceiver(mDownloadReceiver, filter);
    }

    public void unregisterDownloadReceiver() {
        if (mDownloadReceiver != null) {
            mActivity.unregisterReceiver(mDownloadReceiver);
            // Clearing the field lets registerDownloadReceiver register again and makes a repeated
            // unregister call do nothing. Unregistering a receiver that is not registered would
            // throw.
            mDownloadReceiver = null;
        }
    }

    class EntryViewHolder extends GeneralViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final TextView details;
        final TextView duration;
        final ProgressBar downloadProgress;

        EntryViewHolder(@NonNull View itemView) {
            super(itemView);
            bottomWrapper1 = itemView.findViewById(R.id.bottom_wrapper_1);
            bottomWrapper2 = itemView.findViewById(R.id.bottom_wrapper_2);
            thumbnail = itemView.findViewById(R.id.entry_thumbnail);
            name = itemView.findViewById(R.id.entry_name);
            details = itemView.findViewById(R.id.entry_details);
            duration = itemView.findViewById(R.id.entry_duration);
            downloadProgress = itemView.findViewById(R.id.entry_download_progress);

            itemView.findViewById(R.id.entry_surface).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A negative value means the row has no current adapter position, so the tap
                    // is ignored.
                    if (getCurrentAdapterPosition() >= 0) {
                        playFrom(getCurrentAdapterPosition());
                    }
                }
            });
            View.OnClickListener optionsClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getCurrentAdapterPosition() >= 0) {
                        openOptions(getCurrentAdapterPosition());
                    }
                }
            };
            // The menu icon and the options button share one listener and act the same.
            itemView.findViewById(R.id.entry_menu).setOnClickListener(optionsClick);
            itemView.findViewById(R.id.entry_options_button).setOnClickListener(optionsClick);
        }

        @Override
        protected int getCurrentAdapterPosition() {
            int position = getAdapterPosition();
            // A negative NO_POSITION passes through unchanged for the callers' check. Otherwise
            // headers are subtracted, so with two headers adapter position 3 is entry 1.
            return position < 0 ? position : position - getHeaderCount();
        }
    }
}
