/*
 * Shows the comments KMSApplication holds for its current entry, which this screen reads once and
 * never reloads, and lets a user whose access allows it post a new one. A posted comment is added
 * at the top of the list without refetching, and the empty text is shown only while the list has
 * no rows.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSCommentsController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSBaseModel;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSComment;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSCommentsList;

/**
 * The comments of the application's current entry, from the list the options dialog stored. A
 * user allowed to post can add one.
 */
public class CommentsActivity extends KMSActivity {

    private ViewGroup mCommentsList;
    private TextView mEmptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.screen_comments_title));
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // May be null; the name then shows blank and the add section stays hidden, since posting
        // needs the entry's id.
        final KMSEntry entry = KMSApplication.get().getCurrentEntry();
        TextView entryName = findViewById(R.id.comments_entry_name);
        entryName.setText(entry != null ? entry.getName() : "");

        mCommentsList = findViewById(R.id.comments_list);
        mEmptyText = findViewById(R.id.comments_empty_text);
        KMSCommentsList comments = KMSApplication.get().getCurrentCommentsList();
        if (comments != null && comments.getObjects() != null) {
            // Rows are appended in the stored order; each object is cast to KMSComment, so the
            // list must hold only comments.
            for (KMSBaseModel comment : comments.getObjects()) {
                addCommentView((KMSComment) comment, -1);
            }
        }
        mEmptyText.setVisibility(mCommentsList.getChildCount() == 0 ? View.VISIBLE : View.GONE);

        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        // Posting needs all three: an entry, a known user access and its post permission;
        // otherwise the add container keeps the visibility the layout gave it.
        if (entry != null && userAccess != null && userAccess.isUserAllowedToPostComments()) {
            findViewById(R.id.comments_add_container).setVisibility(View.VISIBLE);
            final EditText input = findViewById(R.id.comments_input);
            findViewById(R.id.comments_send_button).setOnClickListener(v -> {
                // Whitespace is trimmed, so "  hi " is sent as "hi" and a blank input sends
                // nothing.
                String text = input.getText().toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                if (!hasConnection()) {
                    showNoConnectionSnackbar();
                    return;
                }
                // The input is cleared only on success, so after a failure the user's text stays
                // for another try.
                KMS.getInstance(this).getCommentsController().addComment(entry.getId(), text, new KMSCommentsController.OnAddCommentListener() {
                    @Override
                    public void onAddCommentCompleted(KMSComment comment) {
                        input.setText("");
                        // Index 0 puts the new comment above the stored ones, keeping the list
                        // newest first.
                        addCommentView(comment, 0);
                        mEmptyText.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAddCommentFailed() {
                        Utils.generateAlert(CommentsActivity.this, R.string.screen_failed_to_add_comment);
                    }
                });
            });
        }
    }

    /**
     * Adds the comment's row at index (-1 at the end); the list is newest first.
     */
    private void addCommentView(KMSComment comment, int index) {
        // Inflated with the list as parent for its layout params but not attached, since addView
        // attaches it at the given index; ViewGroup.addView treats -1 as the end.
        View view = getLayoutInflater().inflate(R.layout.comment_item, mCommentsList, false);
        ((TextView) view.findViewById(R.id.comment_author)).setText(comment.getUserDisplayName() + " | "
                + Utils.getFormatterTimePassedFromDate(comment.getCreatedAt(), this));
        ((TextView) view.findViewById(R.id.comment_text)).setText(comment.getText());
        // The author line reads the display name, a bar, then how long ago the comment was made.
        mCommentsList.addView(view, index);
    }
}
