// Stand-in for the API client's request builder (the real client is not available here).
package com.kaltura.client.utils.request;

import com.kaltura.client.Client;
import com.kaltura.client.types.ListResponse;
import com.kaltura.client.types.ObjectBase;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RequestBuilder<T> {

    public interface Parser<T> {
        T parse(Object result) throws Exception;
    }

    private final String mService;
    private final String mAction;
    private final Parser<T> mParser;
    private final JSONObject mParams = new JSONObject();
    private OnCompletion<Response<T>> mCompletion;

    public RequestBuilder(String service, String action, Parser<T> parser) {
        mService = service;
        mAction = action;
        mParser = parser;
    }

    public RequestBuilder<T> addParam(String key, Object value) {
        try {
            mParams.putOpt(key, ObjectBase.toJsonValue(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public RequestBuilder<T> setCompletion(OnCompletion<Response<T>> completion) {
        mCompletion = completion;
        return this;
    }

    public RequestElement<T> build(Client client) {
        String endpoint = client.getConnectionConfiguration().getEndpoint().replaceAll("/+$", "");
        try {
            JSONObject body = new JSONObject(mParams.toString());
            body.putOpt("ks", client.getKs());
            return new RequestElement<>(endpoint + "/api_v3/service/" + mService + "/action/" + mAction, body, mParser, mCompletion);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <O> Parser<O> object(final Class<O> type) {
        return result -> ObjectBase.parse((JSONObject) result, type);
    }

    public static <O> Parser<List<O>> array(final Class<O> type) {
        return result -> {
            JSONArray array = (JSONArray) result;
            List<O> objects = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                objects.add(ObjectBase.parse(array.getJSONObject(i), type));
            }
            return objects;
        };
    }

    public static <O> Parser<ListResponse<O>> list(final Class<O> type) {
        return result -> new ListResponse<>(array(type).parse(((JSONObject) result).getJSONArray("objects")),
                ((JSONObject) result).optInt("totalCount"));
    }

    public static Parser<String> string() {
        return result -> result.toString();
    }
}
