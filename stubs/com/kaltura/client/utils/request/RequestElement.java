// Stand-in for the API client's built request (the real client is not available here).
package com.kaltura.client.utils.request;

import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;

import org.json.JSONObject;

public class RequestElement<T> {
    private final String mUrl;
    private final JSONObject mBody;
    private final RequestBuilder.Parser<T> mParser;
    private final OnCompletion<Response<T>> mCompletion;

    RequestElement(String url, JSONObject body, RequestBuilder.Parser<T> parser, OnCompletion<Response<T>> completion) {
        mUrl = url;
        mBody = body;
        mParser = parser;
        mCompletion = completion;
    }

    public String getUrl() {
        return mUrl;
    }

    public JSONObject getBody() {
        return mBody;
    }

    public RequestBuilder.Parser<T> getParser() {
        return mParser;
    }

    public OnCompletion<Response<T>> getCompletion() {
        return mCompletion;
    }
}
