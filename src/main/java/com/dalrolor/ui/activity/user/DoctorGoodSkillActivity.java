/*
 * Shows a doctor's specialty, read from the "doctorspecailty" intent extra, in a single TextView.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;

public class DoctorGoodSkillActivity extends BaseActivity {
	private static String TAG = "DoctorGoodSkillActivity";
	
	private TextView skillView;
	private String doctorSpecialty;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is inflated and filled before super.onCreate runs; a missing extra gives
		// null, which TextView shows as empty text.
		setContentView(R.layout.activity_doctorgoodskill);
        StringUtils.setup(this);
		initView();
		loadSkill();
		super.onCreate(savedInstanceState);
	}
	
	public void initView() {
		skillView = (TextView) findViewById(R.id.doctorgoodskill);
	}
	
	private void loadSkill() {
		doctorSpecialty = getIntent().getStringExtra("doctorspecailty");
		Logger.debug(TAG , "-----doctorspecailty----"+doctorSpecialty);
		skillView.setText(doctorSpecialty);
	}
}
