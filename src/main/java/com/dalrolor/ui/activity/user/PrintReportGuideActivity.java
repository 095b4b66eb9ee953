/*
 * Shows a static guide screen from the printre_port_guide layout; clicks reach onClick but are
 * ignored.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.view.View;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.ui.base.BaseActivity;

public class PrintReportGuideActivity   extends BaseActivity  implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
       setContentView(R.layout.printre_port_guide);

	   // The window setup helper runs after the content view is set.
	   StringUtils.initWindow(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
	}
}
