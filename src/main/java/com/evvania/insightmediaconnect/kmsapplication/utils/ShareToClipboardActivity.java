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
        // A share with no text (a file or stream alone) has nothing to copy.
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            Utils.copyToClipboard(null, text.toString(), this);

            Toast.makeText(this, "Copied to clipboard", Toast.LENGTH_LONG).show();
        }

        // The activity finishes at once and shows no UI apart from the toast.
        finish();
    }
}
