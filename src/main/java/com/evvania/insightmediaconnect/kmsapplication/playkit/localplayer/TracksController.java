/*
 * Builds and shows the track selection dialog and tracks which video, audio and text track is
 * selected. tracksAvailable stores the tracks and takes each kind's default as selected. Track
 * change events from the current player then overwrite those ids. Each showing inflates a fresh
 * dialog with one radio button per track and checks the ones whose ids match. A tap calls
 * changeTrack on the player at that moment. setPlayer and tracksAvailable should run before the
 * dialog is shown, or it shows only the "none" message.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.localplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.kaltura.playkit.Player;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.BaseTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.player.VideoTrack;
import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;

import java.util.List;

/**
 * Track selection dialog (quality, audio, captions) built from the player's TRACKS_AVAILABLE; a
 * pick is applied on the player at once, and the dialog marks the tracks the player reports as
 * selected (its defaults, then its *_TRACK_CHANGED events).
 */
public class TracksController {

    /**
     * Indexes into mSelectedIds, one slot per track kind.
     */
    private static final int VIDEO = 0;
    private static final int AUDIO = 1;
    private static final int TEXT = 2;

    /**
     * Called when the user closes the dialog (not when it is hidden from code).
     */
    public interface OnTrackSelectionClosedListener {
        void onTrackSelectionClosed();
    }

    private final View mControlsView;
    /**
     * Unique id of the selected track per kind; null when the player gave no usable default.
     */
    private final String[] mSelectedIds = new String[3];
    private Player mPlayer;
    private PKTracks mTracks;
    private AlertDialog mDialog;
    private OnTrackSelectionClosedListener mListener;

    public TracksController(View controlsView) {
        mControlsView = controlsView;
    }

    public void setControlsClickListener(OnTrackSelectionClosedListener listener) {
        mListener = listener;
    }

    public void setPlayer(Player player) {
        // Re-setting the same player returns early, so no second event listener is added.
        if (mPlayer == player) {
            return;
        }
        mPlayer = player;
        // Changes reported by a player this controller no longer drives are ignored.
        player.addEventListener(event -> {
            if (mPlayer == player) {
                trackChanged((PlayerEvent) event);
            }
        }, PlayerEvent.Type.VIDEO_TRACK_CHANGED, PlayerEvent.Type.AUDIO_TRACK_CHANGED, PlayerEvent.Type.TEXT_TRACK_CHANGED);
    }

    public void tracksAvailable(PlayerEvent.TracksAvailable tracksAvailable) {
        mTracks = tracksAvailable.tracksInfo;
        // idAt yields null when a default index is negative or out of range.
        mSelectedIds[VIDEO] = idAt(mTracks.getVideoTracks(), mTracks.getDefaultVideoTrackIndex());
        mSelectedIds[AUDIO] = idAt(mTracks.getAudioTracks(), mTracks.getDefaultAudioTrackIndex());
        mSelectedIds[TEXT] = idAt(mTracks.getTextTracks(), mTracks.getDefaultTextTrackIndex());
    }

    private void trackChanged(PlayerEvent event) {
        // Only the changed kind's slot is overwritten; the others keep their earlier ids.
        if (event instanceof PlayerEvent.VideoTrackChanged) {
            mSelectedIds[VIDEO] = ((PlayerEvent.VideoTrackChanged) event).newTrack.getUniqueId();
        } else if (event instanceof PlayerEvent.AudioTrackChanged) {
            mSelectedIds[AUDIO] = ((PlayerEvent.AudioTrackChanged) event).newTrack.getUniqueId();
        } else if (event instanceof PlayerEvent.TextTrackChanged) {
            mSelectedIds[TEXT] = ((PlayerEvent.TextTrackChanged) event).newTrack.getUniqueId();
        }
    }

    public void toggleTrackSelectionDialogVisibility(boolean show) {
        if (!show) {
            if (mDialog != null) {
                // mDialog is cleared before dismiss, so the dismiss listener sees a different
                // dialog and does not call onTrackSelectionClosed.
                AlertDialog dialog = mDialog;
                mDialog = null;
                dialog.dismiss();
            }
            return;
        }
        // A dialog already showing is kept, and a second one is not stacked on it.
        if (mDialog != null) {
            return;
        }
        // The current activity is preferred as the dialog's context; the controls view's context
        // is used when none is set.
        Context context = KMSApplication.get().getCurrentActivity() != null ? KMSApplication.get().getCurrentActivity() : mControlsView.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.tracks_dialog_layout, null);
        boolean hasTracks = mTracks != null;
        if (hasTracks) {
            // Non-short-circuit | makes all three sections get their title visibility and buttons;
            // the result is true if any kind has tracks.
            hasTracks = addTracks(view, R.id.tracks_video_title, R.id.tracks_video, mTracks.getVideoTracks(), VIDEO)
                    | addTracks(view, R.id.tracks_audio_title, R.id.tracks_audio, mTracks.getAudioTracks(), AUDIO)
                    | addTracks(view, R.id.tracks_text_title, R.id.tracks_text, mTracks.getTextTracks(), TEXT);
        } else {
            view.findViewById(R.id.tracks_video_title).setVisibility(View.GONE);
            view.findViewById(R.id.tracks_audio_title).setVisibility(View.GONE);
            view.findViewById(R.id.tracks_text_title).setVisibility(View.GONE);
        }
        // The "none" message shows only when no kind has a track or tracks have not arrived.
        view.findViewById(R.id.tracks_none).setVisibility(hasTracks ? View.GONE : View.VISIBLE);

        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.tracks_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.tracks_dialog_close, null)
                .create();
        mDialog.setOnDismissListener(dialog -> {
            // Only the dialog still held as current reports a close; one hidden from code was
            // already replaced by null.
            if (dialog == mDialog) {
                mDialog = null;
                if (mListener != null) {
                    mListener.onTrackSelectionClosed();
                }
            }
        });
        mDialog.show();
    }

    private boolean addTracks(View root, int titleId, int groupId, List<? extends BaseTrack> tracks, int kind) {
        boolean hasTracks = tracks != null && !tracks.isEmpty();
        root.findViewById(titleId).setVisibility(hasTracks ? View.VISIBLE : View.GONE);
        if (!hasTracks) {
            return false;
        }
        RadioGroup group = root.findViewById(groupId);
        for (int i = 0; i < tracks.size(); i++) {
            BaseTrack track = tracks.get(i);
            RadioButton button = new RadioButton(root.getContext());
            // A real id is needed because RadioGroup.check selects by id.
            button.setId(View.generateViewId());
            button.setText(trackName(root.getContext(), track, i));
            group.addView(button);
            // Checked after addView so the group can find the button; a null selected id matches
            // nothing.
            if (track.getUniqueId().equals(mSelectedIds[kind])) {
                group.check(button.getId());
            }
            button.setOnClickListener(v -> {
                // The player is read at tap time, so a later setPlayer redirects picks.
                if (mPlayer != null) {
                    mPlayer.changeTrack(track.getUniqueId());
                }
            });
        }
        return true;
    }

    private static String trackName(Context context, BaseTrack track, int index) {
        String label = null;
        if (track instanceof VideoTrack) {
            long bitrate = ((VideoTrack) track).getBitrate();
            // The bitrate is in bits per second and shown divided by 1000, e.g. 1500000 becomes
            // 1500; zero or less shows the auto label.
            return bitrate > 0 ? context.getString(R.string.tracks_bitrate, bitrate / 1000) : context.getString(R.string.tracks_auto);
        } else if (track instanceof AudioTrack) {
            label = ((AudioTrack) track).getLabel() != null ? ((AudioTrack) track).getLabel() : ((AudioTrack) track).getLanguage();
        } else if (track instanceof TextTrack) {
            label = ((TextTrack) track).getLabel() != null ? ((TextTrack) track).getLabel() : ((TextTrack) track).getLanguage();
        }
        // With neither label nor language, the name falls back to a 1-based number, e.g. index 2
        // becomes 3.
        return label != null ? label : context.getString(R.string.tracks_default_name, index + 1);
    }

    private static String idAt(List<? extends BaseTrack> tracks, int index) {
        // Example: index -1 or index 4 in a list of 4 gives null instead of throwing.
        return tracks == null || index < 0 || index >= tracks.size() ? null : tracks.get(index).getUniqueId();
    }
}
