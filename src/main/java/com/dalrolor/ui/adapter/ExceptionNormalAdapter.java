/*
 * Fills a list view with normal exception-index rows, one per item, showing its project name,
 * check result and comparison value. It uses the same layout and view ids as
 * ExceptionAbnormalAdapter. The list passed to the constructor is kept by reference, so addItems
 * grows the caller's list and then calls notifyDataSetChanged. Rows are recycled, and a holder
 * stored in each row's tag avoids repeated findViewById calls.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.ExceptionIndexNormal;

import java.util.List;

public class ExceptionNormalAdapter extends BaseAdapter {
	private static final String TAG = "ReportDetailsNormalAdapter";
	private Context context;
	private List<ExceptionIndexNormal> items;

	public ExceptionNormalAdapter(Context context,
			List<ExceptionIndexNormal> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * A null list makes this a no-op. Otherwise the new items go at the end, and the refresh makes
	 * the list view rebind with the larger count.
	 */
	public void addItems(List<ExceptionIndexNormal> items) {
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

	static final class ExceptionNormalViewHolder {
		public TextView projectName;
		public TextView checkResult;
		public TextView compValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExceptionNormalViewHolder holder = null;
		// Inflation and view lookup happen only for a brand-new row. A recycled row gets its
		// cached views back from the tag before rebinding.
		if (convertView == null) {
			holder = new ExceptionNormalViewHolder();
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
			holder = (ExceptionNormalViewHolder) convertView.getTag();
		}

		ExceptionIndexNormal detail = items.get(position);

		holder.projectName.setText(detail.projectName);
		holder.checkResult.setText(detail.checkResult);
		holder.compValue.setText(detail.compValue);

		return convertView;
	}

}
