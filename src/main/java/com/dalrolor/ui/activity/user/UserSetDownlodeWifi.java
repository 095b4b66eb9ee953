/*
 * Binds one checkbox to the default SharedPreferences boolean "auto_download_pdf". The box starts
 * checked when the key is missing, and each toggle is written back at once; the cancel control
 * closes the screen.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.ui.base.BaseActivity;

/**
 * The "download report PDFs only over Wi-Fi" switch: the "auto_download_pdf" preference (default
 * true) that BaseActivity.shouldAutoDownloadPdf reads; off Wi-Fi, PDFs download only when it is
 * off.
 */
public class UserSetDownlodeWifi extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String KEY_AUTO_DOWNLOAD_PDF = "auto_download_pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_wifi_setting);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_wifi_download);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        CheckBox wifiOnlyBox = (CheckBox) findViewById(R.id.cb_wifi_only);
        // With a default of true, a fresh install shows the box checked even though no value has
        // been stored yet.
        wifiOnlyBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(KEY_AUTO_DOWNLOAD_PDF, true));
        // The listener is attached after setChecked, so setting the initial state is not written
        // back as a change.
        wifiOnlyBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // apply() makes the new value visible to readers of these preferences at once and writes
        // it to disk in the background, so the toggle never waits on storage.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(KEY_AUTO_DOWNLOAD_PDF, isChecked).apply();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }
}
