/*
 * Renders up to three adapter views starting at mCurrentPosition, each deeper card shifted down
 * and narrowed. All cards are rebuilt from the adapter whenever the position or the data changes.
 * Touches go through handleDownAndMove from both the intercept and the touch callback: once a move
 * passes the touch slop, the deck claims the gesture, then moves and tilts the top card and fades
 * in the matching side image. On release the card either springs back or flies out, after which
 * the position advances and the callback hears the swiped position. mSwiping blocks rebuilding and
 * new drags while the fly-out runs.
 */
package com.evvania.insightmediaconnect.kmsapplication.swipeDeck;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows the adapter's items as a stack of cards from the current position on. The top card is
 * dragged sideways and, past a third of the width, flies out and is reported swiped left or right
 * with its adapter position. The left and right image views inside a card fade in while dragging.
 */
public class SwipeDeck extends FrameLayout {

    /**
     * How many cards are built at once; when fewer items remain, only those are shown.
     */
    private static final int VISIBLE_CARDS = 3;

    private Adapter mAdapter;
    private SwipeDeckCallback mCallback;
    private int mLeftImageId;
    private int mRightImageId;
    /**
     * Adapter position of the top card. It advances by one per completed swipe and resets to 0 on
     * a new adapter, on invalidation, or when the data set becomes empty.
     */
    private int mCurrentPosition;
    private View mTopCard;
    /**
     * Distance in pixels a finger must travel before the gesture counts as a drag, taken from the
     * platform's view configuration.
     */
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private boolean mDragging;
    private boolean mSwiping;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Other changes keep the position, so the deck stays where the user was; only an empty
            // adapter resets it.
            if (mAdapter.getCount() == 0) {
                mCurrentPosition = 0;
            }
            renderCards();
        }

        @Override
        public void onInvalidated() {
            mCurrentPosition = 0;
            renderCards();
        }
    };

    public SwipeDeck(Context context) {
        this(context, null);
    }

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(SwipeDeckCallback callback) {
        mCallback = callback;
    }

    public void setLeftImage(int viewId) {
        mLeftImageId = viewId;
    }

    public void setRightImage(int viewId) {
        mRightImageId = viewId;
    }

    /**
     * Moves the observer from the old adapter to the new one, so changes to the old adapter stop
     * rebuilding this deck; the adapter passed must be non-null.
     */
    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        mCurrentPosition = 0;
        renderCards();
    }

    private void renderCards() {
        if (mSwiping) {
            return;
        }
        // Every card is rebuilt from scratch with a null convertView, so no view is reused.
        removeAllViews();
        mTopCard = null;
        // With 5 items at position 3, last = min(5, 6) - 1 = 4, so cards 4 and 3 are added. At
        // position 5 the loop runs zero times and mTopCard stays null, which blocks dragging.
        int last = Math.min(mAdapter.getCount(), mCurrentPosition + VISIBLE_CARDS) - 1;
        // Added bottom first, so the card at the current position ends up on top.
        for (int position = last; position >= mCurrentPosition; position--) {
            View card = mAdapter.getView(position, null, this);
            int depth = position - mCurrentPosition;
            // Depths 0, 1 and 2 give vertical offsets of 0, 24 and 48 px and horizontal scales of
            // 1, 0.95 and 0.9.
            card.setTranslationY(depth * 24);
            card.setScaleX(1 - depth * 0.05f);
            addView(card);
            // Side images start hidden on every card, including the new top card.
            setImageAlpha(card, 0, 0);
            mTopCard = card;
        }
    }

    private void setImageAlpha(View card, float left, float right) {
        // An id of 0 means that image was never set, so nothing is looked up.
        View leftImage = mLeftImageId == 0 ? null : card.findViewById(mLeftImageId);
        View rightImage = mRightImageId == 0 ? null : card.findViewById(mRightImageId);
        if (leftImage != null) {
            leftImage.setAlpha(left);
        }
        if (rightImage != null) {
            rightImage.setAlpha(right);
        }
    }

    private boolean canDrag() {
        // The callback vetoes a drag by the adapter's item id, while the swipe callbacks receive
        // positions.
        return mTopCard != null && !mSwiping
                && (mCallback == null || mCallback.isDragEnabled(mAdapter.getItemId(mCurrentPosition)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        handleDownAndMove(ev);
        // Once a drag has started this returns true, so the rest of the gesture goes to
        // onTouchEvent instead of the card.
        return mDragging;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Down and move are handled the same way whether the event was intercepted or arrived here
        // directly, e.g. when no child took the down event.
        handleDownAndMove(ev);
        int action = ev.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mDragging) {
            mDragging = false;
            float dx = mTopCard.getTranslationX();
            // On a 900 px wide deck the threshold is 300 px: a release more than 300 px to either
            // side swipes, and anything less springs back.
            if (Math.abs(dx) > getWidth() / 3f) {
                swipeTopCard(dx > 0);
            } else {
                mTopCard.animate().translationX(0).translationY(0).rotation(0).setDuration(200).start();
                setImageAlpha(mTopCard, 0, 0);
            }
        }
        // Always consumes the event, so the deck keeps receiving the rest of the gesture.
        return true;
    }

    private void handleDownAndMove(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            // Each new gesture starts undragged, and the down point becomes the origin of the
            // card's offset.
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && canDrag()) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                mDragging = true;
                // Once the card moves, scrolling parents can no longer take the gesture away.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (mDragging) {
                mTopCard.setTranslationX(dx);
                mTopCard.setTranslationY(dy);
                // The tilt grows with the horizontal offset: dragging half the width turns the
                // card 10 degrees.
                mTopCard.setRotation(dx / getWidth() * 20);
                // Image opacity reaches 1 at the swipe threshold: on a 900 px deck, dx = -150
                // shows the left image at 0.5.
                float fraction = Math.min(1, Math.abs(dx) / (getWidth() / 3f));
                setImageAlpha(mTopCard, dx < 0 ? fraction : 0, dx > 0 ? fraction : 0);
            }
        }
    }

    /** Flies the top card out, moves to the next position and reports the swiped position. */
    private void swipeTopCard(final boolean right) {
        // Set before animating, so data changes and touches are ignored until the card has left.
        mSwiping = true;
        mTopCard.animate().translationX((right ? 1.5f : -1.5f) * getWidth()).setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first, or the renderCards call below would return without
                        // rebuilding.
                        mSwiping = false;
                        // The callback gets the position the card had, and runs after the deck
                        // already shows the next card.
                        int position = mCurrentPosition++;
                        renderCards();
                        if (mCallback != null) {
                            if (right) {
                                mCallback.cardSwipedRight(position);
                            } else {
                                mCallback.cardSwipedLeft(position);
                            }
                        }
                    }
                }).start();
    }

    /**
     * Implemented by the host; the swipe methods receive adapter positions widened to long.
     */
    public interface SwipeDeckCallback {
        void cardSwipedLeft(long position);

        void cardSwipedRight(long position);

        boolean isDragEnabled(long itemId);
    }
}
