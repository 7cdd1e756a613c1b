// Stand-in for the API client's answer cue point filter type (the real client is not available here).
package com.kaltura.client.types;

public class AnswerCuePointFilter extends CuePointFilter {
    private String mQuizUserEntryIdEqual;

    public String getQuizUserEntryIdEqual() {
        return mQuizUserEntryIdEqual;
    }

    public void setQuizUserEntryIdEqual(String quizUserEntryIdEqual) {
        mQuizUserEntryIdEqual = quizUserEntryIdEqual;
    }
}
