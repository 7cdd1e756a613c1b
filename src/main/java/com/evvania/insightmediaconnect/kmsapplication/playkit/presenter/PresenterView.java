package com.evvania.insightmediaconnect.kmsapplication.playkit.presenter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the player's view with the controls overlay above it; PresenterController fills it.
 */
public class PresenterView extends FrameLayout {

    /**
     * Constructor for creating the view in code.
     */
    public PresenterView(Context context) {
        super(context);
    }

    /**
     * Constructor for inflating from an XML layout.
     */
    public PresenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
