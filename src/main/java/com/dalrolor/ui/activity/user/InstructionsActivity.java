/*
 * Shows a fixed help page: the shared text-page layout gets the instructions title and body text
 * from string resources, and its cancel control closes the screen. Nothing is loaded from the
 * network.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.ui.base.BaseActivity;

/**
 * How to use the self-service print codes that AutoPrintActivity shows.
 */
public class InstructionsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_text_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_instructions);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_content)).setText(R.string.ui_act_instructions_text);
    }

    @Override
    public void onClick(View v) {
        // Only the cancel control is registered with this listener, so any other id is ignored.
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }
}
