/*
 * Shows ExceptionIndex entries as rows of projectName, checkResult and compValue, using a holder
 * cached in each row's tag. The constructor accepts a list of any ExceptionIndex subtype and keeps
 * it as a List<ExceptionIndex>. addIndexes appends to that same list and refreshes the list view.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.ExceptionIndex;

import java.util.List;

public class ExceptionIndexAdapter extends BaseAdapter {

	private static final String TAG = "ExceptionIndexAdapter";

	private Context context;
	private List<ExceptionIndex> indexes;

	public ExceptionIndexAdapter(Context context, List<? extends ExceptionIndex> indexes) {
		this.context = context;
		// The caller's list is kept by reference, not copied, so items appended here also appear
		// in the caller's list.
		this.indexes = (List<ExceptionIndex>) indexes;
	}

	public void addIndexes(List<ExceptionIndex> indexes) {
		// When the list is null, nothing is appended and no refresh happens.
		if (this.indexes != null) {
			this.indexes.addAll(indexes);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return indexes.size();
	}

	@Override
	public Object getItem(int position) {
		return indexes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ExceptionIndexHolder holder = null;

		// The three text views are looked up only when a row is first inflated; a recycled row
		// gets them back from its tag.
		if (convertView == null) {
			holder = new ExceptionIndexHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_exception_index, null);
			holder.projectNameView = (TextView) convertView.findViewById(R.id.tv_projectName);
			holder.checkResultView = (TextView) convertView.findViewById(R.id.tv_checkResult);
			holder.compValueView = (TextView) convertView.findViewById(R.id.tv_compValue);
			convertView.setTag(holder);
		} else {
			holder = (ExceptionIndexHolder) convertView.getTag();
		}
		ExceptionIndex index = indexes.get(position);
		holder.projectNameView.setText(index.projectName);
		holder.checkResultView.setText(index.checkResult);
		holder.compValueView.setText(index.compValue);
		return convertView;
	}

	/**
	 * Holds the three text views of one inflated row.
	 */
	static final class ExceptionIndexHolder {
		public TextView projectNameView;
		public TextView checkResultView;
		public TextView compValueView;
	}
}
