// Stand-in for the API client's APIException (the real client is not available here).
package com.kaltura.client.utils.response.base;

public class APIException extends Exception {
    private final String mCode;

    public APIException(String code, String message) {
        super(message);
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}
