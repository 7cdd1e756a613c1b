/*
 * Provides a RecyclerView adapter base for swipe rows that carry a like button and a watch-later
 * button. The RecyclerView overrides here return null, do nothing and report zero items, so the
 * row logic sits in the protected bind helper and in GeneralViewHolder. Both read their current
 * like and watch-later state from KMSGlobalEntriesList rather than trusting the entry object
 * alone: at each touch, before a watch-later toggle and when a like result comes back. The fields
 * mEntryList, mActivity and mCurrentPosition are shared by the bind helper, the holder's click
 * handlers and onActivityResult, and none of them is assigned in this class.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.utils.SwipeLayout;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGlobalEntriesList;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.evvania.insightmediaconnect.kmssdk.Models.WatchLaterMode;

import java.util.ArrayList;

/**
 * Base adapter whose rows are GeneralViewHolder instances bound through the protected
 * onBindViewHolder(entry, holder).
 */
public class GeneralListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Entries indexed by adapter position; click callbacks and onActivityResult read and write it
     * by index.
     */
    protected ArrayList<KMSEntry> mEntryList;
    /**
     * Activity used for the SDK instance, connectivity checks, snackbars and login.
     */
    protected KMSActivity mActivity;
    /**
     * Index of the entry that onActivityResult updates; no code in this class sets it.
     */
    protected int mCurrentPosition;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void onBindViewHolder(final KMSEntry entry, RecyclerView.ViewHolder holder) {
        final GeneralViewHolder entryViewHolder = (GeneralViewHolder) holder;
        KMSConfig config = KMS.getInstance(mActivity).getConfig();
        // With likes enabled, the weight sum of 2 lets the like and watch-later buttons split the
        // wrapper; otherwise it is 1 and the like button is removed from the layout.
        if (config != null && config.isLikeEnabled()) {
            entryViewHolder.bottomWrapper2.setWeightSum(2);
            entryViewHolder.likeImage.setVisibility(View.VISIBLE);
            entryViewHolder.likeImage.getDrawable().clearColorFilter();
            entryViewHolder.likeImage.setImageResource(entry.isLiked() ? R.drawable.heart_full_icon : R.drawable.heart_hollow_icon);
        } else {
            entryViewHolder.bottomWrapper2.setWeightSum(1);
            entryViewHolder.likeImage.setVisibility(View.GONE);
        }
        // This uses the bound entry's flag, which can be stale; the touch listener below corrects
        // it from the global list.
        entryViewHolder.watchLaterImage.setImageResource(entry.isWatchLater() ? R.drawable.watch_later_active : R.drawable.watch_later_default);
        entryViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        entryViewHolder.swipeLayout.setLeftSwipeEnabled(true);
        // A drag from the right edge reveals bottomWrapper1 and a drag from the left edge reveals
        // bottomWrapper2.
        entryViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, entryViewHolder.bottomWrapper1);
        entryViewHolder.swipeLayout.setRightSwipeEnabled(true);
        entryViewHolder.swipeLayout.addDrag(SwipeLayout.DragEdge.Left, entryViewHolder.bottomWrapper2);

        // At each touch the icons are redrawn from the global entry list, so a like or watch-later
        // change made on another screen shows before the row opens.
        entryViewHolder.swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KMSEntry updatedEntry = KMSGlobalEntriesList.getInstance().getUpdatedEntry(entry);
                entryViewHolder.watchLaterImage.setImageResource(updatedEntry.isWatchLater() ? R.drawable.watch_later_active : R.drawable.watch_later_default);
                entryViewHolder.likeImage.setImageResource(updatedEntry.isLiked() ? R.drawable.heart_full_icon : R.drawable.heart_hollow_icon);
                // Returning false leaves the event unconsumed, so SwipeLayout still runs its own
                // touch handling and the swipe works.
                return false;
            }
        });
    }

    /**
     * Holder for a swipe row. It reads config and user access once, at creation, for the
     * watch-later button, so a later login does not show that button until the holder is created
     * again.
     */
    public class GeneralViewHolder extends RecyclerView.ViewHolder {

        SwipeLayout swipeLayout;
        LinearLayout bottomWrapper2;

        ImageView watchLaterImage;
        ImageView likeImage;

        View bottomWrapper1;


        public GeneralViewHolder(@NonNull View itemView) {
            super(itemView);
            final KMSConfig config = KMS.getInstance(mActivity).getConfig();
            final KMSUserAccess userAccess = KMS.getInstance(mActivity).getUserAccess();

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            likeImage = itemView.findViewById(R.id.like_image);
            likeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The connectivity check comes first, so offline taps show a snackbar and
                    // neither log in nor like.
                    if (!mActivity.hasConnection()) {
                        mActivity.showNoConnectionSnackbar();
                        return;
                    }
                    // User access is read at the tap, as a login from an earlier tap replaces it.
                    // When it is null, this branch is skipped and the like goes ahead directly.
                    KMSUserAccess currentAccess = KMS.getInstance(mActivity).getUserAccess();
                    if (currentAccess != null && !currentAccess.isUserLoggedIn()) {
                        // Once login succeeds, the new access is stored, cached data is cleared
                        // and refetched, and the last user id is recorded before the like is sent.
                        // A login that is canceled or fails drops the like without any message.
                        KMS.getInstance(mActivity).getUserAccessController().login(mActivity, new KMSUserAccessController.OnUserLoginListener() {
                            @Override
                            public void onUserLoginCompleted(KMSUserAccess access) {
                                KMS.getInstance(mActivity).setUserAccess(access);
                                Utils.clearCachedDataAndFetch();
                                Utils.setLastUserId(mActivity, access);
                                // The position is read when login completes, not at the tap, so
                                // the like goes to whatever row this holder is bound to by then.
                                Utils.likeImage(likeImage, getCurrentAdapterPosition(), mEntryList, mActivity);
                            }

                            @Override
                            public void onUserLoginCanceled() {
                            }

                            @Override
                            public void onUserLoginFailed() {
                            }
                        });
                    } else {
                        Utils.likeImage(likeImage, getCurrentAdapterPosition(), mEntryList, mActivity);
                    }
                }
            });
            watchLaterImage = itemView.findViewById(R.id.watch_later_image);
            watchLaterImage.setVisibility((config != null && config.isWatchLaterEnabled() && userAccess != null && userAccess.isUserLoggedIn() ? View.VISIBLE : View.GONE));
            watchLaterImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeneralViewHolder.this.onWatchLaterClick();
                }
            });
        }

        /**
         * Adds the entry to watch later or removes it, depending on its current state in the
         * global list, and keeps the button disabled until the request reports back.
         */
        void onWatchLaterClick() {
            final int position = getCurrentAdapterPosition();
            // getAdapterPosition returns -1 when the holder has no position, and a disabled button
            // means a request is still pending; either case ignores the tap.
            if (position >= 0 & watchLaterImage.isEnabled()) {
                // Re-enabled in every success and failure callback below, so a second tap cannot
                // send a duplicate request.
                watchLaterImage.setEnabled(false);
                // The state comes from the global entry list, as the icon shown at the touch does.
                KMSEntry updatedEntry = KMSGlobalEntriesList.getInstance().getUpdatedEntry(mEntryList.get(position));
                WatchLaterMode watchLaterMode = updatedEntry.isWatchLater() ? WatchLaterMode.WATCH_LATER_ACTIVE : WatchLaterMode.WATCH_LATER_DEFAULT;
                if (watchLaterMode == WatchLaterMode.WATCH_LATER_DEFAULT) {
                    Utils.onAddToWatchLaterClick(mActivity, mEntryList.get(position), watchLaterImage, null, new KMSEntriesController.OnAddToWatchLaterListener() {
                        @Override
                        public void onAddToWatchLaterCompleted(int userEntryId) {
                            // These writes use the position captured at the tap and change the
                            // entry in mEntryList, not the global copy.
                            mEntryList.get(position).setIsWatchLater(true);
                            mEntryList.get(position).setUserEntryId(userEntryId);
                            watchLaterImage.setEnabled(true);
                        }

                        @Override
                        public void onAddToWatchLaterFailed() {
                            watchLaterImage.setEnabled(true);
                        }
                    });
                } else if (watchLaterMode == WatchLaterMode.WATCH_LATER_ACTIVE) {
                    // The remove request needs the user entry id, taken from the global copy; that
                    // id is the one an earlier add saved through setUserEntryId.
                    Utils.onRemoveFromWatchLaterClick(mActivity, updatedEntry.getUserEntryId(), mEntryList.get(position), watchLaterImage, null, new KMSEntriesController.OnRemoveFromWatchLaterListener() {
                        @Override
                        public void onRemoveFromWatchLaterCompleted() {
                            mEntryList.get(position).setIsWatchLater(false);
                            watchLaterImage.setEnabled(true);
                            // Unlike the writes above, this position is read again after the
                            // request, at the point the row is removed.
                            removeEntryFromList(getCurrentAdapterPosition());
                        }

                        @Override
                        public void onRemoveFromWatchLaterFailed() {
                            watchLaterImage.setEnabled(true);
                        }
                    });
                }
            }
        }

        /**
         * Hook that runs only after a successful watch-later removal; here it does nothing.
         */
        protected void removeEntryFromList(int position) {

        }

        /**
         * Returns -1 while the holder is not bound to an adapter position; it is protected so that
         * it can be overridden.
         */
        protected int getCurrentAdapterPosition() {
            return getAdapterPosition();
        }
    }

    //updates the liked state and like count of the current entry
    public void onActivityResult(boolean isLiked) {
        // mCurrentPosition must be a valid index into mEntryList, otherwise get throws.
        KMSEntry entry = KMSGlobalEntriesList.getInstance().getUpdatedEntry(mEntryList.get(mCurrentPosition));
        // The count changes only when the state really flips, so repeating a result never counts
        // twice. For example, liked false with 5 likes and isLiked true becomes liked true with 6
        // likes.
        if (isLiked != entry.isLiked()) {
            entry.setLiked(isLiked);
            if (isLiked) {
                entry.setLikes(entry.getLikes() + 1);
            } else {
                entry.setLikes(entry.getLikes() - 1);
            }
            // The updated entry replaces the list element, and the whole list is redrawn because
            // no single-item notify is made.
            mEntryList.set(mCurrentPosition, entry);
            notifyDataSetChanged();
        }

    }
}
