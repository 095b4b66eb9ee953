/*
 * Lists the departments whose parent id matches the "did" intent extra, reading them through
 * DepartmentDao and showing them with ChildDepartmentAdapter.
 */
package com.dalrolor.ui.activity.user;

import android.database.DatabaseUtils;
import android.os.Bundle;
import android.widget.ListView;

import com.dalrolor.R;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.Department;
import com.dalrolor.ui.adapter.ChildDepartmentAdapter;
import com.dalrolor.ui.base.BaseActivity;

import java.util.List;

public class ChildDepartmentActivity extends BaseActivity {

	public static String parentDepartmentId ;
	
	public static String departmentName ;
	
	private static final String TAG = "ChildDepartmentActivity" ; 
	
	private ListView departmentList ;
	private ChildDepartmentAdapter departmentAdapter ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_childdepartment);

		StringUtils.initActivity(this);
		departmentList = (ListView) findViewById(R.id.list_departments);

		String parentId = getIntent().getStringExtra("did");
		// sqlEscapeString quotes the id and doubles any single quotes inside it before it goes
		// into the where clause. An absent extra puts the literal null into the clause.
		List<Department> result = DepartmentDao.query(this, "parentid=" + (parentId != null ? DatabaseUtils.sqlEscapeString(parentId) : "null"), null, false);
		
		departmentAdapter = new ChildDepartmentAdapter(this, result);

		departmentList.setAdapter(departmentAdapter);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides any loading indicator from BaseActivity when the screen is destroyed.
		hideLoading();
	}
}
