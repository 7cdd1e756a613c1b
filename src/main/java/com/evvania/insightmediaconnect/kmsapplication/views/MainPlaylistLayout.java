/*
 * Built in one step from an activity and a playlist: it inflates its children, shows the playlist
 * name as the title and gives the pager a MainGalleryImageAdapter over the same activity and
 * playlist. It keeps no state after construction, so showing another playlist means creating a new
 * instance.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.adapters.MainGalleryImageAdapter;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSPlaylist;

/**
 * The large gallery at the top of home: the playlist's entries as swipeable cards.
 */
public class MainPlaylistLayout extends LinearLayout {

    public MainPlaylistLayout(KMSActivity activity, KMSPlaylist playlist) {
        super(activity);
        setOrientation(VERTICAL);
        LayoutInflater.from(activity).inflate(R.layout.main_playlist_layout, this, true);
        ((TextView) findViewById(R.id.main_playlist_title)).setText(playlist.getName());
        ((ViewPager) findViewById(R.id.main_playlist_pager)).setAdapter(new MainGalleryImageAdapter(activity, playlist));
    }
}
