/*
 * A horizontal RecyclerView row whose adapter reads the shared mEntries list. initView resets all
 * state and loads the first page for a new playlist or channel. The scroll listener calls
 * OnLoadMore when within three items of the end, as long as no request is pending and fewer
 * entries are held than the total. The caller answers by calling addEntries on the row it was
 * given, which clears the pending flag. A tap copies every loaded entry into the application's
 * playlist data at the tapped position and starts playback through the activity.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * A home row: the playlist (view type 1) or channel (5) name over a horizontal list of its
 * entries, which asks for the next page near its end while the server has more. View type 6 is a
 * loading placeholder. A tap plays the row from that entry.
 */
public class SinglePlaylistLayout extends LinearLayout {

    private KMSActivity mActivity;
    /**
     * One list that grows page by page. The adapter's item count is its size, and
     * notifyDataSetChanged follows every change.
     */
    private final ArrayList<KMSEntry> mEntries = new ArrayList<>();
    private final RecyclerView mRecyclerView;
    /**
     * The total reported with the first page. addEntries lowers it to the loaded count when an
     * empty page arrives, which stops further requests.
     */
    private int mTotalCount;
    /**
     * The last page asked for. It is reset to 1 by initView and incremented before each request,
     * so the first load-more asks for page 2.
     */
    private int mPage = 1;
    /**
     * Blocks a second request while one is pending. Only addEntries and initView clear it, so if
     * the caller never answers, no more pages are requested.
     */
    private boolean mLoading;
    private int mViewType;
    private boolean mIsDetailsView;
    private String mName;
    private String mPlaylistId;
    private String mCategoryId;
    private OnLoadMore mListener;

    public SinglePlaylistLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.single_playlist_layout, this, true);
        mRecyclerView = findViewById(R.id.single_playlist_recycler);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(new EntriesAdapter());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // This runs on every scroll event. For example, with 20 of 45 entries loaded, it
                // fires once the last visible position reaches 17 (20 - 3) and not at 16.
                if (!mLoading && mListener != null && mEntries.size() < mTotalCount
                        && layoutManager.findLastVisibleItemPosition() >= mEntries.size() - 3) {
                    mLoading = true;
                    // Passes the playlist id, the page just incremented, the view type and this
                    // row, so the caller knows which row to feed.
                    mListener.onLoadMore(mPlaylistId, ++mPage, mViewType, SinglePlaylistLayout.this);
                }
            }
        });
    }

    public void initView(KMSActivity activity, KMSEntriesList entries, String fromChannel, int viewType, boolean isDetailsView,
                         String name, String playlistId, String categoryId, String unused1, String unused2, String unused3,
                         String url, OnLoadMore listener) {
        mActivity = activity;
        mViewType = viewType;
        mIsDetailsView = isDetailsView;
        mName = name;
        mPlaylistId = playlistId;
        mCategoryId = categoryId;
        mListener = listener;
        // Resets paging before loading, so a reused row starts again at page 1 with no pending
        // flag left over.
        mPage = 1;
        mLoading = false;
        mEntries.clear();
        // Null entries leave the list empty.
        if (entries != null) {
            mEntries.addAll((ArrayList) entries.getObjects());
            mTotalCount = entries.getTotalCount();
        }
        ((TextView) findViewById(R.id.single_playlist_title)).setText(name);
        // View type 6 shows the loading placeholder in place of the list.
        findViewById(R.id.single_playlist_loading).setVisibility(viewType == 6 ? VISIBLE : GONE);
        mRecyclerView.setVisibility(viewType == 6 ? GONE : VISIBLE);
        // A full refresh is needed because the list was both cleared and refilled.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public void addEntries(ArrayList<KMSEntry> entries) {
        mLoading = false;
        // An empty page means the server has nothing more. For example, with 40 loaded and a total
        // of 45, the total becomes 40, so the scroll check fails from then on.
        if (entries.isEmpty()) {
            mTotalCount = mEntries.size();
        }
        mEntries.addAll(entries);
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void play(int position) {
        if (!mActivity.hasConnection()) {
            mActivity.showNoConnectionSnackbar();
            return;
        }
        KMSApplication app = (KMSApplication) mActivity.getApplicationContext();
        // A copy is handed over, so later pages added to this row do not change the playlist that
        // has already started. The position indexes into that same order.
        app.setPlaylistData(new ArrayList<>(mEntries), null, position, mCategoryId, mName, false);
        mActivity.playPlaylist();
    }

    /** Binds a playlist_entry_item view; also used for the subscriptions row. */
    static void bindItem(Context context, View item, String name, String thumbnailUrl, String details) {
        ((TextView) item.findViewById(R.id.playlist_entry_name)).setText(name);
        TextView detailsView = item.findViewById(R.id.playlist_entry_details);
        // The text is set even when the view is hidden.
        detailsView.setVisibility(details == null ? GONE : VISIBLE);
        detailsView.setText(details);
        // Picasso loads the thumbnail into the item's image view in the background, from the
        // address KMS.getThumbnailUrl builds for the size 228 by 128.
        Picasso.with(context).load(KMS.getThumbnailUrl(thumbnailUrl, 228, 128)).into((ImageView) item.findViewById(R.id.playlist_entry_thumbnail));
    }

    private class EntriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_entry_item, parent, false);
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(item) {
            };
            // The click listener is attached once per holder. The position is read at tap time, so
            // it stays correct after the holder is rebound to another entry.
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns -1 (NO_POSITION) while the item's position is not
                    // known, for example during a pending data change. Such taps are ignored.
                    if (holder.getAdapterPosition() >= 0) {
                        play(holder.getAdapterPosition());
                    }
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            KMSEntry entry = mEntries.get(position);
            bindItem(getContext(), holder.itemView, entry.getName(), entry.getThumbnailUrl(),
                    mIsDetailsView ? Utils.getFormatterTimePassedFromDate(entry.getCreatedAt(), getContext()) : null);
            TextView duration = holder.itemView.findViewById(R.id.playlist_entry_duration);
            // A duration of 0 or less hides the label, though its text is still set.
            duration.setVisibility(entry.getDuration() > 0 ? VISIBLE : GONE);
            duration.setText(Utils.secondsToFormattedTime(entry.getDuration()));
            ((MediaIndicatorView) holder.itemView.findViewById(R.id.playlist_entry_indicator)).setEntry(entry);
        }

        @Override
        public int getItemCount() {
            return mEntries.size();
        }
    }

    /**
     * Implementations should call addEntries on the given row even with an empty list. Until they
     * do, the row asks for no more pages.
     */
    public interface OnLoadMore {
        void onLoadMore(String playlistName, int page, int viewType, SinglePlaylistLayout view);
    }
}
