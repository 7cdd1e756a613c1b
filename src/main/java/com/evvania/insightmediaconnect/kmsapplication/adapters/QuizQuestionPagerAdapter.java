/*
 * Creates a QuestionView for each page the ViewPager asks for and fills it from the question at
 * that position. Live pages are kept in mPages by position so they can be redrawn later. The
 * question list is read once, in the constructor, from the listener's quiz data.
 */
package com.evvania.insightmediaconnect.kmsapplication.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.insightmediaconnect.kmsapplication.playkit.quiz.views.question.QuestionView;

import java.util.List;

/**
 * One QuestionView page per question of the quiz, in question-list order.
 */
public class QuizQuestionPagerAdapter extends PagerAdapter {

    private final Context mContext;
    private final QuizListener mQuizListener;
    private final List<QuestionCuePoint> mQuestions;
    /**
     * Holds only pages between instantiateItem and destroyItem, so a page outside the pager's kept
     * range has no entry.
     */
    private final SparseArray<QuestionView> mPages = new SparseArray<>();

    public QuizQuestionPagerAdapter(Context context, QuizListener quizListener) {
        mContext = context;
        mQuizListener = quizListener;
        mQuestions = quizListener.getQuizData().getQuestionsList();
    }

    @Override
    public int getCount() {
        // A quiz with no question list shows zero pages instead of failing.
        return mQuestions == null ? 0 : mQuestions.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        QuestionView questionView = new QuestionView(mContext);
        questionView.initView(mQuestions.get(position), mQuizListener);
        container.addView(questionView);
        mPages.put(position, questionView);
        return questionView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mPages.remove(position);
    }

    /**
     * Brings the page's answer state back in line with the stored answers.
     */
    public void redrawView(int position) {
        QuestionView questionView = mPages.get(position);
        if (questionView != null) {
            // A page that isn't instantiated has nothing to redraw; instantiateItem builds it from
            // its question when it is shown again.
            questionView.reset();
        }
    }

    /**
     * Called when sending an answer failed: the question shows its stored answer again.
     */
    public void unmarkedAnswer(QuestionCuePoint questionCuePoint) {
        // indexOf gives -1 for a question not in the list, and mPages.get(-1) returns null, so
        // nothing is redrawn.
        redrawView(mQuestions.indexOf(questionCuePoint));
    }
}
