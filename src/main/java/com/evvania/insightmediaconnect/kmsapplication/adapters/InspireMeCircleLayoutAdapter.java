package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.Context;

import com.evvania.insightmediaconnect.kmsapplication.views.InspireMeCircularLayoutItem;

import java.util.LinkedList;

/**
 * Circle-layout adapter that keeps one prebuilt item view per data value, so data and views share
 * the same index.
 */
public class InspireMeCircleLayoutAdapter extends CircleLayoutAdapter {
    private final Context mContext;
    private LinkedList<Integer> dataAdapter = new LinkedList<>();
    private LinkedList<InspireMeCircularLayoutItem> viewAdapter = new LinkedList<>();
    private int startingIdIndex = 0;
    private boolean isStartingIdSetten = false;


    public InspireMeCircleLayoutAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * The starting index can be set only once. Later calls return false and leave it unchanged.
     */
    public boolean setStartingIndex(int startingIdIndex)
    {
        if(!isStartingIdSetten)
        {
            isStartingIdSetten = true;
            this.startingIdIndex = startingIdIndex;
            return true;
        }
        return false;
    }

    @Override
    public void add(Object item) {
        Integer iItem = (Integer)item;
        dataAdapter.add(iItem);

        InspireMeCircularLayoutItem xItem = new InspireMeCircularLayoutItem(mContext);
        viewAdapter.add(xItem);
    }

    /**
     * Negates the step, then wraps it into the range 0 to n-1. For example, with n = 5 and index
     * 7: -7 % 5 = -2, then (-2 + 5) % 5 = 3. With no data, n is 0, the modulo throws, and -1 is
     * returned.
     */
    @Override
    public Integer getRoundedIndex(Integer index)
    {
        try
        {
            int n = dataAdapter.size();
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
        Integer currentRole = getRoundedIndex(parent.getCurrent_step());
        // The wrapped step is offset by the starting index and wrapped again. For example, with n
        // = 5, step 0 and start 2: 0 - 2 becomes -2, negated to 2, which stays 2.
        return dataAdapter.get(getRoundedIndex(currentRole-startingIdIndex));
    }

    public int getCurrentIndex()
    {
        Integer currentRole = getRoundedIndex(parent.getCurrent_step());
        Integer res =  getRoundedIndex(currentRole-startingIdIndex);
        return res;
    }

    @Override
    public InspireMeCircularLayoutItem get(int index) {

        Integer currentRole = getRoundedIndex(index);
        Integer currentDataA = getRoundedIndex(currentRole - startingIdIndex);
            Integer currentMins = dataAdapter.get(currentDataA);
            InspireMeCircularLayoutItem currentView = viewAdapter.get(currentDataA);
            currentView.setBackground(currentMins);
            currentView.setIndex(index);
            return currentView;

    }

    public int getSize() {
        return dataAdapter.size();
    }
}
