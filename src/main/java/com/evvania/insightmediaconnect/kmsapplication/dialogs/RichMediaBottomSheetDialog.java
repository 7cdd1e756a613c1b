/*
 * Builds a bottom sheet with one text row per cue point, in getCuePoints order, so a list position
 * is also an index into that list. A tap reports the position, switches the controls to that cue
 * point and asks the host to close the sheet. Playback progress arrives through
 * updateCurrentCuePoint, which checks the row and pushes slide images to the controls listener.
 * updateCuePointsAndRefresh rebuilds the rows and keeps the checked row when its index is still in
 * range.
 */
package com.evvania.insightmediaconnect.kmsapplication.dialogs;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kaltura.client.enums.ThumbCuePointSubType;
import com.kaltura.client.types.ThumbCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.data.RichMediaContentData;
import com.evvania.insightmediaconnect.kmsapplication.data.ThumbExpandedCuePointData;
import com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer.RichMediaControlsView;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import java.util.Locale;

/**
 * Bottom sheet listing the entry's slides and chapters with the current one marked; picking one
 * jumps there.
 */
public class RichMediaBottomSheetDialog extends BottomSheetDialog {

    public interface RichMediaBottomSheetListener {
        void onItemSelected(int position);

        void showRichMediaBottomSheet(boolean show);
    }

    private final RichMediaBottomSheetListener mSheetListener;
    private final RichMediaControlsView.RichMediaControlsViewListener mControlsListener;
    private final ListView mListView;
    private final ArrayAdapter<String> mAdapter;
    private RichMediaContentData mRichMediaContentData;
    /**
     * -1 means no cue point reached yet; it survives updateCuePointsAndRefresh, so the mark is
     * kept across a reload.
     */
    private int mCurrentIndex = -1;

    public RichMediaBottomSheetDialog(Context context, KMSEntry entry, int theme, RichMediaContentData richMediaContentData,
                                      RichMediaBottomSheetListener sheetListener,
                                      RichMediaControlsView.RichMediaControlsViewListener controlsListener) {
        super(context, theme);
        mSheetListener = sheetListener;
        mControlsListener = controlsListener;
        // Inflated with no parent because setContentView attaches it to the dialog afterwards.
        View view = LayoutInflater.from(context).inflate(R.layout.rich_media_bottom_sheet_layout, null);
        ((TextView) view.findViewById(R.id.rich_media_sheet_title)).setText(entry.getName());
        mListView = view.findViewById(R.id.rich_media_sheet_list);
        // The activated layout highlights the checked row, which is how the current cue point is
        // marked under CHOICE_MODE_SINGLE.
        mAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_activated_1);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // The position indexes getCuePoints directly, which holds because rows are added in that
        // list's order.
        mListView.setOnItemClickListener((parent, itemView, position, id) -> {
            mSheetListener.onItemSelected(position);
            mControlsListener.switchToMode(mRichMediaContentData.getCuePoints().get(position));
            mSheetListener.showRichMediaBottomSheet(false);
        });
        setContentView(view);
        // Swiped away or closed with back.
        setOnDismissListener(dialog -> mSheetListener.showRichMediaBottomSheet(false));
        // Called last because it fills mAdapter and may check a row in mListView, so both must
        // already exist.
        updateCuePointsAndRefresh(richMediaContentData);
    }

    /**
     * index is the cue point playback has reached; a slide also becomes the picture-in-picture image.
     */
    public void updateCurrentCuePoint(int index) {
        // A repeat of the current index and any index outside the rows are ignored: with 4 rows, 4
        // or -1 does nothing, so the slide image is pushed only on a change.
        if (index == mCurrentIndex || index < 0 || index >= mAdapter.getCount()) {
            return;
        }
        mCurrentIndex = index;
        mListView.setItemChecked(index, true);
        ThumbExpandedCuePointData cuePoint = mRichMediaContentData.getCuePoints().get(index);
        // Chapters, and slides without an image URL, move the mark but leave the picture
        // unchanged.
        if (cuePoint.getThumbCuePoint().getSubType() == ThumbCuePointSubType.SLIDE && cuePoint.getImageUrl() != null) {
            mControlsListener.updateSlideImage(cuePoint.getImageUrl());
        }
    }

    public void updateCuePointsAndRefresh(RichMediaContentData richMediaContentData) {
        mRichMediaContentData = richMediaContentData;
        mAdapter.clear();
        // Untitled slides and chapters are numbered separately, and a titled cue point doesn't
        // advance either counter: untitled slide, chapter, slide get 1, 1 and 2.
        int slide = 0;
        int chapter = 0;
        for (ThumbExpandedCuePointData cuePointData : richMediaContentData.getCuePoints()) {
            ThumbCuePoint cuePoint = cuePointData.getThumbCuePoint();
            boolean isSlide = cuePoint.getSubType() == ThumbCuePointSubType.SLIDE;
            String title = cuePoint.getTitle() != null ? cuePoint.getTitle()
                    : getContext().getString(isSlide ? R.string.rich_media_slide_number : R.string.rich_media_chapter_number, isSlide ? ++slide : ++chapter);
            // A start of 125,000 ms shows 02:05 followed by two spaces and the title; a missing
            // start shows 00:00.
            mAdapter.add(formatTime(cuePoint.getStartTime() == null ? 0 : cuePoint.getStartTime()) + "  " + title);
        }
        // The check is restored only when the old index still fits the new rows; mCurrentIndex
        // itself is left unchanged either way.
        if (mCurrentIndex >= 0 && mCurrentIndex < mAdapter.getCount()) {
            mListView.setItemChecked(mCurrentIndex, true);
        }
    }

    /**
     * The sheet belongs to full screen viewing, so leaving it closes the sheet.
     */
    public void handlePortraitEntryFullScreen(Boolean isFullScreen) {
        // Entering full screen, or leaving it while the sheet is hidden, does nothing.
        if (!isFullScreen && isShowing()) {
            mSheetListener.showRichMediaBottomSheet(false);
        }
    }

    private static String formatTime(long millis) {
        long seconds = millis / 1000;
        // Minutes don't roll over into hours: 3,725,000 ms is 3725 s and shows 62:05.
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60);
    }
}
