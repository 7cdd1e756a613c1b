/*
 * Base of models that fill themselves from a JSON object.
 */
package com.evvania.insightmediaconnect.kmssdk.Models;

import org.json.JSONObject;

public abstract class KMSBaseModel {

    public abstract void initWithJson(JSONObject json);
}
