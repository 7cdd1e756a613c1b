/*
 * Binds two switches to boolean entries in the default shared preferences, both off until first
 * set, and writes each change as soon as it is toggled.
 */
package com.evvania.insightmediaconnect.kmsapplication.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;

import com.evvania.insightmediaconnect.kmsapplication.KMSApplication;
import com.evvania.insightmediaconnect.kmsapplication.R;

/**
 * The user's settings: play on Wi-Fi only and upload on Wi-Fi only.
 */
public class SettingsActivity extends KMSActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.screen_settings_title));
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        bindSwitch(preferences, R.id.settings_play_on_wifi_only, KMSApplication.PREF_PLAY_ON_WIFI_ONLY);
        bindSwitch(preferences, R.id.settings_upload_on_wifi_only, KMSApplication.PREF_UPLOAD_ON_WIFI_ONLY);
    }

    private void bindSwitch(SharedPreferences preferences, int switchId, String key) {
        SwitchCompat switchView = findViewById(switchId);
        // The stored value is applied before the listener is attached, so opening the screen does
        // not write back the value it just read.
        switchView.setChecked(preferences.getBoolean(key, false));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a toggle does not wait on storage.
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> preferences.edit().putBoolean(key, isChecked).apply());
    }
}
