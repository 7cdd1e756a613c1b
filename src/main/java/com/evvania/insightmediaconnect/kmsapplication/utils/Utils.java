/*
 * Static helpers that the screens call directly. They cover resetting per-user caches after a
 * change of user, alert dialogs, view and text tweaks, time formatting and connectivity checks.
 * Entry actions (like, watch later, share, download) call the SDK entries controller and copy the
 * outcome into KMSGlobalEntriesList, where other screens read the latest entry state. The
 * remaining helpers handle upload lookup and storage, 360 detection and quiz attempts and
 * ordering. The class keeps no state of its own; all shared state lives in the singletons it
 * calls.
 */
package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.SettingsActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.data.UploadMediaData;
import com.evvania.insightmediaconnect.kmsapplication.services.ChannelsDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.ContinueWatchingDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.insightmediaconnect.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGlobalEntriesList;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.UserEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens.
 */
public final class Utils {

    /**
     * Intent actions match by exact string, so the code that sends these broadcasts and the code
     * that receives them must use these same constants.
     */
    public static final String DOWNLOAD_PROGRESS_ACTION = "com.kaltura.DownloadEntryProgressBroadcast";
    public static final String DOWNLOAD_FINISHED_ACTION = "com.kaltura.DownloadEntryFinishedBroadcast";
    public static final String DOWNLOAD_CANCEL_ACTION = "com.kaltura.DownloadEntryCancelBroadcast";
    /** Default SharedPreferences key of the id of the last user who signed in. */
    public static final String PREF_LAST_USER_ID = "last_user_id";

    private Utils() {
    }

    // Session

    /** Drops the cached user data (another user signed in) and fetches it again. */
    public static void clearCachedDataAndFetch() {
        // Every cache and the global entries list are cleared before any fetch starts, so no data
        // of the previous user is shown or merged into the new results.
        ChannelsDataFetcher.getInstance().clearCache();
        ContinueWatchingDataFetcher.getInstance().clearCache();
        MyMediaDataFetcher.getInstance().clearCache();
        MyHistoryDataFetcher.getInstance().clearCache();
        WatchLaterDataFetcher.getInstance().clearCache();
        KMSGlobalEntriesList.getInstance().clear();
        KMSApplication app = KMSApplication.get();
        app.setLastUpdateTime(System.currentTimeMillis());
        // Only My Media, My History and, when enabled, Watch Later are fetched again here;
        // Channels and Continue Watching stay cleared.
        MyMediaDataFetcher.getInstance().fetchData(app, null);
        MyHistoryDataFetcher.getInstance().fetchData(app, null, null);
        KMSConfig config = KMS.getInstance(app).getConfig();
        // With no config, Watch Later is not fetched.
        if (config != null && config.isWatchLaterEnabled()) {
            WatchLaterDataFetcher.getInstance().fetchData(app, null, null);
        }
    }

    public static void setLastUserId(Context context, KMSUserAccess userAccess) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_LAST_USER_ID, userAccess.getUserId()).apply();
    }

    // Alerts and UI

    public static void generateAlert(Context context, int messageRes) {
        generateAlert(context, messageRes, null);
    }

    public static void generateAlert(Context context, int messageRes, DialogInterface.OnClickListener listener) {
        // Without a listener the dialog can be dismissed with back; with one it cannot be
        // cancelled, so OK is the way out and the listener always runs.
        new AlertDialog.Builder(context).setMessage(messageRes).setPositiveButton(R.string.ok, listener).setCancelable(listener == null).show();
    }

    /** The message with a way to the settings, where the Wi-Fi only rules are changed. */
    public static void showOnWifiOnlyAlert(final Context context, int messageRes) {
        // OK only closes the dialog; the neutral button opens SettingsActivity from the given
        // context.
        new AlertDialog.Builder(context).setMessage(messageRes).setPositiveButton(R.string.ok, null)
                .setNeutralButton(R.string.change_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, SettingsActivity.class));
                    }
                }).show();
    }

    public static int getAppColor(Context context) {
        return ContextCompat.getColor(context, R.color.accent);
    }

    public static void setStatusBarColor(Activity activity) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_dark));
    }

    /** Enables or disables the view and everything in it. */
    public static void setEnable(View view, boolean enabled) {
        // Recurses depth-first, so every nested descendant gets the same state, not only the
        // direct children.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnable(group.getChildAt(i), enabled);
            }
        }
    }

    public static void closeKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus.
        if (focus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Shows the text with its web addresses as tappable links. */
    public static void setTextWithLinks(TextView textView, String text) {
        textView.setText(text);
        // Linkify turns web addresses into link spans, and LinkMovementMethod is what makes those
        // spans respond to taps.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // Formatting

    /** 75 gives "1:15", 3725 gives "1:02:05". */
    public static String secondsToFormattedTime(int seconds) {
        int hours = seconds / 3600;
        // For 3725 seconds: hours 1, minutes 3725 / 60 = 62, then 62 % 60 = 2, seconds 5. Hours
        // appear only when non-zero, and Locale.US keeps ASCII digits whatever the device
        // language.
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** "5 minutes ago" style text for a time in seconds since the epoch. */
    public static String getFormatterTimePassedFromDate(long createdAtSeconds, Context context) {
        // Converts seconds to milliseconds; with a one-minute resolution, differences under a
        // minute are not given in seconds.
        return DateUtils.getRelativeTimeSpanString(createdAtSeconds * 1000, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /** Marks the duration of a 360 video. */
    public static void set360Icon(Context context, KMSEntry entry, TextView textView) {
        if (is360Video(entry)) {
            // Wraps the text already in the view, the duration, in the 360 string, so it must run
            // after the duration is set and only once per bind.
            textView.setText(context.getString(R.string.video_360_duration, textView.getText()));
        }
    }

    // Network

    public static boolean isInternetConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network, or one that is not connected yet, counts as offline.
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** False when uploads are limited to Wi-Fi and there is no Wi-Fi. */
    public static boolean isUploadWifiAllowed(Context context) {
        // When the Wi-Fi only setting is off the network is not checked at all, so this returns
        // true even when offline.
        return !KMSApplication.get().isUploadOnWifiOnly() || isWifiConnected(context);
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is handled like having no network.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    // Entry actions

    /** Likes or unlikes the entry at position, by its latest known state, and shows the new state. */
    public static void likeImage(ImageView imageView, int position, ArrayList<KMSEntry> entries, KMSActivity activity) {
        // A negative position, such as a no-position value of -1, does nothing.
        if (position < 0) {
            return;
        }
        KMSEntry entry = entries.get(position);
        // The state comes from KMSGlobalEntriesList, so a like stored there by another screen wins
        // over a stale copy in entries.
        boolean liked = KMSGlobalEntriesList.getInstance().getUpdatedEntry(entry).isLiked();
        if (liked) {
            // The requests pass a null listener; the icon and counts below change at once without
            // waiting for the server.
            KMS.getInstance(activity).getEntriesController().unlike(entry.getId(), null);
        } else {
            KMS.getInstance(activity).getEntriesController().like(entry.getId(), null);
        }
        imageView.setImageResource(liked ? R.drawable.heart_hollow_icon : R.drawable.heart_full_icon);
        entry.setLiked(!liked);
        // Example: a liked entry with 10 likes becomes unliked with 9.
        entry.setLikes(entry.getLikes() + (liked ? -1 : 1));
        // Storing the entry back makes the new state visible to later getUpdatedEntry reads.
        KMSGlobalEntriesList.getInstance().addEntryToGlobalEntriesList(entry);
    }

    /** Adds to watch later; on success shows the new state (textView may be null) and tells listener. */
    public static void onAddToWatchLaterClick(final KMSActivity activity, final KMSEntry entry, final ImageView imageView, final TextView textView,
                                              final KMSEntriesController.OnAddToWatchLaterListener listener) {
        // Nothing on screen changes until the server answers; on failure only the caller's
        // listener is told.
        KMS.getInstance(activity).getEntriesController().addToWatchLater(entry.getId(), new KMSEntriesController.OnAddToWatchLaterListener() {
            @Override
            public void onAddToWatchLaterCompleted(int userEntryId) {
                imageView.setImageResource(R.drawable.watch_later_active);
                if (textView != null) {
                    textView.setText(activity.getString(R.string.added_to_list));
                }
                // The caller's listener runs before the entry and caches are updated, so it still
                // sees the entry's old watch-later fields.
                listener.onAddToWatchLaterCompleted(userEntryId);
                entry.setIsWatchLater(true);
                // This user entry id is what onRemoveFromWatchLaterClick needs later to remove the
                // entry.
                entry.setUserEntryId(userEntryId);
                KMSGlobalEntriesList.getInstance().addEntryToGlobalEntriesList(entry);
                // The cached Watch Later list no longer matches, so it is dropped.
                WatchLaterDataFetcher.getInstance().clearCache();
            }

            @Override
            public void onAddToWatchLaterFailed() {
                listener.onAddToWatchLaterFailed();
            }
        });
    }

    public static void onRemoveFromWatchLaterClick(final KMSActivity activity, int userEntryId, final KMSEntry entry, final ImageView imageView,
                                                   final TextView textView, final KMSEntriesController.OnRemoveFromWatchLaterListener listener) {
        // Removal goes by the user entry id obtained when adding, not by the entry id.
        KMS.getInstance(activity).getEntriesController().removeFromWatchLater(userEntryId, new KMSEntriesController.OnRemoveFromWatchLaterListener() {
            @Override
            public void onRemoveFromWatchLaterCompleted() {
                imageView.setImageResource(R.drawable.watch_later_default);
                if (textView != null) {
                    textView.setText(activity.getString(R.string.add_to_watch_later));
                }
                entry.setIsWatchLater(false);
                KMSGlobalEntriesList.getInstance().addEntryToGlobalEntriesList(entry);
                WatchLaterDataFetcher.getInstance().clearCache();
                // Unlike the add path, the caller's listener runs last, after the entry and cache
                // are updated.
                listener.onRemoveFromWatchLaterCompleted();
            }

            @Override
            public void onRemoveFromWatchLaterFailed() {
                listener.onRemoveFromWatchLaterFailed();
            }
        });
    }

    /** Offers the entry's portal address to the apps that share text (copy to clipboard among them). */
    public static void onShareClick(KMSActivity activity, KMSEntry entry) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, entry.getName());
        // The shared text is the portal base address, then /entry/, then the entry id.
        intent.putExtra(Intent.EXTRA_TEXT, KMS.getInstance(activity).getKmsOriginalUrl() + "/entry/" + entry.getId());
        // createChooser always shows the app picker instead of a remembered default app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_entry)));
    }

    public static void copyToClipboard(String label, String text, Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label describes the clip to the user; the text replaces the current primary clip.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    // Downloads

    /** Video, audio and image entries that are not live, not YouTube and not failed or converting. */
    public static boolean downloadAllowed(KMSActivity activity, KMSEntry entry) {
        int mediaType = entry.getMediaType();
        return (mediaType == 1 || mediaType == 2 || mediaType == 5) && entry.getType() != 7 && entry.getType() != 1000
                && entry.getStatus() != -1 && entry.getStatus() != 1;
    }

    /** Downloads url into the entry's local file, see DownloadUtils.startDownload. */
    public static void startDownloadFile(KMSActivity activity, String url, KMSEntry entry) {
        DownloadUtils.startDownload(activity, url, entry);
    }

    /** Downloads the quiz pdf to the public Downloads folder; the quiz plugin opens it when done. */
    public static void downloadQuizPdf(KMSQuizData quizData, Activity activity) {
        // Without a pdf address nothing is queued.
        if (quizData.getPdfUrl() == null) {
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(quizData.getPdfUrl()));
        request.setTitle(quizData.getEntry().getName());
        request.setMimeType("application/pdf");
        // The system notification stays visible after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is named after the entry id in the public Downloads folder; DownloadManager
        // runs the transfer as a system service, so it continues after the activity is gone.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, quizData.getEntry().getId() + ".pdf");
        ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }

    // Uploads

    public static UploadMediaData getUploadMediaDataFromId(List<UploadMediaData> uploads, String id) {
        // Linear search returning the first match or null; each upload must have a non-null id,
        // since equals is called on it.
        for (UploadMediaData upload : uploads) {
            if (upload.getId().equals(id)) {
                return upload;
            }
        }
        return null;
    }

    /** Where captured media waits for upload. */
    public static File getUploadMediaPath(Context context) {
        // Lives in app-private internal storage; mkdirs creates it on first use and does nothing
        // once it exists.
        File dir = new File(context.getFilesDir(), "uploads");
        dir.mkdirs();
        return dir;
    }

    // Media

    /** A 360 video carries the tag "360". */
    public static boolean is360Video(KMSEntry entry) {
        if (entry == null || entry.getTags() == null) {
            return false;
        }
        // Tags form one comma-separated string and each is trimmed, so "nature, 360 ,vr" matches
        // while "3600" does not.
        for (String tag : entry.getTags().split(",")) {
            if (tag.trim().equals("360")) {
                return true;
            }
        }
        return false;
    }

    // Quiz

    /** Attempts left, or -1 when the quiz does not limit them. */
    public static int getQuizAvailableAttempts(KMSQuizData quizData) {
        Integer allowed = quizData.getQuiz() == null ? null : quizData.getQuiz().getAttemptsAllowed();
        // A missing quiz, a missing limit or a limit of 0 or less all mean unlimited.
        if (allowed == null || allowed <= 0) {
            return -1;
        }
        // With no earlier attempts the list is null; the current attempt counts as made.
        int made = quizData.getUserEntries() == null ? 1 : quizData.getUserEntries().size();
        // Example: 3 allowed with 1 user entry gives 2, and with no list it also gives 3 - 1 = 2;
        // the result never drops below 0.
        return Math.max(0, allowed - made);
    }

    /** A copy sorted by start time. */
    public static List<QuestionCuePoint> sortQuestionList(List<QuestionCuePoint> questions) {
        // Sorting a copy leaves the caller's list in its original order.
        List<QuestionCuePoint> sorted = new ArrayList<>(questions);
        Collections.sort(sorted, new Comparator<QuestionCuePoint>() {
            @Override
            public int compare(QuestionCuePoint a, QuestionCuePoint b) {
                // A null start time sorts as 0, first; Collections.sort is stable, so equal times
                // keep their input order.
                return Integer.compare(a.getStartTime() == null ? 0 : a.getStartTime(), b.getStartTime() == null ? 0 : b.getStartTime());
            }
        });
        return sorted;
    }

    /** Sorts in place, latest attempt (highest id) first. */
    public static void sortQuizUserEntry(List<UserEntry> userEntries) {
        Collections.sort(userEntries, new Comparator<UserEntry>() {
            @Override
            public int compare(UserEntry a, UserEntry b) {
                // Comparing b before a sorts in descending order; a null id counts as 0 and so
                // comes after any positive id.
                return Integer.compare(b.getId() == null ? 0 : b.getId(), a.getId() == null ? 0 : a.getId());
            }
        });
    }

    /** Appends the cue point to the list at key, creating the list. */
    public static void toMultiSparseArray(int key, QuestionCuePoint cuePoint, SparseArray<ArrayList<QuestionCuePoint>> map) {
        // A SparseArray holds one value per key, so a list under each key lets several cue points
        // share it, in the order they were added.
        ArrayList<QuestionCuePoint> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(cuePoint);
    }
}
