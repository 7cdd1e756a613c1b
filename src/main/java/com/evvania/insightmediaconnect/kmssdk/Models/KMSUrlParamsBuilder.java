package com.evvania.insightmediaconnect.kmssdk.Models;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class KMSUrlParamsBuilder {

    protected Map<String, Object> paramsMap = new HashMap<>();
    protected StringBuilder urlparams = new StringBuilder();

    /**
     * Hook for subclasses: returning true skips the default "&key=value" append for that entry,
     * letting the subclass write it itself.
     */
    protected boolean isCustomParamAppend(Map.Entry<String, Object> entry) {
        return false;
    }

    /**
     * Rebuilds from scratch on every call. Map order is HashMap order, not insertion order. Keys
     * and values are percent-encoded. Example: {a=1} gives "?a=1", {q=a b} gives "?q=a%20b"; an
     * empty map gives "?".
     */
    public String getUrlParams() {
        urlparams = new StringBuilder();
        for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
            if (!isCustomParamAppend(entry)) {
                urlparams.append("&" + Uri.encode(entry.getKey()) + "=" + Uri.encode(String.valueOf(entry.getValue())));
            }
        }
        if (urlparams.length() > 0) {
            // Turns the leading "&" of the first pair into "?".
            urlparams.replace(0, 1, "?");
        } else {
            urlparams.append("?");
        }

        return urlparams.toString();
    }

    public void addParam(String key, String value) {
        paramsMap.put(key, value);
    }


}
