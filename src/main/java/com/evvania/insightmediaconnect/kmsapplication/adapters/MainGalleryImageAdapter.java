/*
 * Pages through a playlist's entries as a gallery, with one freshly inflated view per page. Each
 * page shows the thumbnail, title, an author name that can be hidden, and a duration if there is
 * one. Tapping the image loads the whole playlist into the application at that page's position and
 * starts playback. Each page's key object is the view itself, which is why isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSPlaylist;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MainGalleryImageAdapter extends PagerAdapter {

    private final KMSPlaylist mPlaylist;
    private KMSActivity mActivity;

    public MainGalleryImageAdapter(KMSActivity activity, KMSPlaylist playlist) {
        mActivity=activity;
        mPlaylist=playlist;
    }

    @Override
    public int getCount() {
        // The count is read from the playlist each time, so it follows any change to the
        // playlist's entries.
        return mPlaylist.getEntries().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
          // instantiateItem returns the page view itself as the key, so an identity check is
          // enough.
          return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        LayoutInflater inflater=(LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with no parent means layout parameters from the XML root are not applied until
        // the view is added to the container.
        View view=inflater.inflate(R.layout.main_playlist_entry_layout,null);
        ImageView entryImageView= view.findViewById(R.id.entry_image);
        TextView entryAuthor= view.findViewById(R.id.entry_author);
        KMSConfig config = KMS.getInstance(mActivity).getConfig();
        // As in the other lists, a missing config also hides the author, and INVISIBLE keeps the
        // space it takes.
        if (config == null || config.isHidePublisherName()) {
           entryAuthor.setVisibility(View.INVISIBLE);
        }
        TextView entryTitle= view.findViewById(R.id.entry_title);
        TextView entryDuration=view.findViewById(R.id.entry_duration);
        KMSEntry entry=mPlaylist.getEntries().getObjects().get(position);
        String fitHeightThumbnailUrl=KMS.thumbnailUrl(entry.getThumbnailUrl(),400,224);
        Picasso.with(mActivity).load(fitHeightThumbnailUrl).into(entryImageView);
        entryAuthor.setText(entry.getDisplayName());
        entryTitle.setText(entry.getName());
        // A duration of zero or less leaves the label invisible but still holding its space.
        if (entry.getDuration() > 0) {
            entryDuration.setVisibility(View.VISIBLE);
            entryDuration.setText(Utils.secondsToFormattedTime(entry.getDuration()));
            Utils.set360Icon(mActivity, entry, entryDuration);
        } else {
            entryDuration.setVisibility(View.INVISIBLE);
        }
        container.addView(view,0);
        entryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mActivity.hasConnection()) {
                    mActivity.showNoConnectionSnackbar();
                    return;
                }

                KMSApplication app = (KMSApplication) mActivity.getApplicationContext();
                // The cast throws ClassCastException if the playlist's entries are not backed by
                // an ArrayList.
                ArrayList<KMSEntry> playlistEntries = (ArrayList<KMSEntry>) mPlaylist.getEntries().getObjects();

                // The full playlist is passed along with this page's position, so playback can
                // begin at the tapped entry.
                app.setPlaylistData(playlistEntries, null, position, "", "Gallery", false);
                mActivity.playPlaylist();
            }
        });
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the inflated root view, and the cast needs that root to be a ViewGroup.
        container.removeView((ViewGroup)object);
    }
}
