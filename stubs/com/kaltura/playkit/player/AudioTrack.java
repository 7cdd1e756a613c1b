// Stand-in for the player SDK's AudioTrack (language and label may be null when the media names none).
package com.kaltura.playkit.player;

public class AudioTrack extends BaseTrack {

    private final String mLanguage;
    private final String mLabel;

    public AudioTrack(String uniqueId, String language, String label) {
        super(uniqueId);
        mLanguage = language;
        mLabel = label;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getLabel() {
        return mLabel;
    }
}
