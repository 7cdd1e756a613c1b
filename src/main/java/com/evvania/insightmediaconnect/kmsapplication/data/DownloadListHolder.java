/*
 * Keeps one process-wide instance. It tracks in-progress downloads in memory, and completed ones
 * as files plus JSON records in a private SharedPreferences file keyed by entry id. A completed
 * download counts only while its file exists, so getDownloadedEntries turns each stored record
 * back into a KMSEntry and drops those whose file is gone. The in-progress set isn't stored and
 * starts empty in each process.
 */
package com.evvania.insightmediaconnect.kmsapplication.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which entries are downloading and which are downloaded. A download is the file
 * <filesDir>/<entryId>.mp4 (.jpeg for an image); the entry itself is kept in preferences so the
 * downloads list can show it offline.
 */
public class DownloadListHolder {

    private static final String PREFS_NAME = "downloaded_entries";
    private static final DownloadListHolder sInstance = new DownloadListHolder();

    /**
     * A synchronized set, so adds, removes and lookups from different threads don't corrupt it.
     */
    private final Set<String> mDownloading = Collections.synchronizedSet(new HashSet<String>());

    public static DownloadListHolder getInstance() {
        return sInstance;
    }

    public static File getFile(Context context, KMSEntry entry) {
        // mediaType 2 gives .jpeg and any other value gives .mp4; an entry with id abc and
        // mediaType 1 maps to abc.mp4 in the files directory.
        return new File(context.getFilesDir(), entry.getId() + (entry.getMediaType() == 2 ? ".jpeg" : ".mp4"));
    }

    public boolean isDownloading(String entryId) {
        return mDownloading.contains(entryId);
    }

    public void setDownloading(String entryId, boolean downloading) {
        if (downloading) {
            mDownloading.add(entryId);
        } else {
            mDownloading.remove(entryId);
        }
    }

    public boolean isDownloaded(Context context, KMSEntry entry) {
        // Depends only on the file, not on whether a preferences record exists.
        return getFile(context, entry).exists();
    }

    public void addDownloadedEntry(Context context, KMSEntry entry) {
        JSONObject json = new JSONObject();
        try {
            // getDownloadedEntries hands exactly this object to initWithJson, so these key names
            // have to be the ones that method reads.
            json.put("id", entry.getId()).put("name", entry.getName()).put("description", entry.getDescription())
                    .put("displayName", entry.getDisplayName()).put("thumbnailUrl", entry.getThumbnailUrl())
                    .put("tags", entry.getTags()).put("createdAt", entry.getCreatedAt()).put("duration", entry.getDuration())
                    .put("mediaType", entry.getMediaType()).put("type", entry.getType()).put("status", entry.getStatus());
        } catch (JSONException e) {
            // When building the JSON fails no record is written, and an existing file for the
            // entry won't appear in the downloads list.
            return;
        }
        // Keyed by entry id, so saving the same entry again replaces its record; apply writes in
        // the background.
        getPrefs(context).edit().putString(entry.getId(), json.toString()).apply();
    }

    public void deleteDownloadedEntry(Context context, KMSEntry entry) {
        // The delete result is ignored, and the record is removed either way.
        getFile(context, entry).delete();
        getPrefs(context).edit().remove(entry.getId()).apply();
    }

    /** The downloaded entries whose file is still there. */
    public List<KMSEntry> getDownloadedEntries(Context context) {
        List<KMSEntry> entries = new ArrayList<>();
        for (Map.Entry<String, ?> stored : getPrefs(context).getAll().entrySet()) {
            try {
                KMSEntry entry = new KMSEntry();
                // The cast relies on every value in this preferences file being a string, as
                // addDownloadedEntry writes them.
                entry.initWithJson(new JSONObject((String) stored.getValue()));
                if (isDownloaded(context, entry)) {
                    entries.add(entry);
                }
            } catch (JSONException e) {
                // An unreadable record is left out.
            }
        }
        return entries;
    }

    private SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
