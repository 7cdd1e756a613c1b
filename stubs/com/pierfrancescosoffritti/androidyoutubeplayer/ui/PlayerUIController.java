// Stand-in for the YouTube web player library's PlayerUIController (that version is not served); the stand-in view has no controls to show.
package com.pierfrancescosoffritti.androidyoutubeplayer.ui;

public class PlayerUIController {
    /**
     * These ignore show; the library's controller shows or hides that control.
     */
    public PlayerUIController showBufferingProgress(boolean show) {
        return this;
    }

    public PlayerUIController showPlayPauseButton(boolean show) {
        return this;
    }

    public PlayerUIController showVideoTitle(boolean show) {
        return this;
    }

    public PlayerUIController showDuration(boolean show) {
        return this;
    }

    public PlayerUIController showYouTubeButton(boolean show) {
        return this;
    }

    public PlayerUIController showSeekBar(boolean show) {
        return this;
    }

    public PlayerUIController showCurrentTime(boolean show) {
        return this;
    }

    public PlayerUIController showFullscreenButton(boolean show) {
        return this;
    }
}
