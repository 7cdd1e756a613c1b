// Stand-in for the network kit's SessionProvider: where to ask and with which session token.
package com.kaltura.netkit.utils;

import com.kaltura.netkit.connect.response.PrimitiveResult;

public interface SessionProvider {

    String baseUrl();

    void getSessionToken(OnCompletion<PrimitiveResult> completion);

    int partnerId();
}
