/*
 * Image view that chooses at most one badge drawable from an entry's quiz flag, media type and
 * type, and hides itself when none applies.
 */
package com.evvania.insightmediaconnect.kmsapplication.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSEntry;

/**
 * A badge for the kind of media an entry is (quiz, audio, image, YouTube, live); hidden for plain
 * video.
 */
public class MediaIndicatorView extends AppCompatImageView {

    public MediaIndicatorView(Context context) {
        super(context);
    }

    public MediaIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntry(KMSEntry entry) {
        // 0 stands for no badge. The checks run in order and the first match wins. For example, a
        // quiz entry with media type 5 gets the quiz icon, not the audio icon.
        int icon = 0;
        if (entry.isQuizEntry()) {
            icon = R.drawable.ivq_quiz_quiz_list_icon;
        } else if (entry.getMediaType() == 5) {
            icon = R.drawable.audio_full_icon;
        } else if (entry.getMediaType() == 2) {
            icon = R.drawable.image_full_icon;
        } else if (entry.getType() == 1000) {
            icon = R.drawable.youtube_full_icon;
        } else if (entry.getType() == 7) {
            icon = R.drawable.live_with_text_icon;
        }
        // With no badge the image is not changed, only hidden. GONE frees the badge's space in the
        // row.
        if (icon != 0) {
            setImageResource(icon);
        }
        setVisibility(icon != 0 ? VISIBLE : GONE);
    }
}
