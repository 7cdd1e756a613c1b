package com.evvania.insightmediaconnect.kmssdk.Models;

import java.util.HashMap;
import java.util.Map;

/**
 * The latest like and watch-later state of entries changed in the app, by entry id.
 */
public class KMSGlobalEntriesList {
    private static final KMSGlobalEntriesList sInstance = new KMSGlobalEntriesList();
    /**
     * Holds the entry objects themselves, not copies, so later setter calls on a stored entry show
     * through getUpdatedEntry.
     */
    private final Map<String, KMSEntry> mEntries = new HashMap<>();

    public static KMSGlobalEntriesList getInstance() {
        return sInstance;
    }

    /**
     * The stored entry with the same id, else the argument itself.
     */
    public synchronized KMSEntry getUpdatedEntry(KMSEntry entry) {
        KMSEntry updated = mEntries.get(entry.getId());
        return updated != null ? updated : entry;
    }

    public synchronized void addEntryToGlobalEntriesList(KMSEntry entry) {
        // A later entry with the same id replaces the earlier one.
        mEntries.put(entry.getId(), entry);
    }

    /**
     * Drops every stored state, e.g. when another user signs in.
     */
    public synchronized void clear() {
        mEntries.clear();
    }
}
