package com.evvania.insightmediaconnect.kmsapplication.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of a publish step: inflates the step's layout into mContainer and tells the host when a
 * category was checked.
 */
public abstract class PublishFragment extends Fragment {

    /**
     * Null until onCreateView runs.
     */
    protected View mContainer;
    /**
     * Null until the host sets it.
     */
    protected OnCategoryCheckedListener mCategoryCheckedListener;

    protected abstract int getLayoutId();

    public void setCategoryCheckedListener(OnCategoryCheckedListener listener) {
        mCategoryCheckedListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view to the container.
        mContainer = inflater.inflate(getLayoutId(), container, false);
        return mContainer;
    }

    public interface OnCategoryCheckedListener {
        void onCategoryChecked();
    }
}
