// Stand-in for the API client's quiz settings of an entry type (the real client is not available here).
package com.kaltura.client.types;

import java.util.List;

/**
 * Carries fewer settings than the client's class, which also has fields such as showResultOnAnswer
 * and showCorrectKeyOnAnswer.
 */
public class Quiz extends ObjectBase {
    private Boolean mAllowAnswerUpdate;
    private Boolean mAllowDownload;
    private Boolean mShowGradeAfterSubmission;
    private Boolean mShowCorrectAfterSubmission;
    private Integer mAttemptsAllowed;
    private List<KeyValue> mUiAttributes;

    public Boolean getAllowAnswerUpdate() {
        return mAllowAnswerUpdate;
    }

    public void setAllowAnswerUpdate(Boolean allowAnswerUpdate) {
        mAllowAnswerUpdate = allowAnswerUpdate;
    }

    public Boolean getAllowDownload() {
        return mAllowDownload;
    }

    public void setAllowDownload(Boolean allowDownload) {
        mAllowDownload = allowDownload;
    }

    public Boolean getShowGradeAfterSubmission() {
        return mShowGradeAfterSubmission;
    }

    public void setShowGradeAfterSubmission(Boolean showGradeAfterSubmission) {
        mShowGradeAfterSubmission = showGradeAfterSubmission;
    }

    public Boolean getShowCorrectAfterSubmission() {
        return mShowCorrectAfterSubmission;
    }

    public void setShowCorrectAfterSubmission(Boolean showCorrectAfterSubmission) {
        mShowCorrectAfterSubmission = showCorrectAfterSubmission;
    }

    public Integer getAttemptsAllowed() {
        return mAttemptsAllowed;
    }

    public void setAttemptsAllowed(Integer attemptsAllowed) {
        mAttemptsAllowed = attemptsAllowed;
    }

    public List<KeyValue> getUiAttributes() {
        return mUiAttributes;
    }

    public void setUiAttributes(List<KeyValue> uiAttributes) {
        mUiAttributes = uiAttributes;
    }
}
