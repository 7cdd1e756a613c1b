/*
 * Downloads an entry in two steps. validateDownload checks the activity's connection and asks the
 * portal for a download URL, reporting either the URL or a string resource id. startDownload then
 * streams that URL into a .part file on a new thread and renames it to the entry's local file on
 * success. Progress and the end go out as broadcasts carrying the entry id, and a cancel broadcast
 * for the same id stops the copy loop. DownloadListHolder is told when the entry starts and stops
 * downloading and when it is complete.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Entry downloads: finding the file to download, and the download itself, which runs on its own
 * thread and reports by broadcast (progress, finished) keyed by "EntryId".
 */
public class DownloadUtils {

    /**
     * Needs a connection; then asks the portal for the entry's download address (errorCode is a
     * string resource).
     */
    public static void validateDownload(KMSEntry entry, KMSActivity activity, final OnValidateDownloadListener listener) {
        // Without a connection the portal is not asked, and the failure is reported at once on the
        // calling thread.
        if (!activity.hasConnection()) {
            listener.onValidateDownloadFailed(R.string.download_no_connection);
            return;
        }
        KMS.getInstance(activity).getEntriesController().getDownloadUrl(entry.getId(), new KMSEntriesController.OnGetDownloadUrlListener() {
            @Override
            public void onGetDownloadUrlCompleted(String url) {
                listener.onValidateDownloadSucceeded(url);
            }

            @Override
            public void onGetDownloadUrlFailed() {
                listener.onValidateDownloadFailed(R.string.download_not_available);
            }
        });
    }

    /**
     * Writes url into the entry's local file (see DownloadListHolder.getFile). Sends the progress
     * broadcast as the percentage grows, and the finished one at the end ("downloadCanceled" is
     * true when it was cancelled or failed); stops on the cancel broadcast for the entry.
     */
    public static void startDownload(Context context, final String url, final KMSEntry entry) {
        // Receiver registration and all broadcasts use the application context, which outlives the
        // context passed in.
        final Context appContext = context.getApplicationContext();
        final String entryId = entry.getId();
        // Written by the receiver and read by the download thread, hence atomic.
        final AtomicBoolean canceled = new AtomicBoolean();
        final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Cancel broadcasts for other entries are ignored, so each download has its own
                // receiver and stops independently.
                if (entryId.equals(intent.getStringExtra("EntryId"))) {
                    canceled.set(true);
                }
            }
        };
        appContext.registerReceiver(cancelReceiver, new IntentFilter(Utils.DOWNLOAD_CANCEL_ACTION));
        // Marked as downloading before the thread starts, so code reading the holder right after
        // this call already sees it.
        DownloadListHolder.getInstance().setDownloading(entryId, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = DownloadListHolder.getFile(appContext, entry);
                // Bytes go to a sibling .part file that becomes the target only when complete, so
                // a partial download never sits under the final name.
                File part = new File(target.getPath() + ".part");
                boolean done = false;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        // getContentLength returns -1 when the server sends no length; progress
                        // then stays 0 until the end.
                        long total = connection.getContentLength();
                        long read = 0;
                        int lastProgress = -1;
                        byte[] buffer = new byte[8192];
                        // The cancel flag is checked before each read, so a cancel stops the copy
                        // within one 8 KB buffer.
                        for (int n; !canceled.get() && (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                            read += n;
                            // Reading 8192 bytes of 819200 gives progress 1; broadcasts go out
                            // only when the whole percentage changes.
                            int progress = total > 0 ? (int) (read * 100 / total) : 0;
                            if (progress != lastProgress) {
                                lastProgress = progress;
                                Intent intent = new Intent(Utils.DOWNLOAD_PROGRESS_ACTION);
                                intent.putExtra("EntryId", entryId);
                                intent.putExtra("DownloadProgress", progress);
                                appContext.sendBroadcast(intent);
                            }
                        }
                    } finally {
                        // Runs after try-with-resources has closed both streams, whether the loop
                        // ended, was cancelled or threw.
                        connection.disconnect();
                    }
                    // A cancel, or a rename that fails, counts as not done.
                    done = !canceled.get() && part.renameTo(target);
                } catch (IOException e) {
                    // Reported below as not done.
                }
                // Success registers the entry as downloaded; any other outcome deletes the partial
                // file.
                if (done) {
                    DownloadListHolder.getInstance().addDownloadedEntry(appContext, entry);
                } else {
                    part.delete();
                }
                // Reached on success, cancel and IOException alike, so listeners learn that the
                // download stopped and the receiver is released.
                DownloadListHolder.getInstance().setDownloading(entryId, false);
                appContext.unregisterReceiver(cancelReceiver);
                Intent intent = new Intent(Utils.DOWNLOAD_FINISHED_ACTION);
                intent.putExtra("EntryId", entryId);
                // True after a cancel, a network or file error, or a failed rename.
                intent.putExtra("downloadCanceled", !done);
                appContext.sendBroadcast(intent);
            }
        }).start();
    }

    public interface OnValidateDownloadListener {
        void onValidateDownloadSucceeded(String downloadUrl);

        void onValidateDownloadFailed(int errorCode);
    }
}
