/*
 * Draws a centered minutes label on its own oval background. The fill colour and text colour
 * follow the selected state. It also stores an index that callers set and read back.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;

/**
 * One minutes value on the Inspire Me dial; the selected one is drawn as a filled circle.
 */
public class InspireMeCircularLayoutItem extends AppCompatTextView {

    /**
     * A single drawable per item. Every setSelected recolours it and sets it again as the
     * background.
     */
    private final GradientDrawable mCircle = new GradientDrawable();
    private int mIndex;

    public InspireMeCircularLayoutItem(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        mCircle.setShape(GradientDrawable.OVAL);
        // Gives the starting unselected look: a transparent fill, a white ring and white text.
        setSelected(false);
    }

    public void setMinutes(Integer minutes) {
        setText(String.valueOf(minutes));
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selected means a white fill with black text, and unselected means a transparent fill
        // with white text. The 2-pixel white stroke is the same in both states.
        mCircle.setColor(selected ? Color.WHITE : Color.TRANSPARENT);
        mCircle.setStroke(2, Color.WHITE);
        setBackground(mCircle);
        setTextColor(selected ? Color.BLACK : Color.WHITE);
    }
}
