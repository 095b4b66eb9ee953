/*
 * Lists appointment time slots. Each row shows morning or afternoon, the slot's time range, and a
 * full notice when the slot cannot be booked. Rows alternate backgrounds by position, and item ids
 * come from each slot's id.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.OrderTimeSlot;

import java.util.List;

public class TimeSlotAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<OrderTimeSlot> slots;

    private Context context;

    public TimeSlotAdapter(Context context, List<OrderTimeSlot> slots) {
        this.context = context;
        this.slots = slots;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return slots.size();
    }

    @Override
    public Object getItem(int position) {
        return slots.get(position);
    }

    @Override
    public long getItemId(int position) {
        return slots.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order_time, null);
        }

        OrderTimeSlot slot = slots.get(position);

        TextView timeQuantumView = (TextView) convertView.findViewById(R.id.tv_time_quantum);
        TextView timeView = (TextView) convertView.findViewById(R.id.tv_time);
        TextView fullView = (TextView) convertView.findViewById(R.id.tv_order_full);

        // workType 1 shows the am string and any other value shows pm. isOrder 0 shows the full
        // text, and any other value clears it, which matters on recycled rows.
        timeQuantumView.setText(slot.workType == 1 ? R.string.am : R.string.pm);
        timeView.setText(slot.timeQuantum);
        fullView.setText(slot.isOrder == 0 ? context.getString(R.string.order_full) : "");

        // Even positions (0, 2, 4) get list_item_order_tiem_sel and odd ones get
        // list_item_selector, which stripes the list.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.drawable.list_item_order_tiem_sel);
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_selector);
        }

        return convertView;
    }
}
