/*
 * Shows a patient's booking records as rows and grows one page at a time. updateData appends to
 * the very list passed to the constructor, so the caller's list grows too. Each row joins the date
 * with the time and the doctor's name with the rank, and turns the numeric status into a label
 * from a fixed table.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.MyRegisterHospitalEntity;

import java.util.List;

/**
 * Treatment records of one patient: visit date and time, hospital, department, doctor and the
 * booking status.
 */
public class RegisterRecordAdapter extends BaseAdapter {

    /**
     * Status labels by code, the same ones the booking list shows.
     */
    private static final String[] STATUS_LABELS = {"已预约", "已退号", "爽约", "已就诊", "已取号", "停诊"};

    private Context context;
    /**
     * Shared with the caller and changed in place by updateData, so it must allow addAll; an
     * unmodifiable list would throw UnsupportedOperationException.
     */
    private List<MyRegisterHospitalEntity> records;

    public RegisterRecordAdapter(Context context, List<MyRegisterHospitalEntity> records) {
        this.context = context;
        this.records = records;
    }

    /**
     * Appends a further page to the list given at construction and refreshes.
     */
    public void updateData(List<MyRegisterHospitalEntity> moreRecords) {
        records.addAll(moreRecords);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecordHolder holder;
        if (convertView == null) {
            holder = new RecordHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_item_register_record, null);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_record_date);
            holder.statusView = (TextView) convertView.findViewById(R.id.tv_record_status);
            holder.hospitalView = (TextView) convertView.findViewById(R.id.tv_record_hospital);
            holder.departmentView = (TextView) convertView.findViewById(R.id.tv_record_department);
            holder.doctorView = (TextView) convertView.findViewById(R.id.tv_record_doctor);
            convertView.setTag(holder);
        } else {
            holder = (RecordHolder) convertView.getTag();
        }
        // record.status indexes STATUS_LABELS. For example, 0 shows the first label and 5 the
        // last, while 6 or -1 fall outside the six entries.
        MyRegisterHospitalEntity record = records.get(position);
        // Date and time are joined by one space; a null part prints as the text "null".
        holder.dateView.setText(record.regdate + " " + record.regtime);
        // An unknown status code shows no label.
        holder.statusView.setText(record.status >= 0 && record.status < STATUS_LABELS.length
                ? STATUS_LABELS[record.status] : "");
        holder.hospitalView.setText(record.hospitalname);
        holder.departmentView.setText(record.departmentname);
        // Name and rank are separated by two spaces.
        holder.doctorView.setText(record.doctorname + "  " + record.doctorrank);
        return convertView;
    }

    static final class RecordHolder {
        public TextView dateView;
        public TextView statusView;
        public TextView hospitalView;
        public TextView departmentView;
        public TextView doctorView;
    }
}
