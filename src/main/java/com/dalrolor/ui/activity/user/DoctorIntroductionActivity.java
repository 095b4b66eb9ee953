/*
 * Shows a doctor's introduction, read from the "intro" intent extra, in a single TextView.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;

public class DoctorIntroductionActivity extends BaseActivity {
	private static String TAG = "DoctorIntroductionActivity";
	
	private String introduction;
	private TextView introductionView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is inflated and the text set before super.onCreate runs; a missing extra
		// gives null, which TextView shows as empty text.
		setContentView(R.layout.activity_doctor_introduction);
        StringUtils.setup(this);
		initView();
		loadIntroduction();
		super.onCreate(savedInstanceState);
	}
	
	public void initView() {
		introductionView = (TextView) findViewById(R.id.doctorIntroduction);
	}
	

	private void loadIntroduction() {
		introduction = getIntent().getStringExtra("intro");
		Logger.debug(TAG,"-----doctorIntroduction----" + introduction);
		introductionView.setText(introduction);
	}

}
