/*
 * Backs a swipe-card stack of inspire-me results, using the caller's list object itself. A null
 * element is drawn as a final card whose text depends on whether items were skipped, and any other
 * element becomes a result card with a thumbnail, metadata and buttons. The text view of the most
 * recently built final card is kept, so that setHasSkippedItems can change its message in place.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.MediaIndicatorView;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class InspireMeResultAdapter extends BaseAdapter {

    private List<KMSEntry> mEntryList;
    private KMSActivity mActivity;
    /**
     * Chooses the final card's message: with skipped items it invites a swipe to see them, without
     * them it says everything has been seen.
     */
    private boolean mHasSkippedItems = false;
    /**
     * Null until the first null entry is drawn; afterwards it holds the view from the latest final
     * card only.
     */
    private TextView mLastCardMessage;

    public InspireMeResultAdapter(List<KMSEntry> entryList, KMSActivity activity) {
        mEntryList = entryList;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mEntryList.size();
    }

    @Override
    public Object getItem(int index) {
        return mEntryList.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is simply the position.
        return index;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row;
        // Null entries always get a freshly inflated last card. convertView is not reused there,
        // because its layout differs from a result card; for the same reason a last card handed
        // back as convertView is not reused for a result card.
        KMSEntry entry = mEntryList.get(position);

        if (entry == null) {
            row = mActivity.getLayoutInflater().inflate(R.layout.inspire_me_last_item, parent, false);
            // Lets the final card run its own drawing, since views with this flag set skip onDraw.
            row.setWillNotDraw(false);
            mLastCardMessage = row.findViewById(R.id.last_card_message);
            if (mHasSkippedItems) {
                mLastCardMessage.setText(row.getContext().getString(R.string.swipe_to_view_your_skipped_media));
            } else {
                mLastCardMessage.setText(row.getContext().getString(R.string.you_are_all_caught_up));
            }
        } else {
            if (convertView == null || convertView.findViewById(R.id.entry_thumbnail) == null) {
                convertView = mActivity.getLayoutInflater().inflate(R.layout.inspire_me_result_item, parent, false);
            }
            ImageView entryImage = convertView.findViewById(R.id.entry_thumbnail);

            // The thumbnail URL is requested at a size of 400 by 224, and Picasso then scales it
            // to fill the image view and crops any overflow.
            String thumbnailUrl = KMS.getThumbnailUrl(entry.getThumbnailUrl(), 400, 224);
            Picasso.with(mActivity).load(thumbnailUrl).fit().centerCrop().into(entryImage);
            TextView entryTitle = convertView.findViewById(R.id.title_text_view);
            TextView entryAuthor = convertView.findViewById(R.id.author_text_view);
            KMSConfig config = KMS.getInstance(mActivity).getConfig();
            // INVISIBLE hides the author but keeps its space, so the layout does not shift. The
            // author is hidden when the config is missing as well as when publisher names are
            // hidden.
            if (config == null || config.isHidePublisherName()) {
                entryAuthor.setVisibility(View.INVISIBLE);
            }
            TextView entryCreatedAt = convertView.findViewById(R.id.created_at_text_view);
            TextView entryViews = convertView.findViewById(R.id.views_text_view);
            View viewsIcon = convertView.findViewById(R.id.views_icon);
            entryTitle.setText(entry.getName());
            entryAuthor.setText(entry.getDisplayName());
            entryCreatedAt.setText(Utils.getFormatterTimePassedFromDate(entry.getCreatedAt(),mActivity));
            // View counts appear only when a config exists and allows them; otherwise the count
            // and its icon are removed from the layout.
            if (config != null && config.showViews()) {
                entryViews.setText(String.format(mActivity.getString(R.string.inspire_me_views), entry.getPlays()));
            } else {
                entryViews.setVisibility(View.GONE);
                viewsIcon.setVisibility(View.GONE);
            }
            TextView duration = convertView.findViewById(R.id.duration);
            duration.setText(Utils.secondsToFormattedTime(entry.getDuration()));
            TextView watchItNowButton = convertView.findViewById(R.id.watch_it_now_button);
            watchItNowButton.setText(convertView.getContext().getString(R.string.watch_it_now));
            watchItNowButton.setTextColor(Utils.getAppColor(mActivity));
            watchItNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mActivity.hasConnection()) {
                        mActivity.showNoConnectionSnackbar();
                        return;
                    }

                    // Playback starts from a one-entry playlist that holds the item at this
                    // position, read again at the time of the click.
                    KMSApplication app = (KMSApplication) mActivity.getApplicationContext();
                    ArrayList<KMSEntry> playlistEntries = new ArrayList<>();
                    playlistEntries.add((KMSEntry) getItem(position));

                    app.setPlaylistData(playlistEntries, null, 0, "", "Inspire me", false);
                    mActivity.playPlaylist();
                }
            });

            View saveForLaterButton = convertView.findViewById(R.id.save_for_later_button);
            saveForLaterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            MediaIndicatorView mediaIndicator = convertView.findViewById(R.id.media_indicator_view);
            mediaIndicator.setEntry(entry);

            TextView skipTextView = convertView.findViewById(R.id.inspire_result_skip);
            TextView dismissTextView = convertView.findViewById(R.id.inspire_me_dismiss);
            skipTextView.setText(convertView.getContext().getString(R.string.skip));
            dismissTextView.setText(convertView.getContext().getString(R.string.dismiss));
            row = convertView;
        }
        // Forces a redraw even when the view has been reused.
        row.invalidate();
        return row;
    }

    /**
     * Appending null adds a final card, as getView draws null entries that way.
     */
    public void add(KMSEntry entry) {
        mEntryList.add(entry);
        this.notifyDataSetChanged();
    }

    public void removeAll() {
        mEntryList.clear();
        this.notifyDataSetChanged();
    }

    public void setHasSkippedItems(boolean hasSkippedItems) {
        // An unchanged value returns early without touching the view.
        if (mHasSkippedItems == hasSkippedItems) {
            return;
        }
        mHasSkippedItems = hasSkippedItems;

        // Only the most recently built final card is updated here; any other final card picks up
        // the new message the next time it is drawn.
        if (mLastCardMessage != null) {
            if (mHasSkippedItems) {
                mLastCardMessage.setText(mActivity.getString(R.string.swipe_to_view_your_skipped_media));
            } else {
                mLastCardMessage.setText(mActivity.getString(R.string.you_are_all_caught_up));
            }
        }
    }
}
