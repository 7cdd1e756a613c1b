/*
 * Holds what one upload needs: the source Uri, its media type and name, a random id fixed at
 * construction and a mutable uploading flag. The flag decides whether the upload list shows the
 * item as uploading or waiting.
 */
package com.evvania.insightmediaconnect.kmsapplication.data;

import android.net.Uri;

import com.evvania.insightmediaconnect.kmsapplication.utils.FileUtils;

import java.util.UUID;

/**
 * One queued or running upload; its id is the "mediaUploadId" of the upload broadcasts.
 */
public class UploadMediaData {

    /**
     * A fresh UUID for each object, so two uploads of the same Uri still get different ids.
     */
    private final String mId = UUID.randomUUID().toString();
    private final Uri mUri;
    private final FileUtils.MediaType mMediaType;
    private final String mName;
    /**
     * False until set, so a new upload counts as waiting.
     */
    private boolean mUploading;

    public UploadMediaData(Uri uri, FileUtils.MediaType mediaType, String name) {
        mUri = uri;
        mMediaType = mediaType;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public Uri getUri() {
        return mUri;
    }

    public FileUtils.MediaType getMediaType() {
        return mMediaType;
    }

    public String getName() {
        return mName;
    }

    public boolean isUploading() {
        return mUploading;
    }

    public void setUploading(boolean uploading) {
        mUploading = uploading;
    }
}
