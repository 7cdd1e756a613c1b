/*
 * Holds a JSON object of translated strings and looks strings up by key. The object comes either
 * from a raw JSON string passed to the constructor or from the "translations" member of a response
 * passed to initWithJson. If the constructor's parse fails, the error is printed and the object
 * stays null, so getString then returns "" for every key.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class KMSTranslationStrings extends KMSBaseModel implements Serializable {


    public static final String TRANSLATION_STRINGS_FILE_NAME = "translatedStringsFile";
    private static final String TRANSLATION_RESPONSE = "translations";

    private JSONObject mStringsTranslations;

    public KMSTranslationStrings() {

    }

    public KMSTranslationStrings(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                mStringsTranslations = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void initWithJson(JSONObject jsonResult) {

        // A null response leaves any earlier object in place. A response without a "translations"
        // object keeps it too, after printing the error.
        if (jsonResult != null) {
            try {
                mStringsTranslations = jsonResult.getJSONObject(TRANSLATION_RESPONSE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns "" when no object is loaded, the key is absent or the stored value is empty; e.g.
     * with {"ok":"OK"}, "ok" gives "OK" and "cancel" gives "".
     */
    public String getString(String key) {
        if (mStringsTranslations != null && mStringsTranslations.has(key)) {
            try {
                String result = mStringsTranslations.getString(key);
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public JSONObject getTranslationJson() {
        return mStringsTranslations;
    }
}
