/*
 * Shows the booking notice passed in the "hospitalnotice" extra, rendered as HTML in a single
 * TextView. initViews must run before showNotice because showNotice writes into the view that
 * initViews finds. The click handler has no cases of its own.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;

/**
 * @Title：预约挂号指南
 */
public class BookingRegisterGuildlineActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = "BookingRegisterGuildlineActivity";
	private TextView treatmentText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookingregister_guildlines_autoobtain);
		StringUtils.setupActivity(this);
		initViews();
		showNotice();
	}
	

	public void initViews() {	
		treatmentText = (TextView) findViewById(R.id.treatment_txt);		
	}

	public void showNotice() {
		
		Intent intent = getIntent();
		String notice = intent.getStringExtra("hospitalnotice");
		
		// A missing extra and the literal text "null" are treated alike: neither is rendered, and
		// the view keeps its layout text.
		if (notice!=null&&!notice.equals("null")) {
			// Html.fromHtml turns the markup into styled text, so tags in the notice take effect
			// instead of showing as raw characters.
			treatmentText.setText(Html.fromHtml(notice));
		}
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		

		default:
			break;
		}
	}

}
