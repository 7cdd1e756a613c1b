// Stand-in for the player SDK's PlayerEvent and its nested event types.
package com.kaltura.playkit;

import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.player.VideoTrack;

public class PlayerEvent implements PKEvent {

    public enum Type {
        STATE_CHANGED, DURATION_CHANGE, TRACKS_AVAILABLE, CAN_PLAY, PLAY, PLAYING, PAUSE,
        SEEKING, SEEKED, REPLAY, ENDED, STOPPED, ERROR, VIDEO_TRACK_CHANGED, AUDIO_TRACK_CHANGED, TEXT_TRACK_CHANGED
    }

    public final Type type;

    public PlayerEvent(Type type) {
        this.type = type;
    }

    @Override
    public Enum eventType() {
        return type;
    }

    public static class StateChanged extends PlayerEvent {
        public final PlayerState newState;
        public final PlayerState oldState;

        public StateChanged(PlayerState newState, PlayerState oldState) {
            super(Type.STATE_CHANGED);
            this.newState = newState;
            this.oldState = oldState;
        }
    }

    public static class TracksAvailable extends PlayerEvent {
        public final PKTracks tracksInfo;

        public TracksAvailable(PKTracks tracksInfo) {
            super(Type.TRACKS_AVAILABLE);
            this.tracksInfo = tracksInfo;
        }
    }

    public static class VideoTrackChanged extends PlayerEvent {
        public final VideoTrack newTrack;

        public VideoTrackChanged(VideoTrack newTrack) {
            super(Type.VIDEO_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }

    public static class AudioTrackChanged extends PlayerEvent {
        public final AudioTrack newTrack;

        public AudioTrackChanged(AudioTrack newTrack) {
            super(Type.AUDIO_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }

    public static class TextTrackChanged extends PlayerEvent {
        public final TextTrack newTrack;

        public TextTrackChanged(TextTrack newTrack) {
            super(Type.TEXT_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }

    /**
     * The SDK's Error event carries a PKError object; this stub carries only a plain message
     * string.
     */
    public static class Error extends PlayerEvent {
        public final String message;

        public Error(String message) {
            super(Type.ERROR);
            this.message = message;
        }
    }
}
