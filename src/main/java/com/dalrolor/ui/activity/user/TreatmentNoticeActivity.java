/*
 * Fills the shared text page with a title and the notice taken from the starting Intent. When that
 * extra is absent or empty it shows a fixed fallback string instead, and the cancel control closes
 * the screen.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.ui.base.BaseActivity;

/**
 * Shows a hospital's treatment notice passed as the "treatmentNotice" extra.
 */
public class TreatmentNoticeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_text_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_treatment_notice);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        String notice = getIntent().getStringExtra("treatmentNotice");
        TextView contentView = (TextView) findViewById(R.id.tv_content);
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string, so either case
        // shows the no-notice text.
        if (TextUtils.isEmpty(notice)) {
            contentView.setText(R.string.ui_act_no_treatment_notice);
        } else {
            contentView.setText(notice);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }
}
