/*
 * Implements a swipe-to-reveal row. handleDownAndMove reads each touch from both the intercept and
 * the touch callbacks. It records the down point, and once a mostly horizontal move passes the
 * touch slop it takes over the gesture and moves the surface sideways. setOffset is the one place
 * that limits the surface's translation to the width of an enabled edge view and shows or hides
 * each edge view. On up or cancel the surface settles fully open or closed. Between events the
 * class keeps the down position, the offset at down and the dragging flag.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.EnumMap;

/**
 * A row whose last child (the surface) can be dragged sideways to uncover the views added with
 * addDrag, which lie under it at the matching edge (placed by their layout_gravity).
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown }

    public enum DragEdge { Left, Right }

    /**
     * Holds at most one view per edge; a second addDrag for the same edge replaces the first.
     */
    private final EnumMap<DragEdge, View> mDragViews = new EnumMap<>(DragEdge.class);
    /**
     * Minimum horizontal travel in pixels, scaled for screen density, before a move counts as a
     * swipe.
     */
    private final int mTouchSlop;
    /**
     * Read by setOffset: when false the positive limit is 0, so the Left edge view stays covered.
     */
    private boolean mLeftSwipeEnabled = true;
    /**
     * Likewise for the negative limit and the Right edge view.
     */
    private boolean mRightSwipeEnabled = true;
    private boolean mDragging;
    /**
     * mStartOffset is the surface translation at ACTION_DOWN, so dragging a row that is already
     * open continues from where it rests instead of jumping back to 0.
     */
    private float mDownX, mDownY, mStartOffset;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        mLeftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        mRightSwipeEnabled = enabled;
    }

    /** Called on every bind, so a recycled row always starts closed. */
    public void addDrag(DragEdge edge, View view) {
        mDragViews.put(edge, view);
        // The limits come from getWidth, which is 0 before layout, so the reset also hides both
        // edge views regardless of their size.
        setOffset(0);
    }

    private View getSurface() {
        // The surface is the child drawn on top, the last one added; null while the layout has no
        // children.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** A positive offset uncovers the left edge view, a negative one the right edge view. */
    private void setOffset(float offset) {
        View left = mDragViews.get(DragEdge.Left);
        View right = mDragViews.get(DragEdge.Right);
        float max = left != null && mLeftSwipeEnabled ? left.getWidth() : 0;
        float min = right != null && mRightSwipeEnabled ? -right.getWidth() : 0;
        // Example: left width 200 and right width 150, both enabled: 260 clamps to 200 and -400 to
        // -150; with right swipe disabled, -40 clamps to 0.
        offset = Math.max(min, Math.min(max, offset));
        if (getSurface() != null) {
            getSurface().setTranslationX(offset);
        }
        if (left != null) {
            // An edge view is visible only while the surface is moved toward its side, so a closed
            // row shows nothing underneath.
            left.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        }
        if (right != null) {
            right.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleDownAndMove(ev);
        // Steals the gesture from the children only after a horizontal drag has started, so plain
        // taps still reach them.
        return mDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Also receives events the children left unconsumed, including the DOWN that begins such a
        // gesture here.
        handleDownAndMove(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            View surface = getSurface();
            if (mDragging && surface != null) {
                // Settles open when dragged past half of the uncovered view, else closes.
                float offset = surface.getTranslationX();
                View edgeView = mDragViews.get(offset > 0 ? DragEdge.Left : DragEdge.Right);
                // Example: left view width 200, released at offset 120 (more than 100) opens to
                // 200, at 80 it closes to 0; an offset of exactly 0 picks the Right view and
                // closes.
                boolean open = edgeView != null && Math.abs(offset) > edgeView.getWidth() / 2f;
                setOffset(open ? Math.signum(offset) * edgeView.getWidth() : 0);
            } else if (surface != null && surface.getTranslationX() != 0) {
                // A release without a drag, such as a tap, closes a row that was left open.
                setOffset(0);
            }
            // Cleared on every up or cancel so the next gesture starts undecided.
            mDragging = false;
        }
        // Claiming every event keeps the rest of the gesture, moves and up, coming to this view.
        return true;
    }

    private void handleDownAndMove(MotionEvent ev) {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mStartOffset = surface.getTranslationX();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - mDownX;
            // The drag starts only when horizontal travel beats both the slop and the vertical
            // travel, so a vertical scroll stays with the parent.
            if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                mDragging = true;
                // Stops a scrolling parent from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mDragging) {
                // The surface follows the finger from where it was at down; setOffset clamps the
                // result.
                setOffset(mStartOffset + dx);
            }
        }
    }
}
