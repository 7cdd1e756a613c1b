/*
 * Lets the user choose publish categories from a tree of every gallery the app knows, with a short
 * list of recent categories and a search by gallery name. buildTree pairs each gallery with the
 * publish category of the same id, if there is one, and links the nodes by parent id. It also
 * replaces mTreeNodesMap, the id-to-node map that the recent list, the search and
 * getSelectedCategories all read. Ticking a recent item marks its node and redraws the main tree.
 * A search instead shows the matching galleries as a flat list of clones that share their values
 * with the main tree. The category lists must be passed to the constructor, since onCreateView
 * builds the tree from them.
 */
package com.evvania.insightmediaconnect.kmsapplication.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.adapters.PublishCategoriesListAdapter;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmsapplication.views.GalleryTreeItemHolder;
import com.evvania.insightmediaconnect.kmsapplication.views.KMSSearchView;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGallery;
import com.evvania.insightmediaconnect.kmssdk.Models.Publish.KMSPublishCategory;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PublishCategoriesFragment extends PublishFragment implements GalleryTreeItemHolder.onCBToggleListener {

    /**
     * Source of the full gallery list used to build both the main tree and the search results.
     */
    private KMSApplication mApp = KMSApplication.get();

    /**
     * Gallery id to node of the main tree; a new map replaces it on every buildTree call.
     */
    private HashMap<String, TreeNode> mTreeNodesMap;

    private TextView mRecentMore, mAllCategories;
    private View mRecentContainer;

    private TreeNode mRoot, mSearchRoot;
    private AndroidTreeView mMainTreeView;
    private View mSearchResultContainer, mSearchEmptyContainer;
    private KMSSearchView mSearchView;
    private ViewGroup mTreeContainerView, mSearchTreeContainerView;
    private AndroidTreeView mSearchTreeView;
    private View mCategoriesContainer;
    private TextView mSearchNoResultText;


    private List<KMSPublishCategory> mCategoriesForPublish;
    /**
     * May be null, as the no-argument constructor passes; onCreateView then skips the recent
     * section.
     */
    private final List<KMSPublishCategory> mRecentCategoriesList;
    private List<KMSGallery> mAllGalleries;
    private PublishCategoriesListAdapter mRecentCategoriesAdapter;

    /**
     * Only stores the two list references; they are first read in onCreateView.
     */
    public PublishCategoriesFragment(List<KMSPublishCategory> categoriesForPublish, List<KMSPublishCategory> recentCategoriesList) {

        mCategoriesForPublish = categoriesForPublish;
        mRecentCategoriesList = recentCategoriesList;
    }

    /**
     * For the system, which recreates the fragment after a configuration change: it shows the tree
     * with no category ticked until its screen puts a loaded one in its place.
     */
    public PublishCategoriesFragment() {
        this(new ArrayList<KMSPublishCategory>(), null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_publish_categories;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass call comes first because every view below is looked up in mContainer,
        // which this class reads but never assigns.
        super.onCreateView(inflater, container, savedInstanceState);

        // Unchecked cast of the gallery list held by the application.
        mAllGalleries = (List<KMSGallery>) mApp.getAllGalleries().getObjects();

        mTreeContainerView = mContainer.findViewById(R.id.category_tree_container);

        // The tree is built before the recent adapter is created, so the adapter is given an
        // already-filled mTreeNodesMap.
        buildAndDrawTree();

        mRecentContainer = mContainer.findViewById(R.id.recent_container);
        mRecentMore = mContainer.findViewById(R.id.recent_more);
        mRecentMore.setTextColor(Utils.getAppColor(getContext()));

        mRecentMore.setText(getString(R.string.recent_more));

        mSearchView = mContainer.findViewById(R.id.publish_search_view);
        mSearchResultContainer = mContainer.findViewById(R.id.search_results_view);
        mCategoriesContainer = mContainer.findViewById(R.id.categories_container);
        mSearchEmptyContainer = mContainer.findViewById(R.id.search_empty_container);
        mSearchTreeContainerView = mContainer.findViewById(R.id.search_category_tree_container);
        mSearchNoResultText = mContainer.findViewById(R.id.search_empty_text);
        mAllCategories = mContainer.findViewById(R.id.all_categories);
        mAllCategories.setText(getString(R.string.all_categories));

        if (mRecentCategoriesList != null && !mRecentCategoriesList.isEmpty()) {

            mRecentContainer.setVisibility(View.VISIBLE);

            // The short list shows two items, so a list of one or two is already complete and the
            // toggle is hidden. With three items, two are shown and the toggle reveals the third.
            if (mRecentCategoriesList.size() < 3) {

                mRecentMore.setVisibility(View.GONE);
            }
            mRecentCategoriesAdapter = new PublishCategoriesListAdapter(getActivity(), mRecentCategoriesList, mTreeNodesMap, null, new PublishCategoriesListAdapter.ItemCheckedListener() {
                @Override
                public void onItemCheckedListener(String id, boolean isChecked) {

                    // Each recent id must match a gallery in mTreeNodesMap; otherwise get returns
                    // null and setSelected throws.
                    mTreeNodesMap.get(id).setSelected(isChecked);

                    if (mCategoryCheckedListener != null) {

                        mCategoryCheckedListener.onCategoryChecked();
                    }
                    // Redraws the main tree so the change made in the recent list shows there as
                    // well.
                    onSearchItemChange();
                }
            });
            // Starts with the two-item short list; -1 below lifts the limit.
            mRecentCategoriesAdapter.limitSize(2);

            RecyclerView recyclerView = mContainer.findViewById(R.id.recent_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(mRecentCategoriesAdapter);

            // Toggles between the short and the full recent list
            mRecentMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The label itself holds the state: if it still reads the "more" text, the
                    // list is currently short.
                    if (mRecentMore.getText().equals(getString(R.string.recent_more))) {

                        mRecentMore.setText(getString(R.string.recent_less));
                        mRecentCategoriesAdapter.limitSize(-1);
                        mRecentCategoriesAdapter.notifyDataSetChanged();
                    } else {
                        mRecentMore.setText(getString(R.string.recent_more));
                        mRecentCategoriesAdapter.limitSize(2);
                        mRecentCategoriesAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        initSearchView();

        mTreeContainerView.requestFocus();
        return mContainer;
    }

    private void buildAndDrawTree() {

        // A null filter builds the full tree without search highlighting in the item holders.
        mRoot = buildTree(mAllGalleries, mCategoriesForPublish, null);
        mMainTreeView = new AndroidTreeView(getContext(), mRoot);
        mMainTreeView.setDefaultAnimation(true);
        mMainTreeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
        mMainTreeView.setDefaultViewHolder(GalleryTreeItemHolder.class);

        // Callers that redraw must empty the container first, as onSearchItemChange does;
        // otherwise the trees stack up.
        mTreeContainerView.addView(mMainTreeView.getView());
    }

    /**
     * Works in two passes. The first creates one node per gallery, valued with the gallery and its
     * matching publish category or null. The second attaches each node under its parent's node, or
     * at the top level when the parent id names no gallery. For example, B with parent A goes
     * under A, while A, whose parent is not a gallery, becomes a root. A repeated gallery id
     * overwrites the earlier node, and sibling order follows HashMap iteration, not the input
     * order.
     */
    private TreeNode buildTree(List<KMSGallery> galleries, List<KMSPublishCategory> publishCategories, String filter) {
        TreeNode tree = TreeNode.root();
        List<TreeNode> rootGalleries = new ArrayList<>();
        // A side effect on the shared field: every caller of buildTree replaces the map that the
        // rest of the class reads.
        mTreeNodesMap = new HashMap<>();
        HashMap<String, KMSGallery> galleriesHashMap = new HashMap<>();
        HashMap<String, KMSPublishCategory> publishCategoriesHashMap = new HashMap<>();

        for (KMSPublishCategory category : publishCategories) {

            publishCategoriesHashMap.put(category.getId(), category);
        }

        for (KMSGallery gallery : galleries) {

            String id = gallery.getId();
            galleriesHashMap.put(id, gallery);
            TreeNode node = new TreeNode(new Pair<>(gallery, publishCategoriesHashMap.get(id)));

            mTreeNodesMap.put(id, node);
        }

        // Galleries whose parent is not in the map become top-level nodes
        for (String id : mTreeNodesMap.keySet()) {

            TreeNode child = mTreeNodesMap.get(id);
            // Each build creates fresh holders that carry the filter and report changes to this
            // fragment.
            child.setViewHolder(new GalleryTreeItemHolder(getContext(), filter, this));
            KMSGallery gallery = galleriesHashMap.get(id);
            String parentId = gallery.getParentId();
            TreeNode parentNode = mTreeNodesMap.get(parentId);

            if (parentNode == null) {

                rootGalleries.add(child);
            } else {

                parentNode.addChild(child);
            }
        }
        tree.addChildren(rootGalleries);

        return tree;
    }

    /**
     * Before the tree has been drawn, this returns an empty list. Afterwards, an id counts as
     * selected only if its paired category exists and reports a true publish status; the node's
     * own selected flag is not read.
     */
    public List<String> getSelectedCategories() {

        List<String> selectedCategories = new ArrayList<>();

        if (mMainTreeView != null) {

            for (String id : mTreeNodesMap.keySet()) {

                TreeNode node = mTreeNodesMap.get(id);
                KMSPublishCategory category = ((Pair<KMSGallery, KMSPublishCategory>) node.getValue()).second;

                if (category != null && category.isPublishStatus()) {

                    selectedCategories.add(id);
                }
            }
        }

        return selectedCategories;
    }

    public void initSearchView() {

        mSearchView.setHint(getString(R.string.find_in_categories));

        mSearchView.setSearchListener(new KMSSearchView.SearchListener() {
            @Override
            public void onTextChangedListener(String text, int length) {


                // Clearing the text restores the full tree and hides both search views.
                if (length == 0) {

                    mCategoriesContainer.setVisibility(View.VISIBLE);
                    mSearchResultContainer.setVisibility(View.GONE);
                    mSearchEmptyContainer.setVisibility(View.GONE);
                } else {

                    mCategoriesContainer.setVisibility(View.GONE);

                    List<KMSGallery> filteredGalleries = new ArrayList<>();

                    // Every gallery is checked, including nested ones, and the matches are shown
                    // flat without their parents.
                    for (int i = 0; i < mAllGalleries.size(); i++) {

                        KMSGallery gallery = mAllGalleries.get(i);
                        String name = gallery.getName();

                        // Both sides are lowercased, so the match ignores case.
                        if (name.toLowerCase().contains(text.toLowerCase())) {

                            filteredGalleries.add(gallery);
                        }
                    }

                    if (filteredGalleries.isEmpty()) {

                        mSearchEmptyContainer.setVisibility(View.VISIBLE);
                        mSearchResultContainer.setVisibility(View.GONE);
                        mCategoriesContainer.setVisibility(View.GONE);
                        // Puts the typed text into the "nothing found" message.
                        mSearchNoResultText.setText(String.format(getString(R.string.search_nothing_found_for), text));
                    } else {

                        mSearchResultContainer.setVisibility(View.VISIBLE);
                        mSearchEmptyContainer.setVisibility(View.GONE);
                    }

                    // The search tree is rebuilt on every text change, even when nothing matched,
                    // in which case it is an empty root.
                    mSearchTreeContainerView.removeAllViews();
                    mSearchRoot = buildSearchForest(filteredGalleries, text);
                    mSearchTreeView = new AndroidTreeView(getContext(), mSearchRoot);
                    mSearchTreeView.setDefaultAnimation(true);
                    mSearchTreeView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                    mSearchTreeView.setDefaultViewHolder(GalleryTreeItemHolder.class);

                    mSearchTreeContainerView.addView(mSearchTreeView.getView());
                }
            }

            @Override
            public void onCancelPressedListener() {

                Utils.closeKeyboard(getActivity());
            }

            @Override
            public void onEnterPressed(String text) {

                Utils.closeKeyboard(getActivity());
            }
        });

        // The listener is told once at setup, before the user has changed anything.
        if (mCategoryCheckedListener != null) {

            mCategoryCheckedListener.onCategoryChecked();
        }
    }

    /**
     * Each match becomes a top-level clone without children. The lookup always finds a node,
     * because the matches come from the same gallery list the main map was built from.
     */
    private TreeNode buildSearchForest(List<KMSGallery> galleries, String filter) {

        TreeNode searchRoot = TreeNode.root();
        List<TreeNode> searchGalleries = new ArrayList<>();

        for (KMSGallery gallery : galleries) {

            String id = gallery.getId();
            TreeNode child = mTreeNodesMap.get(id);
            TreeNode clone = cloneNode(child, filter);

            searchRoot.addChild(clone);
        }
        searchRoot.addChildren(searchGalleries);


        return searchRoot;
    }


    private TreeNode cloneNode(TreeNode node, String filter) {

        // Only the value is copied, and it is the same Pair object as in the main node, so the
        // gallery and category are shared. The clone has no children.
        TreeNode clone = new TreeNode(node.getValue());
        clone.setViewHolder(new GalleryTreeItemHolder(getContext(), filter, this));

        return clone;
    }

    @Override
    public void onSearchItemChange() {

        mTreeContainerView.removeAllViews();
        buildAndDrawTree();
    }

    @Override
    public void onItemChange() {

        // The recent adapter exists only when the fragment was given a non-empty recent list.
        if (mRecentCategoriesAdapter != null) {

            mRecentCategoriesAdapter.notifyDataSetChanged();
        }
    }
}
