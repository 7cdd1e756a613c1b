/*
 * Extends EntryListAdapter so that positions below getHeaderCount show uploads and every other
 * position is handed to the base adapter. getItemViewType, onCreateViewHolder and onBindViewHolder
 * all route on that split. The upload rows come from a copy of UploadMediaService.getUploadList.
 * The copy is taken at construction and taken again on each upload-started or upload-finished
 * broadcast. registerUploadReceiver and unregisterUploadReceiver have to be called in pairs on the
 * same activity.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.UploadMediaData;
import com.evvania.insightmediaconnect.kmsapplication.services.UploadMediaService;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own entries, with a row per pending upload above them. The upload rows follow the
 * upload broadcasts while the upload receiver is registered.
 */
public class MyMediaEntryListAdapter extends EntryListAdapter {

    /**
     * Returned for upload positions; it has to differ from every view type the base adapter
     * returns, or upload and entry rows would share holders.
     */
    private static final int TYPE_UPLOAD = 2;

    /**
     * A copy, so the rows change only when this field is reassigned and notifyDataSetChanged
     * follows, not when the service's own list changes.
     */
    private List<UploadMediaData> mUploads = new ArrayList<>(UploadMediaService.getUploadList());
    private BroadcastReceiver mUploadReceiver;

    public MyMediaEntryListAdapter(KMSActivity activity, ArrayList<KMSEntry> entries, boolean showLoadMore) {
        super(activity, entries, null, showLoadMore, "", "My media");
    }

    @Override
    protected int getHeaderCount() {
        return mUploads.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 2 uploads, positions 0 and 1 are TYPE_UPLOAD and position 2 goes to the base
        // adapter.
        return position < getHeaderCount() ? TYPE_UPLOAD : super.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_UPLOAD) {
            // The upload row keeps no fields of its own, so an anonymous holder wraps the layout
            // and its views are looked up at bind time.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_list_item, parent, false)) {
            };
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_UPLOAD) {
            // position indexes mUploads directly, which holds because getItemViewType has just
            // shown it is below mUploads.size().
            UploadMediaData upload = mUploads.get(position);
            ((TextView) holder.itemView.findViewById(R.id.upload_name)).setText(upload.getName());
            ((TextView) holder.itemView.findViewById(R.id.upload_status)).setText(
                    upload.isUploading() ? R.string.upload_uploading : R.string.upload_waiting);
            return;
        }
        super.onBindViewHolder(holder, position);
    }

    /**
     * Removes the first entry with a matching id and redraws; an unknown id changes nothing, and
     * each entry's getId() must be non-null since equals is called on it.
     */
    public void removeItem(String entryId) {
        for (int i = 0; i < mEntryList.size(); i++) {
            if (mEntryList.get(i).getId().equals(entryId)) {
                mEntryList.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void registerUploadReceiver() {
        // A second registration would leave the first receiver registered with no reference left
        // to unregister it, so repeat calls are ignored.
        if (mUploadReceiver != null) {
            return;
        }
        mUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mUploads = new ArrayList<>(UploadMediaService.getUploadList());
                notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter(UploadMediaService.UPLOAD_STARTED_ACTION);
        filter.addAction(UploadMediaService.UPLOAD_FINISHED_ACTION);
        mActivity.registerReceiver(mUploadReceiver, filter);
        // Refreshed after registering because broadcasts sent while no receiver was registered
        // were missed, so the earlier copy may be stale.
        mUploads = new ArrayList<>(UploadMediaService.getUploadList());
        notifyDataSetChanged();
    }

    public void unregisterUploadReceiver() {
        if (mUploadReceiver != null) {
            // Nulled so a later registerUploadReceiver registers a new receiver, and a repeat
            // unregister does nothing instead of unregistering a receiver that is no longer
            // registered.
            mActivity.unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;
        }
    }
}
