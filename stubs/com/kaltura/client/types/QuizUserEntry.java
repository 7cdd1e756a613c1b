// Stand-in for the API client's quiz user entry (one quiz attempt) type (the real client is not available here).
package com.kaltura.client.types;

public class QuizUserEntry extends UserEntry {
    private Double mScore;
    private Integer mVersion;

    public Double getScore() {
        return mScore;
    }

    public void setScore(Double score) {
        mScore = score;
    }

    public Integer getVersion() {
        return mVersion;
    }

    public void setVersion(Integer version) {
        mVersion = version;
    }
}
