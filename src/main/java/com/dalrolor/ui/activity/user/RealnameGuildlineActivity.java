/*
 * Shows the static real-name guideline layout under a translucent status bar; its click handler
 * has no effect.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.view.View;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;

public class RealnameGuildlineActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.realname_guildlines);
		StringUtils.setTranslucentStatus(this);
		
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onClick(View v) {
		
	}
}
