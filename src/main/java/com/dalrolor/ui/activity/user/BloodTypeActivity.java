/*
 * Shows a list of blood types that BloodTypeDao reads from the local store. The list is bound to a
 * ListView through a BloodTypeAdapter, with one query made at creation.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.BloodTypeDao;
import com.dalrolor.entities.BloodType;
import com.dalrolor.ui.adapter.BloodTypeAdapter;
import com.dalrolor.ui.base.BaseActivity;

import java.util.List;

/**
 * @Title：血型
 */
public class BloodTypeActivity extends BaseActivity {
	private static final String TAG = "BloodTypeActivity";
	private ListView listView;
	private BloodTypeAdapter adapter;// listview适配器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_bloodtype);
		StringUtils.setupActivity(this);
		listView = (ListView) findViewById(R.id.list_departments);
		// The query runs once in onCreate, so the list shows the rows as they were when the screen
		// opened.
		List<BloodType> datas = BloodTypeDao.queryAll(this);
		adapter = new BloodTypeAdapter(this, datas);
		listView.setAdapter(adapter);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears any loading indicator from BaseActivity that is still up when the screen goes
		// away.
		hideLoading();
	}

}
