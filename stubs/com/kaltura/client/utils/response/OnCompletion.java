// Stand-in for the API client's completion callback (the real client is not available here).
package com.kaltura.client.utils.response;

public interface OnCompletion<T> {
    void onComplete(T response);
}
