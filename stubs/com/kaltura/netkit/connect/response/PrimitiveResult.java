// Stand-in for the network kit's PrimitiveResult: a single string result, here a session token.
package com.kaltura.netkit.connect.response;

public class PrimitiveResult {

    private final String mResult;

    public PrimitiveResult(String result) {
        mResult = result;
    }

    public String getResult() {
        return mResult;
    }
}
