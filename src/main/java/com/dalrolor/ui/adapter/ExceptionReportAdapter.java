/*
 * Binds a list of abnormal report entries to rows of three text views. A holder stored in each
 * row's tag lets recycled rows skip the view lookups, and the adapter has no click handling.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.HealthyDocExceptionReport;

import java.util.List;

/**
 * Abnormal reports of a family member: date, hospital and department per row.
 */
public class ExceptionReportAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference and never replaced; changes to the list appear only after the owner calls
     * notifyDataSetChanged.
     */
    private List<HealthyDocExceptionReport> reports;

    public ExceptionReportAdapter(Context context, List<HealthyDocExceptionReport> reports) {
        this.context = context;
        this.reports = reports;
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public Object getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ExceptionReportHolder holder;
        if (convertView == null) {
            holder = new ExceptionReportHolder();
            // Inflated with a null parent, so the row's root layout attributes are not resolved
            // against the list.
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_item_exception_report, null);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_report_date);
            holder.hospitalView = (TextView) convertView.findViewById(R.id.tv_report_hospital);
            holder.departmentView = (TextView) convertView.findViewById(R.id.tv_report_department);
            convertView.setTag(holder);
        } else {
            holder = (ExceptionReportHolder) convertView.getTag();
        }
        HealthyDocExceptionReport report = reports.get(position);
        // All three fields are set on every bind, so a recycled row never keeps text from its
        // previous report.
        holder.dateView.setText(report.date);
        holder.hospitalView.setText(report.hospitalName);
        holder.departmentView.setText(report.deptName);
        return convertView;
    }

    /**
     * Being a static nested class, the holder keeps no reference to the adapter.
     */
    static final class ExceptionReportHolder {
        public TextView dateView;
        public TextView hospitalView;
        public TextView departmentView;
    }
}
