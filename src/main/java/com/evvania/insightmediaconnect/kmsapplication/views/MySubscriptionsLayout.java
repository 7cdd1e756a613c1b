/*
 * Fills a row with the user's channels in two steps. The constructor inflates the section, and
 * initView stores the activity and asks ChannelsDataFetcher for the channel list, rebuilding the
 * row when the list arrives. Each item is bound with the helper the playlist rows use. A tap
 * requests that channel with a new KMSFilter, and if the returned entry page is not empty it
 * becomes the application's playlist and the activity starts playback. Failures while loading or
 * fetching leave the view as it is. initView must run before any tap, since playChannel uses the
 * stored activity.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.services.ChannelsDataFetcher;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSChannelsController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSChannel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSChannelsList;

import java.util.ArrayList;

/**
 * The "My subscriptions" home section: a row of the user's channels. A tap plays the channel's
 * first page of entries.
 */
public class MySubscriptionsLayout extends LinearLayout {

    /**
     * Set by initView; it is null until then, and playChannel needs it.
     */
    private KMSActivity mActivity;

    public MySubscriptionsLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.my_subscriptions_layout, this, true);
    }

    public void initView(KMSActivity activity) {
        mActivity = activity;
        ChannelsDataFetcher.getInstance().fetchData(activity, new ChannelsDataFetcher.ChannelsNotifyDataInterface() {
            @Override
            public void DataLoadCompleted(KMSChannelsList data) {
                showChannels(data);
            }

            @Override
            public void DataLoadFailed() {
            }
        });
    }

    private void showChannels(KMSChannelsList channels) {
        ViewGroup row = findViewById(R.id.my_subscriptions_row);
        // The row is cleared first, so a second load replaces the items instead of adding to them.
        row.removeAllViews();
        // A null list leaves the row empty. The loop condition checks for null before reading the
        // size.
        for (int i = 0; channels != null && i < channels.size(); i++) {
            // getObjects hands back untyped items, so each one is cast to KMSChannel.
            final KMSChannel channel = (KMSChannel) channels.getObjects().get(i);
            View item = LayoutInflater.from(getContext()).inflate(R.layout.playlist_entry_item, row, false);
            // A null details string makes bindItem hide the details line, so channel items show
            // only a name and a thumbnail.
            SinglePlaylistLayout.bindItem(getContext(), item, channel.getName(), channel.getThumbnailUrl(), null);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playChannel(channel);
                }
            });
            row.addView(item);
        }
    }

    private void playChannel(final KMSChannel channel) {
        // When offline, the snackbar is shown and no request is sent.
        if (!mActivity.hasConnection()) {
            mActivity.showNoConnectionSnackbar();
            return;
        }
        KMS.getInstance(mActivity).getChannelsController().getChannel(channel.getId(), new KMSFilter(), new KMSChannelsController.OnGetChannelsListener() {
            @Override
            public void onGetChannelCompleted(KMSChannel result) {
                // A missing or empty page of entries ends quietly without playing anything.
                // Otherwise the entries are copied into a new list that is handed to the
                // application.
                if (result != null && result.getEntries() != null && result.getEntries().size() > 0) {
                    ArrayList<KMSEntry> entries = new ArrayList<>((ArrayList) result.getEntries().getObjects());
                    KMSApplication app = (KMSApplication) mActivity.getApplicationContext();
                    // Same call shape as SinglePlaylistLayout.play, but it starts at position 0,
                    // passes an empty category id and uses the channel name as the title.
                    app.setPlaylistData(entries, null, 0, "", channel.getName(), false);
                    mActivity.playPlaylist();
                }
            }

            @Override
            public void onGetChannelFailed() {
            }
        });
    }
}
