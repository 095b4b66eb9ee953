/*
 * Turns a list of Department entries into rows that each show one TextView, and highlights the row
 * whose did equals the selected id. The caller picks the selection with setSelectedId, which
 * redraws the visible rows. getView then gives the matching row the list_item background and the
 * theme text colour, and gives every other row the caller-supplied background and the default text
 * colour.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.Department;

import java.util.List;

public class AreaSubAdapter extends BaseAdapter {

	private List<Department> departments;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Compared against each Department's did in getView; it starts at 0, so before any call to
	 * setSelectedId a department whose did is 0 is drawn as selected.
	 */
	private int selectedId;
	private int backgroundRes;

	public AreaSubAdapter(Context context, List<Department> departments, int backgroundRes) {
		this.context = context;
		this.departments = departments;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.backgroundRes = backgroundRes;
	}

	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;

		// Rebinding the visible rows clears the old highlight and draws the new one.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return departments.size();
	}

	@Override
	public Object getItem(int position) {
		return departments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the department's did, the same value that setSelectedId is compared
		// against.
		return departments.get(position).did;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;

		// Both the inflated and the recycled view are cast to TextView below, so item_area_sub
		// must have a TextView as its root.
		if (convertView == null) {
			view = inflater.inflate(R.layout.item_area_sub, null);

		} else {
			view = convertView;
		}

		Department department = departments.get(position);

		// Both branches set the selected state, background and colour, because a recycled view may
		// still carry the previous row's highlight.
		if (selectedId == department.did) {
			view.setSelected(true);
			view.setBackgroundResource(R.drawable.list_item);
			((TextView) view).setTextColor(context.getResources().getColor(R.color.main_theme_color));
		} else {
			view.setSelected(false);
			view.setBackgroundResource(backgroundRes);
			((TextView) view).setTextColor(context.getResources().getColor(R.color.main_text_color_def));
		}

		((TextView) view).setText(department.departmentName);

		return view;
	}

}
