/*
 * Turns a list of Department entries into rows that show each department's name. A
 * ChildDepartmentHolder stored in the row's tag lets recycled rows skip the findViewById lookups.
 * Each bind also sets a new click listener on the row's layout.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.Department;

import java.util.List;

public class ChildDepartmentAdapter extends BaseAdapter {
	protected static final String TAG = "ChildDepartmentAdapter";
	private Context context;
	private List<Department> departments;
	/**
	 * Reassigned on every getView call, so it holds only the most recent row's holder and carries
	 * no per-row state.
	 */
	ChildDepartmentHolder holder;

	public ChildDepartmentAdapter(Context context, List<Department> departments) {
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
		holder = null;
		// On first use the layout is inflated and its two views are cached in the tag; a recycled
		// view gives back that holder through getTag.
		if (convertView == null) {
			holder = new ChildDepartmentHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_user_childdepartment, null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.ll_childDepartment);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_childDepartment);
			convertView.setTag(holder);
		} else {
			holder = (ChildDepartmentHolder) convertView.getTag();
		}
		final Department department = departments.get(position);
		// Shows the department's name field.
		holder.nameView.setText(department.name);
		holder.layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	/**
	 * Holds the row's layout and name view so that binding a recycled row only sets the text and
	 * the listener.
	 */
	static final class ChildDepartmentHolder {
		public LinearLayout layout;
		public TextView nameView;
	}
}
