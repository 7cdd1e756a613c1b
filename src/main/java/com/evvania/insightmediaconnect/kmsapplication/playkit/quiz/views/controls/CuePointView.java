package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.controls;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;

/**
 * Marker of one question cluster over the quiz seek bar: answered or not, emphasised when left
 * unanswered, and the number of questions when the cluster holds more than one.
 */
public class CuePointView extends TextView {

    private float mPos;
    private int mCount;
    private boolean mAnswered;

    public CuePointView(Context context) {
        super(context);
        // The 16 dp minimum is converted to pixels. For example, at density 2 it becomes 32 px.
        int size = (int) (16 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
        setGravity(Gravity.CENTER);
        setTextSize(10);
    }

    /**
     * pos is the marker's place along the bar, 0..1.
     */
    public void initCuePoint(boolean answered, float pos) {
        mPos = pos;
        mCount = 1;
        mAnswered = answered;
        refresh(false);
    }

    public void addClusteredCuePoint(boolean answered) {
        mCount++;
        // A cluster counts as answered only when all of its questions are answered.
        mAnswered = mAnswered && answered;
        refresh(false);
    }

    public void markAnsweredCuePoint() {
        mAnswered = true;
        refresh(false);
    }

    public void emphasizeUnansweredCuePoint() {
        // Only unanswered markers get emphasis. Answered ones keep the answered background.
        refresh(!mAnswered);
    }

    public float getPos() {
        return mPos;
    }

    private void refresh(boolean emphasized) {
        // A count is shown only for clusters of two or more questions.
        setText(mCount > 1 ? String.valueOf(mCount) : "");
        setBackgroundResource(emphasized ? R.drawable.quiz_cue_point_emphasized
                : mAnswered ? R.drawable.quiz_cue_point_answered : R.drawable.quiz_cue_point_unanswered);
    }
}
