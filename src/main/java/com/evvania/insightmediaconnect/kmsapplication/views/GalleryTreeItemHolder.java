/*
 * Builds the row view for one tree node whose value pairs a gallery with its publish category,
 * where a null category marks a gallery that cannot be published to. createNodeView inflates the
 * row, sets the arrow from the node's leaf and expanded state, bolds the first case-insensitive
 * match of the filter in the name, and wires the checkbox. A checkbox change writes the category's
 * publish status and the node's selection before the listener is told. toggle reuses the arrow
 * saved by createNodeView, so createNodeView must run first.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGallery;
import com.evvania.insightmediaconnect.kmssdk.Models.Publish.KMSPublishCategory;
import com.unnamed.b.atv.model.TreeNode;

/**
 * A gallery row of the publish tree: an expand arrow, a checkbox for galleries that can be
 * published to, and the name with the search text in bold. Checking flips the category's publish
 * status and tells the listener: onItemChange in the main tree, onSearchItemChange for search
 * copies (filter set).
 */
public class GalleryTreeItemHolder extends TreeNode.BaseNodeViewHolder<Pair<KMSGallery, KMSPublishCategory>> {

    /**
     * Null means the main tree. Any non-null value, even an empty one, sends checkbox changes to
     * onSearchItemChange.
     */
    private final String mFilter;
    private final onCBToggleListener mListener;
    /**
     * Saved by createNodeView and read by toggle, so one holder serves one node view.
     */
    private TextView mArrow;

    public GalleryTreeItemHolder(Context context, String filter, onCBToggleListener listener) {
        super(context);
        mFilter = filter;
        mListener = listener;
    }

    @Override
    public View createNodeView(final TreeNode node, Pair<KMSGallery, KMSPublishCategory> value) {
        View view = LayoutInflater.from(context).inflate(R.layout.gallery_tree_item, null, false);
        mArrow = view.findViewById(R.id.tree_item_arrow);
        // INVISIBLE rather than GONE keeps the arrow's space, so leaf names keep the same indent
        // as the names of expandable rows.
        mArrow.setVisibility(node.isLeaf() ? View.INVISIBLE : View.VISIBLE);
        toggle(node.isExpanded());

        String name = value.first.getName();
        SpannableString text = new SpannableString(name);
        // Both strings are lowercased, so the match ignores case. For example, name "Sales Videos"
        // and filter "vid" give start 6, and characters 6 to 9 ("Vid") turn bold. A null or empty
        // filter gives -1, so nothing is bolded.
        int start = mFilter == null || mFilter.isEmpty() ? -1 : name.toLowerCase().indexOf(mFilter.toLowerCase());
        if (start >= 0) {
            text.setSpan(new StyleSpan(Typeface.BOLD), start, start + mFilter.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) view.findViewById(R.id.tree_item_name)).setText(text);

        final KMSPublishCategory category = value.second;
        CheckBox checkBox = view.findViewById(R.id.tree_item_check);
        checkBox.setVisibility(category == null ? View.INVISIBLE : View.VISIBLE);
        if (category != null) {
            // The saved status is applied before the listener is attached, so restoring it does
            // not fire onCheckedChanged or notify anyone.
            checkBox.setChecked(category.isPublishStatus());
            // The node's selection mirrors the publish status from the start, so tree-level
            // selection queries agree with the checkboxes.
            node.setSelected(category.isPublishStatus());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    category.setPublishStatus(isChecked);
                    node.setSelected(isChecked);
                    // Only a null filter counts as the main tree. An empty search string still
                    // reports through onSearchItemChange.
                    if (mFilter == null) {
                        mListener.onItemChange();
                    } else {
                        mListener.onSearchItemChange();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void toggle(boolean active) {
        // Shows one arrow glyph while expanded and another while collapsed.
        mArrow.setText(active ? "\u25BE" : "\u25B8");
    }

    public interface onCBToggleListener {
        void onSearchItemChange();

        void onItemChange();
    }
}
