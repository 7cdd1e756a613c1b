package com.evvania.insightmediaconnect.kmsapplication.interfaces;

import android.net.Uri;

/**
 * Receives the media picked or captured for upload; the uri is null when the pick was cancelled.
 */
public interface OnGetVideoListener {
    void OnGetMediaFinished(Uri uri);
}
