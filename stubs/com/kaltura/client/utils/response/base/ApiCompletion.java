// Stand-in for the API client's ApiCompletion (the real client is not available here).
package com.kaltura.client.utils.response.base;

import com.kaltura.client.utils.response.OnCompletion;

public interface ApiCompletion<T> extends OnCompletion<Response<T>> {
}
