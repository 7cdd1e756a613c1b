// Stand-in for the network kit's ResultElement: a response, or the error that replaced it.
package com.kaltura.netkit.connect.response;

import com.kaltura.netkit.utils.ErrorElement;

public class ResultElement<T> {

    private final T mResponse;
    private final ErrorElement mError;

    public ResultElement(T response, ErrorElement error) {
        mResponse = response;
        mError = error;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    public T getResponse() {
        return mResponse;
    }

    public ErrorElement getError() {
        return mError;
    }
}
