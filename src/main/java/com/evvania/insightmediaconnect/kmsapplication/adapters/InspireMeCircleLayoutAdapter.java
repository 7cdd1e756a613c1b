/*
 * Maps the steps of a circular picker to a list of minute values, with one item view per value. A
 * step is negated and wrapped into the list's range, then offset by a starting index that can be
 * set once. Both halves of the mapping run through getRoundedIndex, and the result reduces to
 * (step + startingIndex) mod size.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.Context;

import com.evvania.insightmediaconnect.kmsapplication.views.InspireMeCircularLayoutItem;

import java.util.LinkedList;

public class InspireMeCircleLayoutAdapter extends CircleLayoutAdapter {
    private final Context mContext;
    /**
     * Minute values and their item views are added in pairs, so index i in one list always matches
     * index i in the other.
     */
    private LinkedList<Integer> minutesList = new LinkedList<>();
    private LinkedList<InspireMeCircularLayoutItem> itemViews = new LinkedList<>();
    private int startingIndex = 0;
    private boolean isStartingIndexSet = false;


    public InspireMeCircleLayoutAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * Only the first call takes effect and returns true; every later call returns false and keeps
     * the first value.
     */
    public boolean setStartingIndex(int startingIndex)
    {
        if(!isStartingIndexSet)
        {
            isStartingIndexSet = true;
            this.startingIndex = startingIndex;
            return true;
        }
        return false;
    }

    @Override
    public void add(Object item) {
        // The cast throws ClassCastException for anything other than an Integer, and that happens
        // before the view is added, so the lists stay aligned.
        minutesList.add((Integer) item);

        itemViews.add(new InspireMeCircularLayoutItem(mContext));
    }

    @Override
    public Integer getRoundedIndex(Integer index)
    {
        // Negates the index and wraps it into 0..n-1. For example, with n = 4, index 1 becomes 3
        // and index -6 becomes 2. An empty list (modulo by zero) or a null index is caught and
        // gives -1.
        try
        {
            int n = minutesList.size();
            index *= -1;
            index = ((index % n) + n) % n;
            return index;
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public Integer getCurrentMinutes()
    {
        Integer roundedIndex = getRoundedIndex(parent.getCurrentStep());
        // The two negations cancel out. With 4 values, startingIndex 1 and step 0, the first call
        // gives 0 and the second turns 0 - 1 into index 1.
        return minutesList.get(getRoundedIndex(roundedIndex-startingIndex));
    }

    public int getCurrentIndex()
    {
        Integer roundedIndex = getRoundedIndex(parent.getCurrentStep());
        return getRoundedIndex(roundedIndex-startingIndex);
    }

    @Override
    public InspireMeCircularLayoutItem get(int index) {

        // This needs at least one added value: on an empty list both calls return -1, and get(-1)
        // then throws.
        Integer roundedIndex = getRoundedIndex(index);
        Integer dataIndex = getRoundedIndex(roundedIndex - startingIndex);
            Integer currentMins = minutesList.get(dataIndex);
            // The same view object is returned for every step that maps to this data index,
            // updated with that step's raw index.
            InspireMeCircularLayoutItem currentView = itemViews.get(dataIndex);
            currentView.setMinutes(currentMins);
            currentView.setIndex(index);
            return currentView;

    }

    public int getSize() {
        return minutesList.size();
    }
}
