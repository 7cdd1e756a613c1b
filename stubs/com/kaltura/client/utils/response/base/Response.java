// Stand-in for the API client's Response (the real client is not available here).
package com.kaltura.client.utils.response.base;

public class Response<T> {
    public final T results;
    public final APIException error;

    public Response(T results, APIException error) {
        this.results = results;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }
}
