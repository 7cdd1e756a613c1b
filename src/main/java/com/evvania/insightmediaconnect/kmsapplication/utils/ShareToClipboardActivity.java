package com.evvania.insightmediaconnect.kmsapplication.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class ShareToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // This throws NullPointerException if the intent has no EXTRA_TEXT.
        Utils.copyToClipboard(null, intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString(), this);

        Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_LONG).show();

        // The activity finishes at once and shows no UI apart from the toast.
        finish();
    }
}
