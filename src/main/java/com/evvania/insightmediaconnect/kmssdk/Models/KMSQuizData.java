/*
 * Bundles what one quiz run needs. The constructor receives the question cue points, the entry,
 * the quiz, the user's quiz record, the submitted flag and a PDF URL. Other state, such as the
 * user entries, the view history and the score, is set later. The constructor also turns the
 * quiz's uiAttributes key-value pairs into display flags. createUserQuestionAnswersMapping pairs
 * answer cue points with their questions in a map that callers read through
 * getQuestionAnswerMapping and empty with clearAnswersMap.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.KeyValue;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.UserEntry;
import com.kaltura.client.types.ViewHistoryUserEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything one in-video quiz needs. The welcome page, skip, seek, message and tip settings
 * come from the quiz's uiAttributes.
 */
public class KMSQuizData {
    private final List<QuestionCuePoint> mQuestionsList;
    private final KMSEntry mEntry;
    private final Quiz mQuiz;
    private final String mPdfUrl;
    private QuizUserEntry mUserEntry;
    private boolean mIsQuizSubmitted;
    private List<UserEntry> mUserEntries;
    private ViewHistoryUserEntry mViewHistoryUserEntry;
    /**
     * Null until setScore is called.
     */
    private Double mScore;
    /**
     * Final and cleared in place, so a map obtained from getQuestionAnswerMapping stays the live
     * one after a remapping.
     */
    private final Map<QuestionCuePoint, AnswerCuePoint> mQuestionAnswerMapping = new HashMap<>();
    /**
     * These defaults hold when the quiz has no such attribute: the welcome page and skipping are
     * on, while the seek ban and the in-video tip are off.
     */
    private boolean mShowWelcomePage = true;
    private boolean mCanSkip = true;
    private boolean mBanSeek;
    private boolean mInVideoTip;
    private String mWelcomeMessage;

    public KMSQuizData(List<QuestionCuePoint> questions, KMSEntry entry, Quiz quiz, QuizUserEntry userEntry, boolean isQuizSubmitted, String pdfUrl) {
        mQuestionsList = questions;
        mEntry = entry;
        mQuiz = quiz;
        mUserEntry = userEntry;
        mIsQuizSubmitted = isQuizSubmitted;
        mPdfUrl = pdfUrl;
        // A null quiz or a null attribute list keeps every default.
        if (quiz != null && quiz.getUiAttributes() != null) {
            for (KeyValue attribute : quiz.getUiAttributes()) {
                String value = attribute.getValue();
                // Keys not listed here fall through the switch and are ignored. When a key
                // repeats, its last value wins.
                switch (attribute.getKey()) {
                    case "showWelcomePage":
                        // Boolean.parseBoolean gives true only for "true" in any letter case. Any
                        // other text, including an empty or null value, turns a true default off.
                        mShowWelcomePage = Boolean.parseBoolean(value);
                        break;
                    case "canSkip":
                        mCanSkip = Boolean.parseBoolean(value);
                        break;
                    case "banSeek":
                        mBanSeek = Boolean.parseBoolean(value);
                        break;
                    case "inVideoTip":
                        mInVideoTip = Boolean.parseBoolean(value);
                        break;
                    case "welcomeMessage":
                        mWelcomeMessage = value;
                        break;
                }
            }
        }
    }

    /**
     * Pairs each answer with the question whose id is the answer's parent id. Null answers leave
     * the map empty.
     */
    public void createUserQuestionAnswersMapping(List<QuestionCuePoint> questions, List<CuePoint> answers) {
        // Clears first, so each call replaces the previous mapping even when it then returns early
        // on null input.
        mQuestionAnswerMapping.clear();
        if (questions == null || answers == null) {
            return;
        }
        for (CuePoint cuePoint : answers) {
            // Every answer must be an AnswerCuePoint, because the cast throws for any other cue
            // point type.
            AnswerCuePoint answer = (AnswerCuePoint) cuePoint;
            for (QuestionCuePoint question : questions) {
                // Matching is by id string. An answer whose parent id matches no question is
                // dropped, and when two answers share a parent, the later one in the list replaces
                // the earlier.
                if (question.getId().equals(answer.getParentId())) {
                    mQuestionAnswerMapping.put(question, answer);
                }
            }
        }
    }

    public void clearAnswersMap() {
        mQuestionAnswerMapping.clear();
    }

    public Map<QuestionCuePoint, AnswerCuePoint> getQuestionAnswerMapping() {
        return mQuestionAnswerMapping;
    }

    public List<QuestionCuePoint> getQuestionsList() {
        return mQuestionsList;
    }

    public KMSEntry getEntry() {
        return mEntry;
    }

    public Quiz getQuiz() {
        return mQuiz;
    }

    public String getPdfUrl() {
        return mPdfUrl;
    }

    public QuizUserEntry getUserEntry() {
        return mUserEntry;
    }

    public void setUserEntry(QuizUserEntry userEntry) {
        mUserEntry = userEntry;
    }

    public List<UserEntry> getUserEntries() {
        return mUserEntries;
    }

    public void setUserEntries(List<UserEntry> userEntries) {
        mUserEntries = userEntries;
    }

    public ViewHistoryUserEntry getViewHistoryUserEntry() {
        return mViewHistoryUserEntry;
    }

    public void setViewHistoryUserEntry(ViewHistoryUserEntry viewHistoryUserEntry) {
        mViewHistoryUserEntry = viewHistoryUserEntry;
    }

    public Double getScore() {
        return mScore;
    }

    public void setScore(Double score) {
        mScore = score;
    }

    public boolean isIsQuizSubmitted() {
        return mIsQuizSubmitted;
    }

    public void setIsQuizSubmitted(boolean isQuizSubmitted) {
        mIsQuizSubmitted = isQuizSubmitted;
    }

    public boolean isShowWelcomePage() {
        return mShowWelcomePage;
    }

    public boolean isCanSkip() {
        return mCanSkip;
    }

    public boolean isBanSeek() {
        return mBanSeek;
    }

    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public boolean isInVideoTip() {
        return mInVideoTip;
    }
}
