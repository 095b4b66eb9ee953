/*
 * Fills a list view with abnormal exception-index rows, one per item, putting its project name,
 * check result and comparison value into three text views of the adapter_exception_index layout.
 * The constructor keeps the caller's list by reference, so addItems appends to that same list and
 * then refreshes the view. getView reuses recycled rows through a holder kept in the view tag.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.ExceptionIndexAbnormal;

import java.util.List;

public class ExceptionAbnormalAdapter extends BaseAdapter {
	private static final String TAG = "ReportDetailsAbnormalAdapter";
	private Context context;
	private List<ExceptionIndexAbnormal> items;

	public ExceptionAbnormalAdapter(Context context,
			List<ExceptionIndexAbnormal> items) {
		this.context = context;
		this.items = items;
	}

	
	/**
	 * Does nothing when the adapter was built with a null list. Otherwise it appends the items and
	 * calls notifyDataSetChanged, so the list view asks again for the count and the rows.
	 */
	public void addItems(List<ExceptionIndexAbnormal> items) {
		if(this.items != null){
			this.items.addAll(items);
			notifyDataSetChanged();
		}
		
	}
		
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static final class ExceptionAbnormalViewHolder {
		public TextView projectName;
		public TextView checkResult;
		public TextView compValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExceptionAbnormalViewHolder holder = null;
		// A new row inflates the layout once and caches its three text views in a holder set as
		// the tag. A recycled row reads that holder back and skips findViewById.
		if (convertView == null) {
			holder = new ExceptionAbnormalViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adapter_exception_index, null);
			holder.projectName = (TextView) convertView
					.findViewById(R.id.tv_projectName);
			holder.checkResult = (TextView) convertView
					.findViewById(R.id.tv_checkResult);
			holder.compValue = (TextView) convertView
					.findViewById(R.id.tv_compValue);
			convertView.setTag(holder);
		} else {
			holder = (ExceptionAbnormalViewHolder) convertView.getTag();
		}

		ExceptionIndexAbnormal detail = items.get(position);

		holder.projectName.setText(detail.projectName);
		holder.checkResult.setText(detail.checkResult);
		holder.compValue.setText(detail.compValue);

		return convertView;
	}

}
