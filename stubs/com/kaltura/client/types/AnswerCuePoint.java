// Stand-in for the API client's quiz answer cue point type (the real client is not available here).
package com.kaltura.client.types;

public class AnswerCuePoint extends CuePoint {
    private String mParentId;
    private String mQuizUserEntryId;
    private String mAnswerKey;
    private String mOpenAnswer;
    private Boolean mIsCorrect;

    public String getParentId() {
        return mParentId;
    }

    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    public String getQuizUserEntryId() {
        return mQuizUserEntryId;
    }

    public void setQuizUserEntryId(String quizUserEntryId) {
        mQuizUserEntryId = quizUserEntryId;
    }

    public String getAnswerKey() {
        return mAnswerKey;
    }

    public void setAnswerKey(String answerKey) {
        mAnswerKey = answerKey;
    }

    public String getOpenAnswer() {
        return mOpenAnswer;
    }

    public void setOpenAnswer(String openAnswer) {
        mOpenAnswer = openAnswer;
    }

    public Boolean getIsCorrect() {
        return mIsCorrect;
    }

    public void setIsCorrect(Boolean isCorrect) {
        mIsCorrect = isCorrect;
    }
}
