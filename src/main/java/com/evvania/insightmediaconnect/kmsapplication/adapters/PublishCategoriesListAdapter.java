/*
 * Binds KMSPublishCategory items to checkbox rows, looking each id up in mNodesById so that name
 * and check state come from the node's Pair value where a node exists. Matches of mFilter in the
 * name are bolded. A checkbox change writes into the category object and then reports the id to
 * the ItemCheckedListener. limitSize only changes what getItemCount returns, so the caller has to
 * notify the adapter for the change to show.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGallery;
import com.evvania.insightmediaconnect.kmssdk.Models.Publish.KMSPublishCategory;
import com.unnamed.b.atv.model.TreeNode;

import java.util.HashMap;
import java.util.List;

/**
 * Checkbox rows for categories (the recent ones). A row shows the gallery of the tree node with the
 * same id; its check state is that node's publish category, so it follows the tree. limitSize caps
 * the rows shown (-1 shows all).
 */
public class PublishCategoriesListAdapter extends RecyclerView.Adapter<PublishCategoriesListAdapter.ViewHolder> {

    private final Context mContext;
    private final List<KMSPublishCategory> mItems;
    private final HashMap<String, TreeNode> mNodesById;
    private final String mFilter;
    private final ItemCheckedListener mListener;
    /**
     * Any negative value means no cap, as getItemCount treats every value below zero the same way.
     */
    private int mLimit = -1;

    public PublishCategoriesListAdapter(Context context, List<KMSPublishCategory> items, HashMap<String, TreeNode> nodesById,
                                        String filter, ItemCheckedListener listener) {
        mContext = context;
        mItems = items;
        mNodesById = nodesById;
        mFilter = filter;
        mListener = listener;
    }

    public void limitSize(int limit) {
        mLimit = limit;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.publish_category_item, parent, false));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        KMSPublishCategory item = mItems.get(position);
        // With no node for the id, value stays null and the row falls back to the item's id as its
        // name and to the item itself for its check state.
        TreeNode node = mNodesById.get(item.getId());
        Pair<KMSGallery, KMSPublishCategory> value = node == null ? null : (Pair<KMSGallery, KMSPublishCategory>) node.getValue();
        // A node whose Pair has a null second still supplies the gallery name, but the check state
        // then comes from the item.
        final KMSPublishCategory category = value != null && value.second != null ? value.second : item;

        // value.first is used unchecked, so it must be non-null for every node's Pair.
        String name = value != null ? value.first.getName() : item.getId();
        SpannableString text = new SpannableString(name);
        // The match ignores case and only the first one is bolded: filter "lab" in "Science Lab"
        // starts at 8 and bolds characters 8 to 11; with no filter start stays -1.
        int start = mFilter == null || mFilter.isEmpty() ? -1 : name.toLowerCase().indexOf(mFilter.toLowerCase());
        if (start >= 0) {
            text.setSpan(new StyleSpan(Typeface.BOLD), start, start + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.name.setText(text);

        // Cleared before setChecked so that binding a recycled row doesn't fire the previous row's
        // listener and overwrite that row's category.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(category.isPublishStatus());
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set before the listener runs, so a listener that reads the category already sees
                // the new state.
                category.setPublishStatus(isChecked);
                mListener.onItemCheckedListener(category.getId(), isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A limit of 5 shows 5 rows out of 12 items, and 3 rows when there are only 3 items.
        return mLimit < 0 ? mItems.size() : Math.min(mLimit, mItems.size());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.category_check);
            name = itemView.findViewById(R.id.category_name);
        }
    }

    public interface ItemCheckedListener {
        void onItemCheckedListener(String id, boolean isChecked);
    }
}
