/*
 * Builds a chooser Intent for picking or capturing video, image or audio, and later turns the
 * activity result into a media Uri. getPickMediaIntent gathers one package-targeted Intent per
 * resolving activity through addIntentsToList. For images it first prepares an empty file for the
 * camera to write into, and keeps that file's Uri in the static imagePath. The listener passed in
 * is kept in the static mListener and called by getMediaUriFromResult, so getPickMediaIntent must
 * run before the result is handled. Because both fields are static and overwritten on each call,
 * only the latest request is remembered.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.interfaces.OnGetVideoListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaPicker {

    private static final String IMAGE_NAME = "_Image.jpg";
    private static final String TAG = "MediaPicker";
    private static Uri imagePath;
    private static OnGetVideoListener mListener;

    /**
     * Returns null when no activity resolves any gathered Intent, but the listener is stored
     * either way. Example: IMAGE with pick gives [gallery pick, camera capture], so the camera
     * capture becomes the chooser's main target and the gallery pick becomes an initial intent.
     */
    public static Intent getPickMediaIntent(Context context, boolean shouldIncludePick, FileUtils.MediaType mediaType, OnGetVideoListener listener) {
        List<Intent> intentList = new ArrayList<>();
        String chooserTitle = "";
        switch (mediaType) {
            case VIDEO:
                if (shouldIncludePick)
                    intentList = addIntentsToList(context, intentList, new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
                intentList = addIntentsToList(context, intentList, new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
                chooserTitle = context.getString(R.string.video_upload_chooser_title);
                break;
            case IMAGE:
                if (shouldIncludePick)
                    intentList = addIntentsToList(context, intentList, new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Runs before addIntentsToList so that every package-targeted copy made from
                // imageIntent already carries EXTRA_OUTPUT and the grant flags.
                setNewImageFile(context, imageIntent);
                intentList = addIntentsToList(context, intentList, imageIntent);
                chooserTitle = context.getString(R.string.image_upload_chooser_title);
                break;
            case AUDIO:
                if (shouldIncludePick)
                    intentList = addIntentsToList(context, intentList, new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI));
                chooserTitle = context.getString(R.string.audio_upload_chooser_title);
                break;
        }

        Intent pickMediaIntent = null;
        if (intentList.size() > 0) {
            // Removing the last Intent keeps it from appearing twice, once as the chooser target
            // and again among EXTRA_INITIAL_INTENTS.
            pickMediaIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), chooserTitle);
            pickMediaIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }
        mListener = listener;
        return pickMediaIntent;
    }

    /**
     * Adds one copy of intent per activity that can handle it, each pinned with setPackage so the
     * chooser lists every app separately. If nothing resolves, the list comes back unchanged; it
     * is the same list instance that was passed in.
     */
    private static List<Intent> addIntentsToList(Context context, List<Intent> list, Intent intent) {
        for (ResolveInfo resInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            String packageName = resInfo.activityInfo.packageName;
            Intent targetedShareIntent = new Intent(intent);
            targetedShareIntent.setPackage(packageName);
            list.add(targetedShareIntent);
            Log.d(TAG, "Intent: " + intent.getAction() + " package: " + packageName);
        }
        return list;
    }

    public static Uri getMediaUriFromResult(Context context, int resultCode, Intent result) {
        Uri selectedMedia = null;
        // A result other than RESULT_OK, such as a cancel, leaves selectedMedia null, and that
        // null still reaches the listener below.
        if (resultCode == Activity.RESULT_OK) {
            // Camera captures come back without data (or with our own file), so fall back to the prepared file
            if (result == null || result.getData() == null || result.getData().toString().endsWith(IMAGE_NAME)) {
                selectedMedia = imagePath;
            } else {
                selectedMedia = result.getData();
            }
            Log.d(TAG, "selectedMedia: " + selectedMedia);
        }
        // Called on every result, including cancellations, with whatever Uri was resolved or null.
        if (mListener != null) {
            mListener.OnGetMediaFinished(selectedMedia);
        }
        return selectedMedia;
    }

    private static void setNewImageFile(Context context, Intent intent) {
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The name is the current millisecond time plus IMAGE_NAME, for example 123_Image.jpg; the
        // endsWith check in getMediaUriFromResult relies on this suffix.
        File fileImagePath = new File(Utils.getUploadMediaPath(context), System.currentTimeMillis() + IMAGE_NAME);
        createFile(fileImagePath);
        // The authority string has to match a FileProvider declared for this app, otherwise
        // getUriForFile throws.
        Uri uriImagePath = FileProvider.getUriForFile(context, "com.evvania.insightmediaconnect.kmsapplication", fileImagePath);
        imagePath = Uri.fromFile(fileImagePath);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriImagePath);
    }

    /**
     * createNewFile returns false without throwing when the file already exists; an IOException is
     * only printed, and the caller carries on regardless.
     */
    private static void createFile(File fileImagePath) {
        try {
            fileImagePath.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
