// Stand-in for the player SDK's IMA plugin config: keeps its values.
package com.kaltura.playkit.plugins.ima;

import java.util.List;

public class IMAConfig {

    private String mAdTagURL;
    private boolean mDebugMode;
    private List<String> mVideoMimeTypes;

    public IMAConfig setAdTagURL(String adTagURL) {
        mAdTagURL = adTagURL;
        return this;
    }

    public String getAdTagURL() {
        return mAdTagURL;
    }

    public IMAConfig enableDebugMode(boolean debugMode) {
        mDebugMode = debugMode;
        return this;
    }

    public boolean isDebugMode() {
        return mDebugMode;
    }

    public IMAConfig setVideoMimeTypes(List<String> videoMimeTypes) {
        mVideoMimeTypes = videoMimeTypes;
        return this;
    }

    public List<String> getVideoMimeTypes() {
        return mVideoMimeTypes;
    }
}
