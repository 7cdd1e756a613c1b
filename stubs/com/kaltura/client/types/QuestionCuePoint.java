// Stand-in for the API client's quiz question cue point type (the real client is not available here).
package com.kaltura.client.types;

import com.kaltura.client.enums.QuestionType;
import java.util.List;

/**
 * Carries fewer fields than the client's class, which also holds the correct answer keys.
 */
public class QuestionCuePoint extends CuePoint {
    private String mQuestion;
    private String mHint;
    private QuestionType mQuestionType;
    private List<OptionalAnswer> mOptionalAnswers;

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public String getHint() {
        return mHint;
    }

    public void setHint(String hint) {
        mHint = hint;
    }

    public QuestionType getQuestionType() {
        return mQuestionType;
    }

    public void setQuestionType(QuestionType questionType) {
        mQuestionType = questionType;
    }

    public List<OptionalAnswer> getOptionalAnswers() {
        return mOptionalAnswers;
    }

    public void setOptionalAnswers(List<OptionalAnswer> optionalAnswers) {
        mOptionalAnswers = optionalAnswers;
    }
}
