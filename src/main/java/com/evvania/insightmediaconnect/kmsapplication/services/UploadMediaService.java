/*
 * Runs a queue of uploads kept in a static list that other classes read through getUploadList.
 * upload adds the file with a display name and starts the service. Each start command calls
 * uploadNext, which returns at once while an upload is running, stops the service when the list is
 * empty, and otherwise uploads the head of the list. When the SDK answers, finishUpload removes
 * the item, clears the my-media cache, sends the finished broadcast and chains to the next item,
 * so files go one at a time until the list drains.
 */
package com.evvania.insightmediaconnect.kmsapplication.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.data.UploadMediaData;
import com.evvania.insightmediaconnect.kmsapplication.utils.FileUtils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Uploads the queued files to the portal one at a time, as new entries of the signed-in user.
 * Each upload sends the started broadcast when it begins and the finished broadcast when it ends
 * (also on failure), with its "mediaUploadId".
 */
public class UploadMediaService extends Service {

    public static final String UPLOAD_STARTED_ACTION = "com.kaltura.UploadMediaStartedBroadcast";
    public static final String UPLOAD_FINISHED_ACTION = "com.kaltura.UploadMediaFinishedBroadcast";
    public static final String EXTRA_UPLOAD_ID = "mediaUploadId";

    /**
     * Static so the queue lives independently of the service instance; copy-on-write, so an
     * iteration sees a snapshot while items are added or removed.
     */
    private static final List<UploadMediaData> sUploadList = new CopyOnWriteArrayList<>();
    /**
     * True from the start of an upload until its answer, so a start command arriving meanwhile
     * does not begin a second upload.
     */
    private boolean mUploading;

    /** The queued and running uploads, the running one first. */
    public static List<UploadMediaData> getUploadList() {
        return sUploadList;
    }

    /** Queues the file and starts the service. */
    public static void upload(Context context, Uri uri, FileUtils.MediaType mediaType) {
        // Queued before the service is started, so the resulting start command already finds the
        // item in the list.
        sUploadList.add(new UploadMediaData(uri, mediaType, getDisplayName(context, uri)));
        context.startService(new Intent(context, UploadMediaService.class));
    }

    private static String getDisplayName(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        uploadNext();
        // Not sticky: if the system kills the service it is not recreated until the next
        // startService call.
        return START_NOT_STICKY;
    }

    private void uploadNext() {
        if (mUploading) {
            return;
        }
        if (sUploadList.isEmpty()) {
            stopSelf();
            return;
        }
        // The head stays in the list until finishUpload, which is why the running upload is the
        // first item of getUploadList.
        final UploadMediaData data = sUploadList.get(0);
        mUploading = true;
        data.setUploading(true);
        sendUploadBroadcast(UPLOAD_STARTED_ACTION, data);
        // The int media type handed to uploadMedia: IMAGE and AUDIO have their own values, and
        // VIDEO falls through to the last branch.
        int mediaType = data.getMediaType() == FileUtils.MediaType.IMAGE ? 2 : data.getMediaType() == FileUtils.MediaType.AUDIO ? 5 : 1;
        KMS.getInstance(this).getEntriesController().uploadMedia(data.getUri(), data.getName(), mediaType,
                new KMSEntriesController.OnUploadMediaListener() {
                    @Override
                    public void onUploadMediaCompleted(KMSEntry entry) {
                        finishUpload(data);
                    }

                    @Override
                    public void onUploadMediaFailed() {
                        // A failure shows a toast and then takes the same finish path, so it still
                        // sends the finished broadcast and lets the queue move on.
                        Toast.makeText(UploadMediaService.this, getString(R.string.upload_failed, data.getName()), Toast.LENGTH_LONG).show();
                        finishUpload(data);
                    }
                });
    }

    private void finishUpload(UploadMediaData data) {
        // Removed before uploadNext, so the next call finds the following item at the head.
        sUploadList.remove(data);
        // Cleared before uploadNext, which would otherwise return at once and stall the queue.
        mUploading = false;
        // Done after failures too, so the next my-media fetch always goes to the server.
        MyMediaDataFetcher.getInstance().clearCache();
        sendUploadBroadcast(UPLOAD_FINISHED_ACTION, data);
        uploadNext();
    }

    private void sendUploadBroadcast(String action, UploadMediaData data) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_UPLOAD_ID, data.getId());
        sendBroadcast(intent);
    }
}
