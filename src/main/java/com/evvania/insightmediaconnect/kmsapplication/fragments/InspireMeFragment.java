/*
 * Lets the user pick a length of time on a circular chooser, fetches random entries whose duration
 * falls in the band tied to that choice, and shows them as a swipeable deck. onCreate must run
 * before onCreateView, because the view wiring hands the already-filled chooser adapter to the
 * circle layout. The Go button leads to getRandomEntries, which shows the progress view and asks
 * the entries controller for results. The controller reports back through onGetEntryListCompleted,
 * which builds the deck or shows the no-results view, or through onGetEntryListFailed, which
 * raises an alert that returns to the chooser. Four containers (chooser, progress, results, no
 * results) share the screen, and each show method sets all four visibilities at once.
 */
package com.evvania.insightmediaconnect.kmsapplication.fragments;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.adapters.InspireMeCircleLayoutAdapter;
import com.evvania.insightmediaconnect.kmsapplication.adapters.InspireMeResultAdapter;
import com.evvania.insightmediaconnect.kmsapplication.swipeDeck.SwipeDeck;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.CircleLayout;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class InspireMeFragment extends Fragment implements KMSEntriesController.OnGetEntryListListener, SwipeDeck.SwipeDeckCallback {

    private View mResultsContainer;
    private View mProgressBarContainer;
    private View mTimeChooserContainer;
    private View mNoResultsContainer;

    private TextView mDigging;
    private TextView mTryAgain;
    private TextView mInspireTitle;
    private TextView mInspireButton;
    private TextView mNoResults;

    private ImageView mProgressBar;
    private AnimationDrawable mProgressAnimation;

    private CircleLayout mCircularLayout;
    private SwipeDeck mResultSwipeDeck;

    /**
     * Wall-clock milliseconds of the last request sent by getRandomEntries; zero until the first
     * request.
     */
    private long mLastUpdateTime = 0;

    /**
     * Keys are the minute values offered on the chooser; values are duration bounds in seconds.
     */
    private LinkedHashMap<Integer, Pair<Integer, Integer>> mDurationMap;
    private InspireMeCircleLayoutAdapter mAdapter;
    private InspireMeResultAdapter mResultAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Selected minutes -> (lower, upper) duration bound passed to the random entries request
        mDurationMap = new LinkedHashMap<>();
        // Each band's lower bound equals the upper bound of the next shorter band. For example,
        // choosing 10 gives 300 to 600 seconds, that is 5 to 10 minutes, and choosing 15 gives 600
        // to 900 seconds.
        mDurationMap.put(3, new Pair<>(0, 180));
        mDurationMap.put(5, new Pair<>(180, 300));
        mDurationMap.put(75, new Pair<>(3600, 60000));
        mDurationMap.put(60, new Pair<>(2700, 3600));
        mDurationMap.put(45, new Pair<>(1800, 2700));
        mDurationMap.put(30, new Pair<>(1200, 1800));
        mDurationMap.put(20, new Pair<>(900, 1200));
        mDurationMap.put(15, new Pair<>(600, 900));
        mDurationMap.put(10, new Pair<>(300, 600));
        // The nine values added here match the nine keys of mDurationMap. getRandomEntries needs a
        // map entry for every value the chooser can return; a value without one makes get return
        // null, and reading first then throws.
        mAdapter = new InspireMeCircleLayoutAdapter(getContext());
        mAdapter.add(3);
        mAdapter.add(75);
        mAdapter.add(60);
        mAdapter.add(45);
        mAdapter.add(30);
        mAdapter.add(20);
        mAdapter.add(15);
        mAdapter.add(10);
        mAdapter.add(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inspire_me, container, false);
        // Tints the whole screen with the app's colour.
        rootView.findViewById(R.id.root_view).setBackgroundColor(Utils.getAppColor(getContext()));

        mResultsContainer = rootView.findViewById(R.id.results_container);
        mTimeChooserContainer = rootView.findViewById(R.id.time_chooser_container);
        mProgressBarContainer = rootView.findViewById(R.id.progress_bar_container);
        mNoResultsContainer = rootView.findViewById(R.id.no_results_container);

        mProgressBar = rootView.findViewById(R.id.progress_bar);
        // The background is set first so that getBackground returns the drawable built from that
        // resource; the cast assumes the resource is an animation list.
        mProgressBar.setBackgroundResource(R.drawable.search_loading);
        mProgressAnimation = (AnimationDrawable) mProgressBar.getBackground();

        mCircularLayout = rootView.findViewById(R.id.circularLayout);
        mCircularLayout.setAdapter(mAdapter);
        // Nine children, one per minute value added to mAdapter in onCreate.
        mCircularLayout.setChildrenCount(9);
        mCircularLayout.setRadius(8);
        // init is called last, after the adapter, child count and radius it depends on have been
        // set.
        mCircularLayout.init();

        rootView.findViewById(R.id.go_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRandomEntries();
            }
        });

        mResultSwipeDeck = rootView.findViewById(R.id.result_swipe_deck);
        View tryAgain = rootView.findViewById(R.id.try_again_button);
        TextView tryAgainText = rootView.findViewById(R.id.try_again_text);
        tryAgainText.setText(getString(R.string.try_again));
        tryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the old cards, including the end card, so the next result set does not
                // land after them.
                mResultAdapter.removeAll();
                showTimeChooser();
            }
        });

        rootView.findViewById(R.id.try_again_no_result_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No cards were added for an empty result, so there is nothing to clear before
                // going back.
                showTimeChooser();
            }
        });

        // The deck reports swipes and asks about dragging through the callbacks at the bottom of
        // this class.
        mResultSwipeDeck.setCallback(this);
        mResultSwipeDeck.setLeftImage(R.id.dismiss_view);
        mResultSwipeDeck.setRightImage(R.id.skip_view);
        // The deck starts empty; the cast assumes the host activity is a KMSActivity.
        mResultAdapter = new InspireMeResultAdapter(new ArrayList<KMSEntry>(), (KMSActivity) getActivity());
        mResultSwipeDeck.setAdapter(mResultAdapter);

        mDigging = rootView.findViewById(R.id.inspire_me_digging);
        mTryAgain = rootView.findViewById(R.id.inspire_me_try_again);
        mInspireTitle = rootView.findViewById(R.id.inspire_me_title);
        mInspireButton = rootView.findViewById(R.id.inspire_me_button);
        mNoResults = rootView.findViewById(R.id.no_results);

        mDigging.setText(getString(R.string.digging_for_inspiration));
        mTryAgain.setText(getString(R.string.try_again));
        mInspireTitle.setText(getString(R.string.inspire_me_title));
        mInspireButton.setText(getString(R.string.inspire_me_button));
        mNoResults.setText(getString(R.string.we_couldn_t_find_anything));
        // The screen always opens on the time chooser.
        showTimeChooser();

        return rootView;
    }

    private void getRandomEntries() {
        KMSActivity activity = (KMSActivity) getActivity();
        // Without a connection, only a snackbar is shown; the chooser stays visible and no request
        // is sent.
        if (!activity.hasConnection()) {
            activity.showNoConnectionSnackbar();
            return;
        }
        showProgressBar();
        KMS kms = KMS.getInstance(getContext());
        KMSEntriesController entriesController = kms.getEntriesController();
        // The chosen minutes select the band. For example, 20 gives a lower bound of 900 and an
        // upper bound of 1200 seconds.
        Integer minutes = mAdapter.getCurrentMinutes();
        int lowerDurationSec = mDurationMap.get(minutes).first;
        int upperDurationSec = mDurationMap.get(minutes).second;
        // The upper bound is passed before the lower one. This fragment receives the completion or
        // failure callback.
        entriesController.getRandomEntries(upperDurationSec, lowerDurationSec, new KMSFilter(), this);
        mLastUpdateTime = System.currentTimeMillis();
    }

    private void showProgressBar() {
        mProgressBarContainer.setVisibility(View.VISIBLE);
        mResultsContainer.setVisibility(View.INVISIBLE);
        mTimeChooserContainer.setVisibility(View.INVISIBLE);
        mNoResultsContainer.setVisibility(View.INVISIBLE);
        // The loading animation runs only while the progress container is shown.
        mProgressAnimation.start();
    }

    private void showTimeChooser() {
        mProgressBarContainer.setVisibility(View.INVISIBLE);
        mResultsContainer.setVisibility(View.INVISIBLE);
        mTimeChooserContainer.setVisibility(View.VISIBLE);
        mNoResultsContainer.setVisibility(View.INVISIBLE);
        mProgressAnimation.stop();
    }

    private void showResults(KMSEntriesList result) {
        // A null list and an empty list both lead to the no-results view.
        if (result == null || result.size() <= 0) {
            mProgressBarContainer.setVisibility(View.INVISIBLE);
            mResultsContainer.setVisibility(View.INVISIBLE);
            mTimeChooserContainer.setVisibility(View.INVISIBLE);
            mNoResultsContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressBarContainer.setVisibility(View.INVISIBLE);
            mResultsContainer.setVisibility(View.VISIBLE);
            mTimeChooserContainer.setVisibility(View.INVISIBLE);
            mNoResultsContainer.setVisibility(View.INVISIBLE);
            mProgressAnimation.stop();
            // Entries are added in the order the response lists them.
            for (KMSEntry kmsEntry : result.getObjects()) {
                mResultAdapter.add(kmsEntry);
            }
            // Add 'end' card
            mResultAdapter.add(null);
            // A new deck starts with no re-queued cards; cardSwipedRight sets the flag again.
            mResultAdapter.setHasSkippedItems(false);
        }
    }

    @Override
    public void onGetEntryListCompleted(KMSEntriesList result) {
        // The view is updated first; the analytics event is logged afterwards.
        showResults(result);
        Map<String, String> articleParams = new HashMap<String, String>();
        // Records the chooser value at the time of completion, which can differ from the one sent
        // if the user turned the chooser while waiting.
        articleParams.put("Time Selection", String.valueOf(mAdapter.getCurrentMinutes()));
        // A null result has already been handled by showResults and counts as no entries.
        int totalEntries = result == null ? 0 : result.getTotalCount();
        articleParams.put("Entries For Time Selection", String.valueOf(totalEntries));
        // One analytics event per completed request, carrying the chosen minutes and the entry
        // count.
        FlurryAgent.logEvent("Inspire Me", articleParams);
    }

    @Override
    public void onGetEntryListFailed() {
        // Only the progress container is hidden here. The chooser comes back when the user
        // dismisses the alert with its button.
        mProgressBarContainer.setVisibility(View.INVISIBLE);
        Utils.generateAlert(getActivity(), R.string.something_went_wrong, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showTimeChooser();
            }
        });
    }

    @Override
    public void cardSwipedLeft(long position) {

    }

    @Override
    public void cardSwipedRight(long position) {
        // A null item is the end card added by showResults; returning early keeps it from being
        // added again.
        KMSEntry cardItem = (KMSEntry) mResultAdapter.getItem((int) position);
        if (cardItem == null) {
            return;
        }
        // Adds the same entry to the adapter again so it comes back in the deck, and marks that
        // the deck now holds skipped cards.
        mResultAdapter.add(cardItem);
        mResultAdapter.setHasSkippedItems(true);
    }

    @Override
    public boolean isDragEnabled(long itemId) {
        // Every card can be dragged, whatever its id.
        return true;
    }
}
