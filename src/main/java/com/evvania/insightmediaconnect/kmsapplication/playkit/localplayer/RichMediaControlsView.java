/*
 * Overlay that offers switching between the entry's streams and toggling a picture-in-picture
 * slide image. The menu is rebuilt on every opening from the current sources and slide state. It
 * lists one item per source when there are at least two, plus a show/hide slides item once a slide
 * URL is known and slide switching is allowed. After each state change, refreshSwitchIcon
 * recomputes whether the switch icon shows. The icon needs a request from showSwitchSourceIcon, no
 * cue point sheet over the player, and something to switch. Menu opening, closing and source picks
 * go out through the listener.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaltura.client.enums.ThumbCuePointSubType;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaSourceData;
import com.evvania.insightmediaconnect.kmsapplication.data.ThumbExpandedCuePointData;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Rich media overlay on the player: a switch icon opening a menu of the entry's streams (and the
 * slides), and the current slide shown picture-in-picture.
 */
public class RichMediaControlsView extends FrameLayout {

    /**
     * The controls view and the cue point sheet report through this.
     */
    public interface RichMediaControlsViewListener {
        /**
         * Called with true when the menu opens and with false each time a visible menu closes.
         */
        void onMultiSourceSwitchClick(boolean isOpened);

        /**
         * Receives the source behind the tapped menu item, after the menu has closed.
         */
        void switchToSource(RichMediaSourceData clickedSource);

        boolean showSwitchSourceIcon(boolean show);

        void updateSlideImage(String url);

        void switchToMode(ThumbExpandedCuePointData thumbExpandedCuePointData);
    }

    /**
     * Gets the menu open/close reports and the chosen source.
     */
    private final RichMediaControlsViewListener mListener;
    private final ImageView mSlideImage;
    private final View mSwitchIcon;
    private final LinearLayout mSourceMenu;
    /**
     * Its source count decides both whether the icon can show and whether source items are listed.
     */
    private RichMediaContentData mRichMediaContentData;
    /**
     * False until showSwitchSourceIcon(true), so the icon starts hidden.
     */
    private boolean mIsIconRequested;
    private boolean mIsSheetShown;
    private boolean mIsSlideSwitchAvailable = true;
    private boolean mIsSlideShown;
    /**
     * Null until a slide cue point or updateSlideImage supplies a URL; while null, slides can't be
     * shown or offered.
     */
    private String mSlideUrl;

    public RichMediaControlsView(Context context, AttributeSet attrs, int defStyleAttr, KMSEntry entry,
                                 RichMediaContentData richMediaContentData, RichMediaControlsViewListener listener) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.rich_media_controls_layout, this);
        mRichMediaContentData = richMediaContentData;
        mListener = listener;
        mSlideImage = findViewById(R.id.rich_media_slide_image);
        mSwitchIcon = findViewById(R.id.rich_media_switch_source);
        mSourceMenu = findViewById(R.id.rich_media_source_menu);
        // The icon toggles the menu; a second tap closes it through hideMultiSourceView, so the
        // listener hears the close.
        mSwitchIcon.setOnClickListener(v -> {
            if (mSourceMenu.getVisibility() == VISIBLE) {
                hideMultiSourceView();
            } else {
                openMultiSourceView();
            }
        });
    }

    public void setRichMediaContentData(RichMediaContentData richMediaContentData) {
        mRichMediaContentData = richMediaContentData;
        // A new source count may show or hide the icon.
        refreshSwitchIcon();
    }

    /**
     * Slides can be switched to only once a slide has started.
     */
    public void updateSwitchSourceAvailability(boolean isAvailable) {
        mIsSlideSwitchAvailable = isAvailable;
        refreshSwitchIcon();
    }

    /**
     * isSheetShown: the cue point sheet covers the player, so the menu and icon step aside.
     */
    public void show(boolean isSheetShown) {
        mIsSheetShown = isSheetShown;
        // Hiding the menu here also reports the close to the listener.
        if (isSheetShown) {
            hideMultiSourceView();
        }
        refreshSwitchIcon();
    }

    public void showSwitchSourceIcon(boolean show) {
        mIsIconRequested = show;
        if (!show) {
            hideMultiSourceView();
        }
        refreshSwitchIcon();
    }

    public void updateSlideImage(String url) {
        // The URL is kept even while the slide is hidden, so a later showSlide(true) loads the
        // newest image.
        mSlideUrl = url;
        if (mIsSlideShown) {
            Picasso.with(getContext()).load(url).into(mSlideImage);
        }
        // A newly known URL can make slides switchable and so bring up the icon.
        refreshSwitchIcon();
    }

    /**
     * A slide shows its image picture-in-picture; a chapter or nothing goes back to the video alone.
     */
    public void switchToModeForCuePoint(ThumbExpandedCuePointData cuePointData) {
        // Only the SLIDE subtype of a non-null cue point turns on the picture; a chapter or null
        // hides it.
        if (cuePointData != null && cuePointData.getThumbCuePoint().getSubType() == ThumbCuePointSubType.SLIDE) {
            mSlideUrl = cuePointData.getImageUrl();
            showSlide(true);
        } else {
            showSlide(false);
        }
        refreshSwitchIcon();
    }

    public void hideMultiSourceView() {
        // The visibility check makes repeated hides report false only once per closing.
        if (mSourceMenu.getVisibility() == VISIBLE) {
            mSourceMenu.setVisibility(GONE);
            mListener.onMultiSourceSwitchClick(false);
        }
    }

    private void openMultiSourceView() {
        // Cleared first, because items are appended on every opening.
        mSourceMenu.removeAllViews();
        List<RichMediaSourceData> sources = mRichMediaContentData.getSources();
        if (sources.size() >= 2) {
            for (int i = 0; i < sources.size(); i++) {
                RichMediaSourceData source = sources.get(i);
                // Items are numbered from 1, so the source at index 0 becomes item 1.
                addMenuItem(getContext().getString(R.string.rich_media_source_name, i + 1), v -> {
                    hideMultiSourceView();
                    mListener.switchToSource(source);
                });
            }
        }
        if (canShowSlides()) {
            // The label is fixed when the menu opens, from whether the slide is shown at that
            // moment.
            addMenuItem(getContext().getString(mIsSlideShown ? R.string.rich_media_hide_slides : R.string.rich_media_show_slides), v -> {
                hideMultiSourceView();
                showSlide(!mIsSlideShown);
            });
        }
        mSourceMenu.setVisibility(VISIBLE);
        mListener.onMultiSourceSwitchClick(true);
    }

    private void addMenuItem(String text, OnClickListener listener) {
        TextView item = new TextView(getContext());
        // 12dp converted to pixels, e.g. 24px at density 2.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        item.setPadding(padding, padding, padding, padding);
        item.setTextColor(0xFFFFFFFF);
        item.setText(text);
        item.setOnClickListener(listener);
        mSourceMenu.addView(item);
    }

    private void showSlide(boolean show) {
        // Showing is refused while no URL is known, so the image view never shows empty.
        mIsSlideShown = show && mSlideUrl != null;
        mSlideImage.setVisibility(mIsSlideShown ? VISIBLE : GONE);
        if (mIsSlideShown) {
            Picasso.with(getContext()).load(mSlideUrl).into(mSlideImage);
        }
    }

    /**
     * The slide picture can be toggled once a slide has been reached.
     */
    private boolean canShowSlides() {
        return mSlideUrl != null && mIsSlideSwitchAvailable;
    }

    private void refreshSwitchIcon() {
        // Example: one source, a known slide URL and availability true give canSwitch true; with
        // the URL still null it is false and the icon stays gone.
        boolean canSwitch = mRichMediaContentData.getSources().size() >= 2 || canShowSlides();
        mSwitchIcon.setVisibility(mIsIconRequested && !mIsSheetShown && canSwitch ? VISIBLE : GONE);
    }
}
