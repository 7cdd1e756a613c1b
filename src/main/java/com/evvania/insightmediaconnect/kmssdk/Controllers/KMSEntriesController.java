/*
 * Maps each entry operation to one request path on KMS, or to an upload for media, and adapts the
 * response. JSON objects become KMSEntry or KMSEntriesList models, numbers become ints, booleans
 * and strings are passed through, and category arrays become lists of KMSPublishCategory. Private
 * helpers share the work for the list paths, like and unlike, and the category paths. Errors reach
 * the listener as a plain failure, except in getEntry, which reports whether the code was
 * NOT_FOUND, and checkIsEntryLive, which reports not live.
 */
package com.evvania.insightmediaconnect.kmssdk.Controllers;

import android.net.Uri;

import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSEntriesList;
import com.evvania.insightmediaconnect.kmssdk.Models.Publish.KMSPublishCategory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry requests. Every callback comes on the main thread.
 */
public class KMSEntriesController extends KMSBaseController {

    public KMSEntriesController(KMS kms) {
        super(kms);
    }

    /**
     * Fetches the entry fresh, with a new player KS. onGetEntryFailed(true) means the entry is
     * gone.
     */
    public void getEntry(String entryId, KMSFilter filter, final OnGetEntryListener listener) {
        mKms.request("entry/get", params("entryId", entryId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                listener.onGetEntryCompleted(entry(result));
            }

            @Override
            public void onError(String code) {
                // Only the exact code "NOT_FOUND" gives true. Any other error code gives false.
                listener.onGetEntryFailed("NOT_FOUND".equals(code));
            }
        });
    }

    /**
     * The signed-in user's viewing history, latest first.
     */
    public void getMyHistory(KMSFilter filter, OnGetEntryListListener listener) {
        // Sends only paging parameters, as do getMyMedia and getWatchLater.
        getEntryList("entry/history", params(filter), listener);
    }

    /**
     * The signed-in user's own entries, newest first.
     */
    public void getMyMedia(KMSFilter filter, OnGetEntryListListener listener) {
        getEntryList("entry/myMedia", params(filter), listener);
    }

    /**
     * The signed-in user's watch-later list, last added first.
     */
    public void getWatchLater(KMSFilter filter, OnGetEntryListListener listener) {
        getEntryList("entry/watchLater", params(filter), listener);
    }

    /**
     * Entries whose name, description or tags contain text.
     */
    public void searchEntries(String text, KMSFilter filter, OnGetEntryListListener listener) {
        // Sends text next to the filter's page and pageSize. A null text is left out of the
        // request.
        getEntryList("entry/search", params(filter, "text", text), listener);
    }

    /**
     * Up to a page of entries in random order whose duration in seconds lies within the bounds.
     */
    public void getRandomEntries(int upperDurationSec, int lowerDurationSec, KMSFilter filter, OnGetEntryListListener listener) {
        // The upper bound comes first. For example, getRandomEntries(300, 60, filter, l) sends
        // upperDuration 300, lowerDuration 60, page and pageSize.
        getEntryList("entry/random", params(filter, "upperDuration", upperDurationSec, "lowerDuration", lowerDurationSec), listener);
    }

    public void like(String entryId, OnLikeListener listener) {
        // Like and unlike share sendLike and differ only in the request path.
        sendLike("entry/like", entryId, listener);
    }

    public void unlike(String entryId, OnLikeListener listener) {
        sendLike("entry/unlike", entryId, listener);
    }

    public void addToWatchLater(String entryId, final OnAddToWatchLaterListener listener) {
        mKms.request("entry/addToWatchLater", params("entryId", entryId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                // The response is a number, passed on as an int userEntryId. removeFromWatchLater
                // takes this id, not the entry id.
                listener.onAddToWatchLaterCompleted(((Number) result).intValue());
            }

            @Override
            public void onError(String code) {
                listener.onAddToWatchLaterFailed();
            }
        });
    }

    public void removeFromWatchLater(int userEntryId, final OnRemoveFromWatchLaterListener listener) {
        // The record is identified by the userEntryId from addToWatchLater.
        mKms.request("entry/removeFromWatchLater", params("userEntryId", userEntryId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                listener.onRemoveFromWatchLaterCompleted();
            }

            @Override
            public void onError(String code) {
                listener.onRemoveFromWatchLaterFailed();
            }
        });
    }

    /**
     * Polled for live entries; answers whether the stream is on air.
     */
    public void checkIsEntryLive(KMSEntry entry, final OnCheckIsLiveListener listener) {
        mKms.request("entry/isLive", params("entryId", entry.getId()), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                // Only a Boolean true counts as live; null, a string or any other value gives
                // false.
                listener.onCheckIsLiveComplete(Boolean.TRUE.equals(result));
            }

            @Override
            public void onError(String code) {
                // An error reports not live instead of a separate failure, so a poller sees an
                // error the same way as off air.
                listener.onCheckIsLiveComplete(false);
            }
        });
    }

    /**
     * The address of the entry's file for downloading.
     */
    public void getDownloadUrl(String entryId, final OnGetDownloadUrlListener listener) {
        mKms.request("entry/downloadUrl", params("entryId", entryId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                // The response is cast to a String and passed on unchanged.
                listener.onGetDownloadUrlCompleted((String) result);
            }

            @Override
            public void onError(String code) {
                listener.onGetDownloadUrlFailed();
            }
        });
    }

    /**
     * Changes the entry's name and description (owner only).
     */
    public void updateEntry(String entryId, String name, String description, final OnUpdateEntryListener listener) {
        // A null name or description is left out of the request by putOpt. The response object is
        // parsed as the updated entry.
        mKms.request("entry/update", params("entryId", entryId, "name", name, "description", description), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                listener.onUpdateEntryCompleted(entry(result));
            }

            @Override
            public void onError(String code) {
                listener.onUpdateEntryFailed();
            }
        });
    }

    public void deleteEntry(String entryId, final OnDeleteEntryListener listener) {
        mKms.request("entry/delete", params("entryId", entryId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                listener.onDeleteEntryCompleted();
            }

            @Override
            public void onError(String code) {
                listener.onDeleteEntryFailed();
            }
        });
    }

    /**
     * One publish category per gallery; isPublishStatus() tells whether the entry is published
     * there.
     */
    public void getEntryCategories(String entryId, OnGetPublishCategoriesListener listener) {
        sendCategories("entry/categories", params("entryId", entryId), listener);
    }

    /**
     * Publishes the entry to exactly these categories (owner only) and answers with the new state.
     */
    public void publishEntry(String entryId, List<String> categoryIds, OnGetPublishCategoriesListener listener) {
        // The id list becomes a JSON array. For example, ids c1 and c2 send
        // "categoryIds":["c1","c2"], and an empty list sends an empty array.
        sendCategories("entry/publish", params("entryId", entryId, "categoryIds", new JSONArray(categoryIds)), listener);
    }

    /**
     * Uploads a file (file: or content: uri) as a new entry of the signed-in user. mediaType: 1
     * video, 2 image, 5 audio.
     */
    public void uploadMedia(Uri uri, String name, int mediaType, final OnUploadMediaListener listener) {
        mKms.upload("media/upload", params("name", name, "mediaType", mediaType, "fileName", uri.getLastPathSegment()), uri,
                new KMS.OnResponseListener() {
                    @Override
                    public void onResponse(Object result) {
                        listener.onUploadMediaCompleted(entry(result));
                    }

                    @Override
                    public void onError(String code) {
                        listener.onUploadMediaFailed();
                    }
                });
    }

    /**
     * Shared by the five list methods. It parses the response object as a KMSEntriesList.
     */
    private void getEntryList(String path, JSONObject params, final OnGetEntryListListener listener) {
        mKms.request(path, params, new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                KMSEntriesList list = new KMSEntriesList();
                list.initWithJson((JSONObject) result);
                listener.onGetEntryListCompleted(list);
            }

            @Override
            public void onError(String code) {
                listener.onGetEntryListFailed();
            }
        });
    }

    private void sendLike(String path, String entryId, final OnLikeListener listener) {
        mKms.request(path, params("entryId", entryId), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                // Unlike the other methods, like and unlike accept a null listener. The response
                // number is passed on as the like count.
                if (listener != null) {
                    listener.onLikeCompleted(((Number) result).intValue());
                }
            }

            @Override
            public void onError(String code) {
                if (listener != null) {
                    listener.onLikeFailed();
                }
            }
        });
    }

    private void sendCategories(String path, JSONObject params, final OnGetPublishCategoriesListener listener) {
        mKms.request(path, params, new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                // A missing "objects" array gives an empty list, not a failure. The categories
                // keep the server's order.
                JSONArray objects = ((JSONObject) result).optJSONArray("objects");
                List<KMSPublishCategory> categories = new ArrayList<>();
                for (int i = 0; objects != null && i < objects.length(); i++) {
                    KMSPublishCategory category = new KMSPublishCategory();
                    category.initWithJson(objects.optJSONObject(i));
                    categories.add(category);
                }
                listener.onGetPublishCategoriesCompleted(categories);
            }

            @Override
            public void onError(String code) {
                listener.onGetPublishCategoriesFailed();
            }
        });
    }

    /**
     * Casts the response to a JSON object and parses it. getEntry, updateEntry and uploadMedia all
     * use it.
     */
    private static KMSEntry entry(Object json) {
        KMSEntry entry = new KMSEntry();
        entry.initWithJson((JSONObject) json);
        return entry;
    }

    public interface OnGetEntryListListener {
        void onGetEntryListCompleted(KMSEntriesList entryList);

        void onGetEntryListFailed();
    }

    /**
     * removed is true only when the error code was NOT_FOUND.
     */
    public interface OnGetEntryListener {
        void onGetEntryCompleted(KMSEntry entry);

        void onGetEntryFailed(boolean removed);
    }

    public interface OnAddToWatchLaterListener {
        void onAddToWatchLaterCompleted(int userEntryId);

        void onAddToWatchLaterFailed();
    }

    public interface OnRemoveFromWatchLaterListener {
        void onRemoveFromWatchLaterCompleted();

        void onRemoveFromWatchLaterFailed();
    }

    /**
     * This controller always passes a non-null value, and false on error.
     */
    public interface OnCheckIsLiveListener {
        void onCheckIsLiveComplete(Boolean isLive);
    }

    public interface OnLikeListener {
        void onLikeCompleted(int likes);

        void onLikeFailed();
    }

    public interface OnGetDownloadUrlListener {
        void onGetDownloadUrlCompleted(String url);

        void onGetDownloadUrlFailed();
    }

    public interface OnUpdateEntryListener {
        void onUpdateEntryCompleted(KMSEntry entry);

        void onUpdateEntryFailed();
    }

    public interface OnDeleteEntryListener {
        void onDeleteEntryCompleted();

        void onDeleteEntryFailed();
    }

    public interface OnGetPublishCategoriesListener {
        void onGetPublishCategoriesCompleted(List<KMSPublishCategory> categories);

        void onGetPublishCategoriesFailed();
    }

    public interface OnUploadMediaListener {
        void onUploadMediaCompleted(KMSEntry entry);

        void onUploadMediaFailed();
    }
}
