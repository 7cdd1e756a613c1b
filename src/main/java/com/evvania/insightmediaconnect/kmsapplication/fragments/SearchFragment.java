package com.evvania.insightmediaconnect.kmsapplication.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.adapters.EntryListAdapter;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSSearchView;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * The search tab of home: the portal's entries that match the typed text.
 */
public class SearchFragment extends Fragment implements KMSSearchView.SearchListener {

    private RecyclerView mResultsView;
    private TextView mEmptyText;
    private String mSearchText = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        KMSSearchView searchView = view.findViewById(R.id.search_view);
        searchView.setHint(getString(R.string.screen_search_hint));
        searchView.setSearchListener(this);

        mEmptyText = view.findViewById(R.id.search_empty_text);
        mResultsView = view.findViewById(R.id.search_results);
        mResultsView.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onTextChangedListener(String text, int length) {
        search(text);
    }

    @Override
    public void onCancelPressedListener() {
        search("");
    }

    @Override
    public void onEnterPressed(String text) {
        search(text);
    }

    private void search(final String text) {
        mSearchText = text.trim();
        if (mSearchText.isEmpty()) {
            showResults(new ArrayList<KMSEntry>());
            mEmptyText.setVisibility(View.GONE);
            return;
        }
        KMSActivity activity = (KMSActivity) getActivity();
        if (!activity.hasConnection()) {
            activity.showNoConnectionSnackbar();
            return;
        }
        final String query = mSearchText;
        KMS.getInstance(activity).getEntriesController().searchEntries(query, new KMSFilter(), new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entryList) {
                // Only the answer to the latest text is shown.
                if (getActivity() != null && query.equals(mSearchText)) {
                    showResults((ArrayList) entryList.getObjects());
                    mEmptyText.setVisibility(entryList.size() == 0 ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                if (getActivity() != null && query.equals(mSearchText)) {
                    Utils.generateAlert(getActivity(), R.string.something_went_wrong);
                }
            }
        });
    }

    private void showResults(ArrayList<KMSEntry> entries) {
        mResultsView.setAdapter(new EntryListAdapter((KMSActivity) getActivity(), entries, null, false, "", "Search"));
    }
}
