/*
 * Shows a popup of actions for one media entry: download, cancel or delete a download, share,
 * watch later, like, comments and edit. onCreate fills the views from the entry, the global
 * entries list and the config, wires every click handler, registers a download broadcast receiver,
 * and asks the entries controller for a fresh copy of the entry. onGetEntryCompleted then enables
 * edit from the entry's privileges, and enables comments once a comments list has loaded. mEntry
 * is shared state: the like and watch later handlers change its flags in place. onDismiss
 * unregisters the receiver and hands that updated entry to the listener.
 */
package com.evvania.insightmediaconnect.kmsapplication.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.activities.CommentsActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.EditEntryActivity;
import com.evvania.insightmediaconnect.kmsapplication.activities.KMSActivity;
import com.evvania.insightmediaconnect.kmsapplication.data.DownloadListHolder;
import com.evvania.insightmediaconnect.kmsapplication.utils.DownloadUtils;
import com.evvania.insightmediaconnect.kmsapplication.utils.Utils;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSCommentsController;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSEntriesController;
import com.evvania.insightmediaconnect.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSCategory;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSGlobalEntriesList;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;
import com.evvania.insightmediaconnect.kmssdk.Models.ListResponse.KMSCommentsList;
import com.evvania.insightmediaconnect.kmssdk.Models.WatchLaterMode;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * A class for the entry options dialog
 */
public class EntryOptionsDialog extends AppCompatDialog implements KMSEntriesController.OnGetEntryListener, DialogInterface.OnDismissListener {

	/**
	 * Told once, from onDismiss, with mEntry as it stands after any like or watch later changes
	 * made in this dialog.
	 */
	EntryOptionsDialogListener mListener;
	private final KMSActivity mActivity;
	/**
	 * Entry whose actions are shown. Its like, watch later and user entry id fields are
	 * overwritten in onCreate and by the click handlers.
	 */
	private KMSEntry mEntry;
	/**
	 * May be null. It is read only in onGetEntryCompleted, where it can narrow whether comments
	 * are offered.
	 */
	private final KMSCategory mCategory;
	/**
	 * Replaced in onCreate with ACTIVE or DEFAULT from the entry's watch later flag. The watch
	 * later handler acts only on those two values.
	 */
	private WatchLaterMode mWatchLaterMode = WatchLaterMode.WATCH_LATER_DISABLED;
	/**
	 * Set in onCreate and reused by the receiver and click handlers to tint the download icon, so
	 * onCreate must have run before any of them.
	 */
	private int mAppColor;
	private ProgressBar mDownloadProgress;
	/**
	 * Stays null until registerDownloadReceiver runs. onDismiss uses a non-null value as the sign
	 * that it must unregister.
	 */
	private BroadcastReceiver mDownloadBroadcastReceiver;
	private View mDownloadProgressContainer;
	/**
	 * When true, the watch later button is hidden and the like button is dimmed and disabled.
	 */
	private final boolean mIsLocal;
	private ImageView mDownloadImage;
	private ViewGroup mCommentsContainer;
	private ViewGroup mEditContainer;

	/**
	 * The dialog makes itself its own dismiss listener, so onDismiss runs however the dialog is
	 * closed.
	 */
	public EntryOptionsDialog(final KMSActivity activity, final KMSEntry entry, KMSCategory category, final boolean isLocal, final EntryOptionsDialogListener listener) {
		super(activity);
		mActivity = activity;
		mEntry = entry;
		mCategory = category;
		mListener = listener;
		mIsLocal = isLocal;
		setOnDismissListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The receiver exists only if onCreate ran, so a dialog dismissed before being shown skips
		// unregistering.
		if (mDownloadBroadcastReceiver != null) {
			mActivity.unregisterReceiver(mDownloadBroadcastReceiver);
		}
		mListener.onEntryOptionsDialogDismissed(mEntry);
	}

	/**
	 * Creates and registers the receiver only once. A second call while the field is set does
	 * nothing.
	 */
	private void registerDownloadReceiver() {
		if (mDownloadBroadcastReceiver == null) {

			mDownloadBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					String action = intent.getAction();

					String entryId = intent.getStringExtra("EntryId");
					// Download broadcasts arrive for every entry, so only those whose "EntryId"
					// extra matches this entry update the views.
					if (entryId.equals(mEntry.getId())) {
						if (action.equals(Utils.DOWNLOAD_PROGRESS_ACTION)) {
							// A progress broadcast without the extra sets the bar to 0.
							int progress = intent.getIntExtra("DownloadProgress", 0);
							mDownloadProgress.setProgress(progress);
						}
						else if (action.equals(Utils.DOWNLOAD_FINISHED_ACTION)) {
							// A finished broadcast hides the bar and restores the icon. It shows
							// the completed icon unless the extra marks the download as canceled,
							// in which case it shows the plain download icon again.
							boolean downloadCanceled = intent.getBooleanExtra("downloadCanceled", false);
							mDownloadProgressContainer.setVisibility(View.INVISIBLE);
							mDownloadImage.setVisibility(View.VISIBLE);
							//noinspection deprecation
							mDownloadImage.clearColorFilter();
							if (!downloadCanceled) {
								mDownloadImage.setImageResource(R.drawable.complete_download_icon);
							} else {
								mDownloadImage.setImageResource(R.drawable.dialog_download_icon);
							}
							// The tint is cleared before the image changes and set again
							// afterwards, so the new drawable is shown in the app color.
							mDownloadImage.setColorFilter(mAppColor);
						}

					}
				}
			};
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Utils.DOWNLOAD_FINISHED_ACTION);
			intentFilter.addAction(Utils.DOWNLOAD_PROGRESS_ACTION);
			// Registered on the activity rather than the local broadcast manager, matching the
			// unregister call in onDismiss.
			mActivity.registerReceiver(mDownloadBroadcastReceiver, intentFilter);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this must
		// stay ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.entry_option_dialog_layout);


		mAppColor = Utils.getAppColor(mActivity);

		//entry info views
		ImageView entryImageView = findViewById(R.id.entry_image);
		TextView entryNameTextView = findViewById(R.id.entry_name_text);
		TextView entryDetailsTextView = findViewById(R.id.entry_details_text);

		//download views
		ViewGroup downloadContainer = findViewById(R.id.download_container);
		mDownloadImage = findViewById(R.id.download_image);
		TextView downloadTextView = findViewById(R.id.download_text);

		//share views
		ViewGroup shareContainer = findViewById(R.id.share_container);
		ImageView shareImage = findViewById(R.id.share_image);
		TextView shareText = findViewById(R.id.share_text);

		//watch later views
		final ViewGroup watchLaterContainer = findViewById(R.id.watch_later_container);
		// The config may be null, and every check below treats a null config as the feature being
		// off.
		KMSConfig config = KMS.getInstance(mActivity).getConfig();
		final ImageView watchLaterImageView = findViewById(R.id.watch_later_image);
		// Shows the watch later state from the global entries list, which can be newer than the
		// entry passed in. mEntry takes that like and watch later state too, so that
		// mWatchLaterMode below and the taps do what the buttons show.
		KMSEntry entry = KMSGlobalEntriesList.getInstance().getUpdatedEntry(mEntry);
		// Copying the global list's flags into mEntry here means the later taps start from the
		// shown state. The copied user entry id is what a later removal from watch later sends.
		mEntry.setLiked(entry.isLiked());
		mEntry.setIsWatchLater(entry.isWatchLater());
		mEntry.setUserEntryId(entry.getUserEntryId());
		watchLaterImageView.setImageResource(entry.isWatchLater() ? R.drawable.watch_later_active : R.drawable.watch_later_default);
		final TextView watchLaterTextView = findViewById(R.id.watch_later_text);
		watchLaterTextView.setText(entry.isWatchLater() ? mActivity.getString(R.string.added_to_list) : mActivity.getString(R.string.add_to_watch_later));
		KMSUserAccess userAccess = KMS.getInstance(mActivity).getUserAccess();
		// Shown only if all four conditions hold. For example, with watch later enabled and the
		// user logged in, a local entry still hides the button.
		watchLaterContainer.setVisibility(config != null && config.isWatchLaterEnabled() && userAccess != null && userAccess.isUserLoggedIn() && !mIsLocal ? View.VISIBLE : View.GONE);
		mWatchLaterMode = mEntry.isWatchLater() ? WatchLaterMode.WATCH_LATER_ACTIVE : WatchLaterMode.WATCH_LATER_DEFAULT;

		//like views
		final ViewGroup likeContainer = findViewById(R.id.like_container);
		final ImageView likeImageView = findViewById(R.id.like_image);
		TextView likeTextView = findViewById(R.id.like_text);

		//comments views
		mCommentsContainer = findViewById(R.id.comments_container);
		ImageView commentsImageView = findViewById(R.id.comments_image);
		TextView commentsTextView = findViewById(R.id.comments_text);

		//edit views
		mEditContainer = findViewById(R.id.edit_container);
		ImageView editImageView = findViewById(R.id.edit_image);
		TextView editTextView = findViewById(R.id.edit_text);

		//close views
		TextView closeTextView = findViewById(R.id.close_text);

		//download progress bar
		mDownloadProgressContainer = findViewById(R.id.download_progress_container);
		mDownloadProgress = findViewById(R.id.download_progress);

		//set colors
		shareImage.setColorFilter(mAppColor);
		watchLaterImageView.setColorFilter(mAppColor);
		likeImageView.setColorFilter(mAppColor);
		commentsImageView.setColorFilter(mAppColor);
		editImageView.setColorFilter(mAppColor);


		//set texts
		downloadTextView.setText(mActivity.getString(R.string.download_media));
		shareText.setText(mActivity.getString(R.string.share_entry));
		likeTextView.setText(mActivity.getString(R.string.like));
		commentsTextView.setText(mActivity.getString(R.string.comments));
		editTextView.setText(mActivity.getString(R.string.edit_entry));
		closeTextView.setText(mActivity.getString(R.string.close).toUpperCase());

		//get thumbnail
		String thumbnailUrl = KMS.getThumbnailUrl(mEntry.getThumbnailUrl(), 228, 128);
		Picasso.with(mActivity).load(thumbnailUrl).into(entryImageView);

		//set entry name
		entryNameTextView.setText(mEntry.getName());

		//set entry duration and date
		String createdAtString = Utils.getFormatterTimePassedFromDate(mEntry.getCreatedAt(), mActivity);
		// With a duration of 0 or less, only the created-at text is shown. Otherwise the formatted
		// duration is appended after " | ".
		entryDetailsTextView.setText(mEntry.getDuration() > 0 ? createdAtString + " | " + Utils.secondsToFormattedTime(mEntry.getDuration()) : createdAtString);

		KMSEntriesController controller = KMS.getInstance(mActivity).getEntriesController();
		if (controller != null) {
			// The fetch reports back through onGetEntryCompleted or onGetEntryFailed. With no
			// controller, edit and comments stay in their disabled state set below.
			controller.getEntry(mEntry.getId(), new KMSFilter(), this);
		}

		closeTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// Only the container is hidden. The download icon state is still set below.
		if (!(Utils.downloadAllowed(mActivity, mEntry))){
			//hide download button
			downloadContainer.setVisibility(View.GONE);
		}

		// The three states are checked in order: a running download wins over an existing file,
		// and anything else shows the plain download icon.
		if (DownloadListHolder.getInstance().isDownloading(mEntry.getId())) {
			mDownloadProgressContainer.setVisibility(View.VISIBLE);
			mDownloadImage.setVisibility(View.INVISIBLE);
		} else if (DownloadListHolder.getInstance().isDownloaded(mActivity, mEntry)) {
			mDownloadProgressContainer.setVisibility(View.INVISIBLE);
			mDownloadImage.setVisibility(View.VISIBLE);
			//noinspection deprecation
			mDownloadImage.clearColorFilter();
			mDownloadImage.setImageResource(R.drawable.complete_download_icon);
			mDownloadImage.setColorFilter(mAppColor);
		} else {
			mDownloadProgressContainer.setVisibility(View.INVISIBLE);
			mDownloadImage.setVisibility(View.VISIBLE);
			//noinspection deprecation
			mDownloadImage.clearColorFilter();
			mDownloadImage.setImageResource(R.drawable.dialog_download_icon);
			mDownloadImage.setColorFilter(mAppColor);
		}

		//on click download button
		downloadContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {

				// The state is checked again at tap time, since a download may have started,
				// finished or been canceled since onCreate.
				if (DownloadListHolder.getInstance().isDownloading(mEntry.getId())) {

					//ask if the user wants to cancel the download

					AlertDialog.Builder stopDownloadDialog = new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.stop_download))
							.setMessage(mActivity.getString(R.string.stop_download_are_you_sure))

							.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent();
									intent.setAction(Utils.DOWNLOAD_CANCEL_ACTION);
									intent.putExtra("EntryId", mEntry.getId());
									// Sends the cancel request and resets the icon right away,
									// without waiting for a finished broadcast.
									mActivity.sendBroadcast(intent);
									mDownloadProgressContainer.setVisibility(View.INVISIBLE);
									mDownloadImage.setVisibility(View.VISIBLE);
									//noinspection deprecation
									mDownloadImage.clearColorFilter();
									mDownloadImage.setImageResource(R.drawable.dialog_download_icon);
									mDownloadImage.setColorFilter(mAppColor);

								}
							})
							.setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Do nothing.
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert);
					stopDownloadDialog.show();


				}
				else if (DownloadListHolder.getInstance().isDownloaded(mActivity, mEntry)) {
					//Delete file
					AlertDialog.Builder deleteDialog = new AlertDialog.Builder(mActivity).setTitle(mActivity.getString(R.string.delete_download_entry))
							.setMessage(mActivity.getString(R.string.delete_download_entry_are_you_sure))

							.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									DownloadListHolder.getInstance().deleteDownloadedEntry(mActivity, mEntry);
									mDownloadProgressContainer.setVisibility(View.INVISIBLE);
									mDownloadImage.setVisibility(View.VISIBLE);
									//noinspection deprecation
									mDownloadImage.clearColorFilter();
									mDownloadImage.setImageResource(R.drawable.dialog_download_icon);
									mDownloadImage.setColorFilter(mAppColor);

									// Local broadcast telling other screens the file is gone. Its
									// key is "entryId", unlike the "EntryId" key of the download
									// broadcasts.
									Intent intent = new Intent("entryRemovedFromMyDownloads");
									intent.putExtra("entryId", mEntry.getId());
									LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
								}
							})
							.setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Do nothing.
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert);
					deleteDialog.show();


					// These lines run as soon as the confirmation is shown, before the user
					// answers. The completed icon stays until Yes resets it.
					mDownloadProgressContainer.setVisibility(View.INVISIBLE);
					mDownloadImage.setVisibility(View.VISIBLE);
					//noinspection deprecation
					mDownloadImage.clearColorFilter();
					mDownloadImage.setImageResource(R.drawable.complete_download_icon);
					mDownloadImage.setColorFilter(mAppColor);


				}
				else {
					//start download
					DownloadUtils.OnValidateDownloadListener l = new DownloadUtils.OnValidateDownloadListener() {
						@Override
						public void onValidateDownloadSucceeded(String downloadUrl) {
							// The download is started first, and the icon is then swapped for the
							// progress bar that the receiver will update.
							Utils.startDownloadFile(mActivity, downloadUrl, mEntry);
							mDownloadImage.setVisibility(View.INVISIBLE);
							mDownloadProgressContainer.setVisibility(View.VISIBLE);

							//media type 2 is shown as completed right away
							if (mEntry.getMediaType() == 2) {
								mDownloadProgressContainer.setVisibility(View.INVISIBLE);
								mDownloadImage.setVisibility(View.VISIBLE);
								//noinspection deprecation
								mDownloadImage.clearColorFilter();
								mDownloadImage.setImageResource(R.drawable.complete_download_icon);
								mDownloadImage.setColorFilter(mAppColor);
							}
						}

						@Override
						public void onValidateDownloadFailed(final int errorCode) {
							// On a failed validation an alert is shown for the error code and the
							// plain download icon is restored.
							Utils.generateAlert(mActivity, errorCode);
							mDownloadProgressContainer.setVisibility(View.INVISIBLE);
							mDownloadImage.setVisibility(View.VISIBLE);
							//noinspection deprecation
							mDownloadImage.clearColorFilter();
							mDownloadImage.setImageResource(R.drawable.dialog_download_icon);
							mDownloadImage.setColorFilter(mAppColor);
						}
					};

					// Nothing in the download views changes until one of the listener's two
					// methods is called.
					DownloadUtils.validateDownload(mEntry, mActivity, l);
				}

			}
		});

		shareContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes on either path. Without a connection, a snackbar is shown
				// instead of sharing.
				if (!mActivity.hasConnection()) {
					mActivity.showNoConnectionSnackbar();
					dismiss();
				}
				else {
					Utils.onShareClick(mActivity, mEntry);
					dismiss();
				}
			}
		});

		watchLaterContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// make sure the user won't click the button twice before the server response arrived
				watchLaterContainer.setClickable(false);

				if (mWatchLaterMode == WatchLaterMode.WATCH_LATER_DEFAULT) {
					// Success switches the mode to ACTIVE and stores the returned user entry id,
					// which a later removal needs. On failure, the mode stays DEFAULT. Either way,
					// the button becomes clickable again.
					Utils.onAddToWatchLaterClick(mActivity, mEntry, watchLaterImageView, watchLaterTextView, new KMSEntriesController.OnAddToWatchLaterListener() {
						@Override
						public void onAddToWatchLaterCompleted(int userEntryId) {
							mWatchLaterMode = WatchLaterMode.WATCH_LATER_ACTIVE;
							mEntry.setIsWatchLater(true);
							mEntry.setUserEntryId(userEntryId);
							watchLaterContainer.setClickable(true);
						}

						@Override
						public void onAddToWatchLaterFailed() {
							mWatchLaterMode = WatchLaterMode.WATCH_LATER_DEFAULT;
							watchLaterContainer.setClickable(true);
						}
					});
				} else if (mWatchLaterMode == WatchLaterMode.WATCH_LATER_ACTIVE) {
					// Removal sends the user entry id taken from the global list in onCreate or
					// stored by a successful add in this dialog.
					Utils.onRemoveFromWatchLaterClick(mActivity, mEntry.getUserEntryId(), mEntry, watchLaterImageView, watchLaterTextView, new KMSEntriesController.OnRemoveFromWatchLaterListener() {
						@Override
						public void onRemoveFromWatchLaterCompleted() {
							mWatchLaterMode = WatchLaterMode.WATCH_LATER_DEFAULT;
							mEntry.setIsWatchLater(false);
							watchLaterContainer.setClickable(true);

							// Local broadcast, so that a watch later list on screen can drop
							// the entry. The "entryId" key must match what the receivers read.
							Intent intent = new Intent("entryRemovedFromWatchLater");
							intent.putExtra("entryId", mEntry.getId());
							LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
						}

						@Override
						public void onRemoveFromWatchLaterFailed() {
							// A failed removal keeps the mode ACTIVE, so the next tap tries to
							// remove again.
							mWatchLaterMode = WatchLaterMode.WATCH_LATER_ACTIVE;
							watchLaterContainer.setClickable(true);
						}
					});
				}
			}
		});

		//Display the like button if it is enabled in application settings
		if (config != null && config.isLikeEnabled()) {

			//noinspection deprecation
			likeImageView.clearColorFilter();
			likeContainer.setVisibility(View.VISIBLE);
			// A local entry still shows the like button, but disabled, half transparent and in the
			// not-liked state whatever its flag says.
			if (mIsLocal) {
				likeContainer.setEnabled(false);
				likeImageView.setAlpha(0.5f);
				likeImageView.setImageResource(R.drawable.like_icon);

			} else {
				likeImageView.setImageResource(entry.isLiked() ? R.drawable.liked_icon : R.drawable.like_icon);
			}
			// The app color is applied with SRC_ATOP, so the icon's shape keeps its transparency.
			likeImageView.setColorFilter(Utils.getAppColor(mActivity), PorterDuff.Mode.SRC_ATOP);
		}
		else {
			likeContainer.setVisibility(View.GONE);
		}
		likeContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KMSUserAccess access = KMS.getInstance(mActivity).getUserAccess();
				// A login is started only when user access exists and reports logged out. A null
				// access goes straight to liking. After a successful login, cached data is cleared
				// and the like is applied. A canceled or failed login does nothing.
				if (access != null && !access.isUserLoggedIn()) {
					KMS.getInstance(mActivity).getUserAccessController().login(mActivity, new KMSUserAccessController.OnUserLoginListener() {
						@Override
						public void onUserLoginCompleted(KMSUserAccess userAccess) {
							KMS.getInstance(mActivity).setUserAccess(userAccess);
							Utils.clearCachedDataAndFetch();

							//set last id holder

							Utils.setLastUserId(mActivity, userAccess);

							likeImage(likeImageView);
						}

						@Override
						public void onUserLoginCanceled() {

						}

						@Override
						public void onUserLoginFailed() {

						}
					});
				} else {
					likeImage(likeImageView);

				}
			}
		});

		// Comments start visible but disabled and dimmed. onGetEntryCompleted enables them only
		// after a comments list has loaded.
		if (config != null && config.isCommentsEnabled()) {
			mCommentsContainer.setVisibility(View.VISIBLE);

			Utils.setEnable(mCommentsContainer, false);
			mCommentsContainer.setAlpha(0.5f);
		}
		else {
			mCommentsContainer.setVisibility(View.GONE);
		}

		mCommentsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mActivity.hasConnection()) {
					Intent intent = new Intent(mActivity, CommentsActivity.class);
					// Opens comments with request code 102. Edit uses 101.
					mActivity.startActivityForResult(intent, 102);
					mActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
					dismiss();
				}
				else {
					mActivity.showNoConnectionSnackbar();
				}
			}
		});

		// Edit starts disabled and dimmed. Only the privileges check in onGetEntryCompleted can
		// enable it.
		Utils.setEnable(mEditContainer, false);
		mEditContainer.setAlpha(0.5f);

		mEditContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mActivity, EditEntryActivity.class);
				mActivity.startActivityForResult(intent, 101);
				dismiss();
			}
		});

		// Registered after the progress and image views are assigned, because onReceive writes to
		// them.
		registerDownloadReceiver();

		//set enabled false if the is no connection
		if (!mActivity.hasConnection()) {
			Utils.setEnable(shareContainer, false);
			shareContainer.setAlpha(0.5f);

			Utils.setEnable(likeContainer, false);
			likeContainer.setAlpha(0.5f);

			Utils.setEnable(mCommentsContainer, false);
			mCommentsContainer.setAlpha(0.5f);

			Utils.setEnable(mEditContainer, false);
			mEditContainer.setAlpha(0.5f);
		}
	}

	/**
	 * Reads the current like state from the global list rather than the button, flips the icon at
	 * once, and sends like or unlike with no listener, so no server reply changes the view. For
	 * example, if the entry was liked, the outline icon is shown, unlike is sent and mEntry is set
	 * to not liked.
	 */
	void likeImage(final ImageView imageView) {
		//noinspection deprecation
		imageView.clearColorFilter();
		boolean liked = KMSGlobalEntriesList.getInstance().getUpdatedEntry(mEntry).isLiked();
		if (liked) {
			imageView.setImageResource(R.drawable.like_icon);
			KMS.getInstance(mActivity).getEntriesController().unlike(mEntry.getId(), null);
		} else {
			imageView.setImageResource(R.drawable.liked_icon);
			KMS.getInstance(mActivity).getEntriesController().like(mEntry.getId(), null);
		}
		imageView.setColorFilter(Utils.getAppColor(mActivity), PorterDuff.Mode.SRC_ATOP);

		// Sets the local flag to the state just sent and puts mEntry back into the global list, so
		// the next check above and other screens see the new state.
		mEntry.setLiked(!liked);
		KMSGlobalEntriesList.getInstance().addEntryToGlobalEntriesList(mEntry);
	}

	@Override
	public void onGetEntryCompleted(KMSEntry entry) {
		((KMSApplication) mActivity.getApplication()).setCurrentEntry(entry);
		Map<String, Boolean> privileges = entry.getPrivileges();
		if (privileges != null) {
			Boolean bEditEntryEnabled = privileges.get("editable");
			Boolean bPublishEntryEnabled = privileges.get("publishable");
			// Either privilege being true is enough, and a missing key counts as false. The button
			// is then enabled only with a connection, at full opacity, and stays dimmed otherwise.
			if ((bEditEntryEnabled != null && bEditEntryEnabled) || (bPublishEntryEnabled != null && bPublishEntryEnabled)) {
				Utils.setEnable(mEditContainer, mActivity.hasConnection());
				mEditContainer.setAlpha(mActivity.hasConnection() ? 1f : 0.5f);
			}
		}

		KMSConfig config = KMS.getInstance(mActivity).getConfig();
		// With no category, only the config flag and the entry flag decide whether comments are
		// shown; with no config loaded they are not. A category can only narrow this, never widen
		// it.
		Boolean categoryCommentsEnabled = true;
		if (mCategory != null) {
			categoryCommentsEnabled = mCategory.isCommentsEnabledForCategory();
		}
		// For example, with comments enabled in the config and on the entry, a category that
		// disables comments leaves the button disabled.
		boolean bCommentsEnabled =   config != null && config.isCommentsEnabled() && entry.isCommentsEnabled() && categoryCommentsEnabled;
		if (bCommentsEnabled) {
			KMSCommentsController controller = KMS.getInstance(mActivity).getCommentsController();
			// The fetched list is stored on the application before the button is enabled. On
			// failure the event is only logged and the button stays disabled.
			controller.getCommentsList(entry.getId(), 0L, "", 1, new KMSCommentsController.OnListCommentsListener() {
				@Override
				public void onListCommentsCompleted(KMSCommentsList list) {
					((KMSApplication) mActivity.getApplication()).setCurrentCommentsList(list);
					Utils.setEnable(mCommentsContainer, mActivity.hasConnection());
					mCommentsContainer.setAlpha(mActivity.hasConnection() ? 1f : 0.5f);
				}

				@Override
				public void onListCommentsFailed() {
					Log.d("EntryOptionsDialog", "onListCommentsFailed");
				}
			});
		}
	}

	/**
	 * A failed fetch changes nothing, so edit and comments stay in their disabled onCreate state.
	 */
	@Override
	public void onGetEntryFailed(boolean removed) {

	}

	/**
	 * Callback through which the owner learns the dialog closed and receives the entry with any
	 * changes.
	 */
	public interface EntryOptionsDialogListener {
		void onEntryOptionsDialogDismissed(KMSEntry entry);
	}
}
