/*
 * Wraps the comment list and add requests around KMS.request. Listing builds its own paging at a
 * fixed page size, and adding sends no paging. Responses are parsed into a list model or a single
 * comment model. Errors reach the listener as a plain failure without the code.
 */
package com.evvania.insightmediaconnect.kmssdk.Controllers;

import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSComment;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSCommentsList;

import org.json.JSONObject;

/**
 * Comment requests. Every callback comes on the main thread.
 */
public class KMSCommentsController extends KMSBaseController {
    /**
     * Every list request asks for 30 comments, whatever the caller wants.
     */
    private static final int PAGE_SIZE = 30;

    public KMSCommentsController(KMS kms) {
        super(kms);
    }

    /**
     * One page of an entry's comments, newest first: those posted at or after since (seconds, 0
     * for all) whose text contains filter ("" for all).
     */
    public void getCommentsList(String entryId, long since, String filter, int page, final OnListCommentsListener listener) {
        // The page number is taken as given, so callers count pages themselves.
        KMSFilter paging = new KMSFilter();
        paging.setPage(page);
        paging.setPageSize(PAGE_SIZE);
        // For example, entryId, since 0, filter "great" and page 2 send entryId, since 0, text
        // "great", page 2 and pageSize 30. A null filter leaves text out.
        mKms.request("comment/list", params(paging, "entryId", entryId, "since", since, "text", filter), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                KMSCommentsList comments = new KMSCommentsList();
                comments.initWithJson((JSONObject) result);
                listener.onListCommentsCompleted(comments);
            }

            @Override
            public void onError(String code) {
                // The error code is dropped.
                listener.onListCommentsFailed();
            }
        });
    }

    /**
     * Posts a comment as the signed-in user.
     */
    public void addComment(String entryId, String text, final OnAddCommentListener listener) {
        // No paging is sent. The response object is parsed as the newly created comment.
        mKms.request("comment/add", params("entryId", entryId, "text", text), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                KMSComment comment = new KMSComment();
                comment.initWithJson((JSONObject) result);
                listener.onAddCommentCompleted(comment);
            }

            @Override
            public void onError(String code) {
                listener.onAddCommentFailed();
            }
        });
    }

    public interface OnListCommentsListener {
        void onListCommentsCompleted(KMSCommentsList list);

        void onListCommentsFailed();
    }

    public interface OnAddCommentListener {
        void onAddCommentCompleted(KMSComment comment);

        void onAddCommentFailed();
    }
}
