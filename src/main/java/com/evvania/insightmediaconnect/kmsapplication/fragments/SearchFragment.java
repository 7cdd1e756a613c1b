/*
 * Starts a new search on each text change, enter press or cancel, trimming the text and treating
 * an empty query as a cleared search. Each search bumps mSearchCount, and each page request keeps
 * the value it started with so that replies for older searches are dropped. The first page builds
 * a fresh EntryListAdapter. When more results remain, it also attaches an
 * EndlessRecyclerOnScrollListener that fetches later pages for the same query until the server
 * total is reached.
 */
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
import com.evvania.insightmediaconnect.kmsapplication.listeners.EndlessRecyclerOnScrollListener;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSSearchView;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * The search tab of home: the portal's entries that match the typed text, a page at a time as the
 * list is scrolled.
 */
public class SearchFragment extends Fragment implements KMSSearchView.SearchListener {

    private RecyclerView mResultsView;
    private EntryListAdapter mAdapter;
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    private TextView mEmptyText;
    private String mSearchText = "";
    // Counts the searches; an answer is shown only while its search is the latest.
    private int mSearchCount;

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
        // Each text change starts a new search.
        search(text);
    }

    @Override
    public void onCancelPressedListener() {
        // Cancelling runs the empty search, which clears the results and hides the empty-state
        // text.
        search("");
    }

    @Override
    public void onEnterPressed(String text) {
        search(text);
    }

    private void search(final String text) {
        mSearchText = text.trim();
        // Bumped even for an empty query and when offline, so a reply still pending from the
        // previous query is dropped.
        mSearchCount++;
        // The old listener goes first, so scrolling can't fetch pages of the previous query;
        // removing a null or unattached listener does nothing.
        mResultsView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
        if (mSearchText.isEmpty()) {
            showResults(new ArrayList<KMSEntry>(), false);
            mEmptyText.setVisibility(View.GONE);
            return;
        }
        KMSActivity activity = (KMSActivity) getActivity();
        // Offline, the previous results stay on screen but no longer page, and a snackbar is
        // shown.
        if (!activity.hasConnection()) {
            activity.showNoConnectionSnackbar();
            return;
        }
        loadPage(mSearchText, 1);
    }

    /**
     * Page 1 replaces the results and any other page appends to them.
     */
    private void loadPage(final String query, final int page) {
        // Captured now and compared on reply; any search started in between makes the two differ.
        final int search = mSearchCount;
        KMSFilter filter = new KMSFilter();
        filter.setPage(page);
        KMS.getInstance(getActivity()).getEntriesController().searchEntries(query, filter, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entryList) {
                // Only the answer to the latest search is shown.
                if (getActivity() == null || search != mSearchCount) {
                    return;
                }
                if (1 == page) {
                    // More pages exist while the count received differs from the server total.
                    boolean showLoadMore = entryList.size() != entryList.getTotalCount();
                    showResults((ArrayList) entryList.getObjects(), showLoadMore);
                    mEmptyText.setVisibility(entryList.size() == 0 ? View.VISIBLE : View.GONE);
                    if (showLoadMore) {
                        // Each scroll-triggered load reuses this query, not whatever has been
                        // typed since.
                        mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener((LinearLayoutManager) mResultsView.getLayoutManager()) {
                            @Override
                            public void onLoadMore(int currentPage) {
                                loadPage(query, currentPage);
                            }
                        };
                        mResultsView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
                    }
                } else {
                    // The item count less the load-more row, plus the new entries.
                    boolean showLoadMore = mAdapter.getItemCount() - 1 + entryList.size() != entryList.getTotalCount();
                    mAdapter.addEntries((ArrayList) entryList.getObjects(), showLoadMore);
                    if (!showLoadMore) {
                        // Removed once all results are in, so reaching the end of the list asks
                        // for no page past the total.
                        mResultsView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
                    }
                }
            }

            @Override
            public void onGetEntryListFailed() {
                // A failure for a superseded search, or one arriving after the fragment is
                // detached, raises no alert.
                if (getActivity() != null && search == mSearchCount) {
                    Utils.generateAlert(getActivity(), R.string.something_went_wrong);
                }
            }
        });
    }

    private void showResults(ArrayList<KMSEntry> entries, boolean showLoadMore) {
        // Each search gets a new adapter instead of clearing the old one, and later pages append
        // to whichever one mAdapter holds.
        mAdapter = new EntryListAdapter((KMSActivity) getActivity(), entries, null, showLoadMore, "", "Search");
        mResultsView.setAdapter(mAdapter);
    }
}
