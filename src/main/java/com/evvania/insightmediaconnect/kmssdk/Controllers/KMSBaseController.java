/*
 * Base for the request controllers. It holds the KMS instance and builds JSON request parameters
 * from alternating key and value arguments, optionally followed by page and pageSize taken from a
 * filter.
 */
package com.evvania.insightmediaconnect.kmssdk.Controllers;

import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSFilter;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class KMSBaseController {
    protected final KMS mKms;

    protected KMSBaseController(KMS kms) {
        mKms = kms;
    }

    /**
     * Request parameters from key, value pairs; null values are left out.
     */
    protected static JSONObject params(Object... keysAndValues) {
        JSONObject params = new JSONObject();
        try {
            // Arguments are read two at a time and must alternate a String key with its value, so
            // an odd count reads past the end of the array.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                // putOpt also skips the pair when the key is null.
                params.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so the controllers need no try
            // blocks.
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    protected static JSONObject params(KMSFilter filter, Object... keysAndValues) {
        // A null filter falls back to the paging of a new KMSFilter.
        KMSFilter paging = filter != null ? filter : new KMSFilter();
        JSONObject params = params(keysAndValues);
        try {
            // Paging is written after the pairs, so it overwrites any "page" or "pageSize" key
            // passed among them.
            params.put("page", paging.getPage());
            params.put("pageSize", paging.getPageSize());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }
}
