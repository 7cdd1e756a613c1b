package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.view.View;

import com.evvania.insightmediaconnect.kmsapplication.views.CircleLayout;

/**
 * Supplies the items of a CircleLayout; get(step) is the view shown at the top for that rotation
 * step.
 */
public abstract class CircleLayoutAdapter {

    /**
     * Public and not set in this class.
     */
    public CircleLayout parent;

    public abstract void add(Object item);

    public abstract Integer getRoundedIndex(Integer index);

    public abstract View get(int index);
}
