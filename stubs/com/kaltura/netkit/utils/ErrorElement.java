// Stand-in for the network kit's ErrorElement: an error's name (kind), message and code.
package com.kaltura.netkit.utils;

public class ErrorElement {

    public final String name;
    private final String mMessage;
    private final String mCode;

    public ErrorElement(String name, String message, String code) {
        this.name = name;
        mMessage = message;
        mCode = code;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getCode() {
        return mCode;
    }
}
