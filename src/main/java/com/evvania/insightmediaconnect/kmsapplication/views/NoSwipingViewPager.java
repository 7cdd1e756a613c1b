/*
 * A ViewPager that ignores touches both when intercepting and when handling them while paging is
 * disabled, so pages can then change only through calls from code. Paging starts enabled.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose pages change only from code while paging is disabled.
 */
public class NoSwipingViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public NoSwipingViewPager(Context context) {
        super(context);
    }

    public NoSwipingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When paging is disabled, super is never called and false is returned, so the touch is
        // not taken. Both overrides are needed: blocking only the intercept would still let a
        // touch that lands on the pager itself drag it.
        return mPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mPagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
