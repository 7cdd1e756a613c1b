package com.evvania.insightmediaconnect.kmssdk.Controllers;

import android.app.Activity;

import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;

import org.json.JSONObject;

/**
 * Sign-in stand-in: the real sign-in service is not rebuilt. login asks the portal to sign in
 * its seeded user, keeps the session it answers with and reports that user's access.
 */
public class KMSUserAccessController extends KMSBaseController {

    public KMSUserAccessController(KMS kms) {
        super(kms);
    }

    /**
     * The caller stores the reported access with KMS.setUserAccess. Callbacks come on the main
     * thread; no screen is shown, so onUserLoginCanceled is not called.
     */
    public void login(Activity activity, final OnUserLoginListener listener) {
        mKms.request("user/login", new JSONObject(), new KMS.OnResponseListener() {
            @Override
            public void onResponse(Object result) {
                JSONObject login = (JSONObject) result;
                mKms.setKs(login.optString("ks"));
                KMSUserAccess access = new KMSUserAccess();
                access.initWithJson(login.optJSONObject("userAccess"));
                listener.onUserLoginCompleted(access);
            }

            @Override
            public void onError(String code) {
                listener.onUserLoginFailed();
            }
        });
    }

    public interface OnUserLoginListener {
        void onUserLoginCompleted(KMSUserAccess access);

        void onUserLoginCanceled();

        void onUserLoginFailed();
    }
}
