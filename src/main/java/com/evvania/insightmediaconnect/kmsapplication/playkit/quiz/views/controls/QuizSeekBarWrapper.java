/*
 * Wraps a SeekBar in an inflated constraint layout and overlays quiz cue point markers on its
 * track. init turns each question's start time into a fraction of the media duration and groups
 * questions that lie closer than a threshold into one marker. It then creates one CuePointView per
 * group and places it by horizontal bias between the left and right padding spaces. Seek bar
 * events go through an internal listener to whatever was set with setSeekBarListener.
 * markAnsweredCuePoint and emphasizeUnansweredCuePoints log and return if called before a
 * successful init.
 */
package com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.widget.Space;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSQuizData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuizSeekBarWrapper extends ConstraintLayout {

    private static final String TAG = "IVQSeekBar";

    /**
     * Divisor for every cue position; set only after init has checked it is positive.
     */
    private int mMediaDuration;
    private SeekBar mSeekBar;
    private ConstraintLayout mSeekBarContainer;
    private Space mSeekBarTopPadding;
    private Space mSeekBarLeftPadding;
    private Space mSeekBarRightPadding;
    private SeekBar.OnSeekBarChangeListener mListener;
    /**
     * One view per cluster, in cluster order, so a cluster's cuePointViewIndex is also its
     * position in this list.
     */
    private ArrayList<CuePointView> mCuePointViewList;
    /**
     * One entry per question, in the order of the quiz question list.
     */
    private ArrayList<CuePoint> mCuePointDataList;
    private CuePointClickListener mCuePointClickListener;

    public QuizSeekBarWrapper(Context context) {
        this(context, null);
    }

    public QuizSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuizSeekBarWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public Drawable getProgressDrawable() {
        return mSeekBar.getProgressDrawable();
    }

    public void init(KMSQuizData quizData, CuePointClickListener cuePointListener) {
        mCuePointClickListener = cuePointListener;
        int mediaDuration = quizData.getEntry().getDuration();
        List<QuestionCuePoint> questionCuePointsList = quizData.getQuestionsList();
        // Returns before the old markers are removed, so a failed re-init leaves the previous
        // markers on screen.
        if (mediaDuration <= 0 || questionCuePointsList == null || questionCuePointsList.size() < 1) {
            Log.e(TAG, "failed to set cue points data");
            return;
        }
        if (mCuePointViewList != null && mCuePointViewList.size() > 0) {
            // Remove cue point views left from a previous initialization
            for (CuePointView cuePointView : mCuePointViewList) {
                mSeekBarContainer.removeView(cuePointView);
            }
        }
        mCuePointDataList = new ArrayList<>();
        mCuePointViewList = new ArrayList<>();
        mMediaDuration = mediaDuration;
        setCuePointsData(questionCuePointsList, quizData.getQuestionAnswerMapping());
        setCuePointsViews();
    }

    public void markAnsweredCuePoint(String questionId) {
        if (questionId == null || mCuePointDataList == null || mCuePointViewList == null) {
            Log.e(TAG, "failed to change cue point state " + questionId);
            return;
        }
        CuePoint targetPoint = null;
        for (CuePoint cuePoint : mCuePointDataList) {
            if (questionId.equals(cuePoint.externalId)) {
                targetPoint = cuePoint;
                break;
            }
        }
        if (targetPoint == null) {
            Log.e(TAG, "failed to find cue point by the id " + questionId);
            return;
        }
        // In a cluster every question shares one view, so this updates the whole group's marker.
        mCuePointViewList.get(targetPoint.cuePointViewIndex).markAnsweredCuePoint();
    }

    public void emphasizeUnansweredCuePoints() {
        if (mCuePointViewList == null) {
            Log.e(TAG, "failed to change mark all cue points");
            return;
        }
        for (CuePointView view : mCuePointViewList) {
            view.emphasizeUnansweredCuePoint();
        }
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    public void setSeekBarProgress(int progress) {
        if (mSeekBar != null) {
            mSeekBar.setProgress(progress);
        }
    }

    public void setSeekBarSecondaryProgress(int progress) {
        if (mSeekBar != null) {
            mSeekBar.setSecondaryProgress(progress);
        }
    }

    // ---------- private --------------
    private class CuePoint {
        String externalId;
        /**
         * Cluster number, counted from 0 and raised by one each time a new cluster starts.
         */
        int cuePointViewIndex;
        /**
         * Fraction of the timeline from 0 to 1; clustered points copy the first point's position
         * so they share a marker.
         */
        float pos;
        boolean answered;

        CuePoint(String externalId, int cuePointViewIndex, float pos, boolean answered) {
            this.externalId = externalId;
            this.cuePointViewIndex = cuePointViewIndex;
            this.pos = pos;
            this.answered = answered;
        }
    }

    private void setCuePointsData(List<QuestionCuePoint> questionCuePointsList, Map<QuestionCuePoint, AnswerCuePoint> answeredMap) {
        int currentCuePointViewIndex = 0;
        CuePoint previousCuePoint = null;

        for (QuestionCuePoint obj : questionCuePointsList) {
            // Example: a start time of 30000 with a duration of 120000 gives 0.25.
            float pos = ((float) (obj.getStartTime().intValue())) / mMediaDuration;
            // With a null mapping this branch never runs, previousCuePoint stays null and no cue
            // point is recorded.
            if (previousCuePoint == null && answeredMap != null) {
                previousCuePoint = new CuePoint(obj.getId(), currentCuePointViewIndex, pos, answeredMap.containsKey(obj));
                mCuePointDataList.add(previousCuePoint);
            } else if (previousCuePoint != null) {
                // previousCuePoint changes only when a new cluster starts, so distance is measured
                // from the cluster's first point, not from the last added one.
                float diff = pos - previousCuePoint.pos;
                // diff is a fraction, so times 100 it is a percentage of the timeline; 0.25 and
                // 0.26 give 1.
                if ((diff * 100) < QuizConstants.CLUSTERING_PERCENTAGE_THRESHOLD) {
                    CuePoint currentCuePoint = new CuePoint(obj.getId(), currentCuePointViewIndex, previousCuePoint.pos, answeredMap.containsKey(obj));
                    mCuePointDataList.add(currentCuePoint);
                } else {
                    currentCuePointViewIndex++;
                    previousCuePoint = new CuePoint(obj.getId(), currentCuePointViewIndex, pos, answeredMap.containsKey(obj));
                    mCuePointDataList.add(previousCuePoint);
                }
            }
        }
    }

    private void setCuePointsViews() {
        int lastViewIndex = -1;
        for (CuePoint cp : mCuePointDataList) {
            int currentViewIndex = cp.cuePointViewIndex;
            if (currentViewIndex != lastViewIndex) { // need to add new view to parent
                CuePointView cuePointView = new CuePointView(getContext());
                cuePointView.initCuePoint(cp.answered, cp.pos);
                cuePointView.setId(View.generateViewId());
                // Reports the cluster index, which callers can use with the view list order.
                cuePointView.setOnClickListener(view -> mCuePointClickListener.onCuePointClicked(cp.cuePointViewIndex));
                mCuePointViewList.add(cuePointView);
                // Index 0 puts the marker first among the container's children, so it is drawn
                // before the seek bar and the other children.
                mSeekBarContainer.addView(cuePointView, 0);
                lastViewIndex = currentViewIndex;
            } else { // need to add clustered child
                int lastCuePointViewIndex = mCuePointViewList.size() - 1;
                CuePointView lastCuePointView = mCuePointViewList.get(lastCuePointViewIndex);
                lastCuePointView.addClusteredCuePoint(cp.answered);
            }
        }
        // Cloning keeps the constraints from the layout; the set then adds constraints only for
        // the new markers.
        ConstraintSet set = new ConstraintSet();
        set.clone(mSeekBarContainer);
        for (int i = 0; i < mCuePointViewList.size(); ++i) {
            CuePointView cuePointView = mCuePointViewList.get(i);
            int cuePointViewId = cuePointView.getId();

            set.connect(cuePointViewId, ConstraintSet.BOTTOM, mSeekBarTopPadding.getId(), ConstraintSet.BOTTOM);
            set.connect(cuePointViewId, ConstraintSet.LEFT, mSeekBarLeftPadding.getId(), ConstraintSet.RIGHT);
            set.connect(cuePointViewId, ConstraintSet.RIGHT, mSeekBarRightPadding.getId(), ConstraintSet.LEFT);

            // Bias 0 sits at the left padding and 1 at the right, so pos 0.25 puts the marker a
            // quarter of the way along.
            set.setHorizontalBias(cuePointViewId, cuePointView.getPos());
        }
        set.applyTo(mSeekBarContainer);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ivq_seekbar, this);

        mSeekBarContainer = findViewById(R.id.ivq_seekbar_container);
        mSeekBar = findViewById(R.id.ivq_internal_seekbar);
        mSeekBarTopPadding = findViewById(R.id.ivq_seekbar_padding_top);
        mSeekBarLeftPadding = findViewById(R.id.ivq_seekbar_padding_left);
        mSeekBarRightPadding = findViewById(R.id.ivq_seekbar_padding_right);

        // Registered once, so a listener swapped through setSeekBarListener takes effect without
        // re-registering, and a null listener is ignored.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mListener != null) {
                    mListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public Drawable getThumb() {
        return mSeekBar.getThumb();
    }

    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    public void setSecondaryProgress(int secondaryProgress) {
        mSeekBar.setSecondaryProgress(secondaryProgress);
    }

    /**
     * Replaces the forwarding listener installed in initView, so a listener given to
     * setSeekBarListener stops receiving events.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    public interface CuePointClickListener {
        void onCuePointClicked(int cuePointViewIndex);
    }
}
