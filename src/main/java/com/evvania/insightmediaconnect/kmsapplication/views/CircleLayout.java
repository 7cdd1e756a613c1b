/*
 * Places its children evenly on a ring and turns the ring by whole slots. mCurrentStep is the only
 * rotation state: onLayout works out each child's slot from it, so every turn is setStep followed
 * by a new layout. Callers set the adapter, the children count and the radius, then call init to
 * add the adapter's views. Touches are read as angles around the centre. Moves add up the angle
 * and step once per slot angle. A release without a step finds the touched child and turns it to
 * the top the shorter way round.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.insightmediaconnect.kmsapplication.adapters.CircleLayoutAdapter;

/**
 * A dial of items on a circle. Dragging around the centre rotates it one slot at a time and a tap
 * brings the tapped item to the top; the item at the top is the selected one. Child i is
 * adapter.get(i).
 */
public class CircleLayout extends ViewGroup {

    private CircleLayoutAdapter mAdapter;
    private int mChildrenCount;
    /**
     * Divisor for the item size: with the default 8, a 400-pixel square view gets 50-pixel items.
     */
    private int mRadius = 8;
    /**
     * Can grow or shrink without limit; onLayout reduces it modulo the child count.
     */
    private int mCurrentStep = 0;
    /**
     * Touch angle in degrees at the previous event, used to get each move's change.
     */
    private double mLastAngle;
    /**
     * Rotation dragged since the last step, kept under one slot angle after every move.
     */
    private double mDragAngle;
    /**
     * Set once a drag has stepped the dial, so the following UP is not treated as a tap.
     */
    private boolean mMoved;

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(CircleLayoutAdapter adapter) {
        mAdapter = adapter;
        // The adapter keeps a reference back to this layout.
        adapter.parent = this;
    }

    public void setChildrenCount(int count) {
        mChildrenCount = count;
    }

    /** The dial's radius measured in item radii. */
    public void setRadius(int radius) {
        mRadius = radius;
    }

    /**
     * Must run after setAdapter and setChildrenCount; it rebuilds every child, dropping the
     * previous views.
     */
    public void init() {
        removeAllViews();
        for (int i = 0; i < mChildrenCount; i++) {
            addView(mAdapter.get(i));
        }
        requestLayout();
    }

    public int getCurrentStep() {
        return mCurrentStep;
    }

    private int getItemSize() {
        // Relies on the measured size, so it is only valid after super.onMeasure has run; mRadius
        // must not be 0.
        return Math.min(getMeasuredWidth(), getMeasuredHeight()) / mRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass sets this view's own size first, because the item size is derived from
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int spec = MeasureSpec.makeMeasureSpec(getItemSize(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int n = getChildCount();
        int size = getItemSize();
        float cx = (r - l) / 2f, cy = (b - t) / 2f;
        // Item centres sit half an item in from the shorter edge, so items stay inside the view.
        float ring = Math.min(cx, cy) - size / 2f;
        for (int i = 0; i < n; i++) {
            // Child i holds item i, so at step s it sits in slot (i - s) counted clockwise from the top.
            int slot = ((i - mCurrentStep) % n + n) % n;
            // The double modulo keeps slot in 0..n-1 even when i - step is negative. Example with
            // 4 children at step 1: child 1 gets slot 0 at -90 degrees (top), child 2 slot 1 at 0
            // (right) and child 0 slot 3 at 180 (left).
            double angle = Math.toRadians(-90 + slot * 360.0 / n);
            int x = (int) (cx + ring * Math.cos(angle) - size / 2f);
            int y = (int) (cy + ring * Math.sin(angle) - size / 2f);
            View child = getChildAt(i);
            child.layout(x, y, x + size, y + size);
            // The child in the top slot is marked selected, so selector drawables can show the
            // current item.
            child.setSelected(slot == 0);
        }
    }

    private void setStep(int step) {
        mCurrentStep = step;
        requestLayout();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int n = getChildCount();
        // An empty dial declines the gesture before any slot angle is computed.
        if (n == 0) {
            return false;
        }
        // Screen y grows downward, so the angle grows clockwise, with 0 to the right of the
        // centre.
        double angle = Math.toDegrees(Math.atan2(ev.getY() - getHeight() / 2f, ev.getX() - getWidth() / 2f));
        double slotAngle = 360.0 / n;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastAngle = angle;
                mDragAngle = 0;
                mMoved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                double delta = angle - mLastAngle;
                // Wraps the change into -180..180, so going from 175 to -175 counts as +10 rather
                // than -350.
                delta = delta > 180 ? delta - 360 : (delta < -180 ? delta + 360 : delta);
                mLastAngle = angle;
                mDragAngle += delta;
                // A clockwise drag brings the item left of the top into the top slot.
                while (Math.abs(mDragAngle) >= slotAngle) {
                    mMoved = true;
                    // Example with 6 items (60-degree slots): a 130-degree clockwise drag steps
                    // twice, to step - 2, and keeps 10 degrees toward the next step.
                    setStep(mCurrentStep - (int) Math.signum(mDragAngle));
                    mDragAngle -= Math.signum(mDragAngle) * slotAngle;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mMoved) {
                    for (int i = 0; i < n; i++) {
                        View child = getChildAt(i);
                        // Hit-tests against each child's laid-out bounds, which are in this view's
                        // coordinates like the event.
                        if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()
                                && ev.getY() >= child.getTop() && ev.getY() < child.getBottom()) {
                            int shift = ((i - mCurrentStep) % n + n) % n;
                            // shift is how many slots clockwise the tapped child sits from the
                            // top; beyond half the ring it turns the other way. Example with 6
                            // items at step 0: child 5 gives shift 5 > 3, so the step becomes -1;
                            // child 2 gives +2.
                            setStep(mCurrentStep + (shift > n / 2 ? shift - n : shift));
                            break;
                        }
                    }
                }
                // A tap outside every child leaves the step unchanged.
                return true;
            default:
                // Other actions, such as cancel, are consumed without changes; the drag state is
                // reset on the next DOWN.
                return true;
        }
    }
}
