// Stand-in for the player SDK's TextTrack (language and label may be null when the media names none).
package com.kaltura.playkit.player;

public class TextTrack extends BaseTrack {

    private final String mLanguage;
    private final String mLabel;

    public TextTrack(String uniqueId, String language, String label) {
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
