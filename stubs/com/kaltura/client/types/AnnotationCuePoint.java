// Stand-in for the API client's annotation cue point, used as a hotspot (the real client is not available here).
package com.kaltura.client.types;

// A label with an optional link shown from startTime to endTime (ms); x, y, width, height are fractions of the player.
public class AnnotationCuePoint extends CuePoint {
    private String mText;
    private String mUrl;
    private Integer mEndTime;
    private Double mX;
    private Double mY;
    private Double mWidth;
    private Double mHeight;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public Integer getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Integer endTime) {
        mEndTime = endTime;
    }

    public Double getX() {
        return mX;
    }

    public void setX(Double x) {
        mX = x;
    }

    public Double getY() {
        return mY;
    }

    public void setY(Double y) {
        mY = y;
    }

    public Double getWidth() {
        return mWidth;
    }

    public void setWidth(Double width) {
        mWidth = width;
    }

    public Double getHeight() {
        return mHeight;
    }

    public void setHeight(Double height) {
        mHeight = height;
    }
}
