/*
 * Fills the shared text-page layout with the about title and a body made of the app name, the
 * version when one is found, a blank line and the about text; cancel closes the screen.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;

/**
 * About screen: the app's name, its version and one line on what it is for.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_text_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_about_us);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        String version = StringUtils.getVersionName(this);
        // An empty version drops the space too, so the first line is just the app name; with
        // version "1.2" it reads as the app name, a space, then "1.2".
        String text = getString(R.string.app_name) + (StringUtils.isEmpty(version) ? "" : " " + version)
                + "\n\n" + getString(R.string.ui_act_about_us_text);
        ((TextView) findViewById(R.id.tv_content)).setText(text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }
}
