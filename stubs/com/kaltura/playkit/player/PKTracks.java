// Stand-in for the player SDK's PKTracks: the video, audio and text tracks of the prepared media.
package com.kaltura.playkit.player;

import java.util.List;

public class PKTracks {

    private final List<VideoTrack> mVideoTracks;
    private final List<AudioTrack> mAudioTracks;
    private final List<TextTrack> mTextTracks;

    public PKTracks(List<VideoTrack> videoTracks, List<AudioTrack> audioTracks, List<TextTrack> textTracks) {
        mVideoTracks = videoTracks;
        mAudioTracks = audioTracks;
        mTextTracks = textTracks;
    }

    public List<VideoTrack> getVideoTracks() {
        return mVideoTracks;
    }

    public List<AudioTrack> getAudioTracks() {
        return mAudioTracks;
    }

    public List<TextTrack> getTextTracks() {
        return mTextTracks;
    }
}
