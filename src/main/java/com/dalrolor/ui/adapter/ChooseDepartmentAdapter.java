/*
 * Lists departments by name and, when a row is tapped, opens ChildDepartmentActivity for that
 * department. Each getView binds a recycled or newly inflated row through a DepartmentHolder kept
 * in the view's tag. It then sets a click listener that captures the department at that position
 * and passes its did to the next screen as a string extra.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.Department;
import com.dalrolor.ui.activity.user.ChildDepartmentActivity;

import java.util.List;

public class ChooseDepartmentAdapter extends BaseAdapter {
	protected static final String TAG = "ChooseDepartmentAdapter";
	private Context context;
	private List<Department> departments;
	DepartmentHolder holder;

	public ChooseDepartmentAdapter(Context context, List<Department> departments) {
		this.context = context;
		this.departments = departments;
	}

	@Override
	public int getCount() {
		return departments.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder field is overwritten on each call, so it only ever refers to the row being
		// bound.
		holder = null;
		if (convertView == null) {
			holder = new DepartmentHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_user_choosedepartment, null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_parentDepartment);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_parentDepartment);
			convertView.setTag(holder);
		} else {
			holder = (DepartmentHolder) convertView.getTag();
		}
		final Department department = departments.get(position);
		holder.nameView.setText(department.name);
		// A new listener is set on every bind because a recycled row may now show another
		// position; the captured final department makes the tap open the department that the row
		// currently shows.
		holder.layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChildDepartmentActivity.class);
				// FLAG_ACTIVITY_SINGLE_TOP reuses the activity if it is already at the top of the
				// stack instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// did is joined with an empty string, so the receiving activity must read it with
				// getStringExtra, not a numeric getter.
				intent.putExtra("did", department.did+"");
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Caches the row's layout and name view in the tag, so a recycled row only needs new text and
	 * a new listener.
	 */
	static final class DepartmentHolder {
		public LinearLayout layout;
		public TextView nameView;
	}
}
