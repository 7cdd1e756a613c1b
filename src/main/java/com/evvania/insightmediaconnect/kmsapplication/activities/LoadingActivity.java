/*
 * Gates app start on two loads through the shared KMS instance, run in sequence: the portal config
 * first, then the user's access, requested only after the config succeeds. When the user's access
 * arrives, the home screen is started and this screen finishes, so back does not return to it.
 * Either failure swaps the spinner for a message and a retry button that reruns the whole chain
 * from the config step.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evvania.insightmediaconnect.kmsapplication.R;
import com.evvania.insightmediaconnect.kmssdk.KMS;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSConfig;
import com.evvania.insightmediaconnect.kmssdk.Models.KMSUserAccess;

/**
 * The launcher: loads the portal config and the user access, then opens home. When a load fails
 * it says so and offers a retry.
 */
public class LoadingActivity extends AppCompatActivity {

    private View mProgress;
    private TextView mErrorText;
    private View mRetryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        mProgress = findViewById(R.id.loading_progress);
        mErrorText = findViewById(R.id.loading_error_text);
        mRetryButton = findViewById(R.id.loading_retry_button);
        // Retry restarts from the config load, not from the step that failed, so a user-access
        // failure reloads the config as well.
        mRetryButton.setOnClickListener(v -> load());

        load();
    }

    private void load() {
        // Resetting to the loading state first means a retry hides the previous error and button
        // until this attempt resolves.
        mProgress.setVisibility(View.VISIBLE);
        mErrorText.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);

        final KMS kms = KMS.getInstance(this);
        kms.loadConfig(new KMS.OnLoadConfigListener() {
            @Override
            public void onLoadConfigCompleted(KMSConfig config) {
                kms.loadUserAccess(new KMS.OnLoadUserAccessListener() {
                    @Override
                    public void onLoadUserAccessCompleted(KMSUserAccess userAccess) {
                        startActivity(new Intent(LoadingActivity.this, HomeActivity.class));
                        finish();
                    }

                    @Override
                    public void onLoadUserAccessFailed() {
                        showError(R.string.screen_user_access_failed);
                    }
                });
            }

            @Override
            public void onLoadConfigFailed() {
                showError(R.string.screen_config_failed);
            }
        });
    }

    private void showError(int reasonId) {
        mProgress.setVisibility(View.GONE);
        // The error string takes the portal URL from KMS as its format argument, so the message
        // names the address that was being loaded.
        mErrorText.setText(getString(reasonId, KMS.getInstance(this).getKmsOriginalUrl()));
        mErrorText.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
    }
}
