/*
 * Runs a screen's upload flow in three steps. startUploadFlow stores the media type and then
 * either asks for storage permission or opens the picker. The activity must pass permission
 * results to onRequestPermissionsResult, which restarts the flow once access is granted.
 * OnGetMediaFinished, registered as the picker's listener, queues the picked uri with the stored
 * type.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evvania.insightmediaconnect.kmsapplication.interfaces.OnGetVideoListener;
import com.evvania.insightmediaconnect.kmsapplication.services.UploadMediaService;

/**
 * The upload flow of a screen: asks for storage access where needed, opens the media picker
 * (request 1300, whose result the activity hands to MediaPicker.getMediaUriFromResult) and queues
 * the picked file with UploadMediaService.
 */
public class UploadHelper implements OnGetVideoListener {

    public static final int PICK_MEDIA_REQUEST_CODE = 1300;
    public static final int STORAGE_PERMISSION_REQUEST_CODE = 1301;

    private final Activity mActivity;
    private FileUtils.MediaType mMediaType;

    public UploadHelper(Activity activity) {
        mActivity = activity;
    }

    public void startUploadFlow(FileUtils.MediaType mediaType) {
        mMediaType = mediaType;
        // Checked only below API 33, where reading shared storage depends on
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
            // Stops without opening the picker; the flow resumes only through
            // onRequestPermissionsResult.
            return;
        }
        Intent intent = MediaPicker.getPickMediaIntent(mActivity, true, mediaType, this);
        // When no intent is returned, nothing is launched and the flow ends here.
        if (intent != null) {
            mActivity.startActivityForResult(intent, PICK_MEDIA_REQUEST_CODE);
        }
    }

    /** Goes on with the flow once storage access was granted. */
    public void onRequestPermissionsResult(int requestCode) {
        // A null mMediaType means startUploadFlow never ran; if the permission was denied the flow
        // ends without asking again.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && mMediaType != null && ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            startUploadFlow(mMediaType);
        }
    }

    @Override
    public void OnGetMediaFinished(Uri uri) {
        // A null uri uploads nothing.
        if (uri != null) {
            UploadMediaService.upload(mActivity, uri, mMediaType);
        }
    }
}
