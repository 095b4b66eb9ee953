/*
 * Shows one row per OrderDate with its work date and weekday, and forwards taps on each row's
 * order button to an OnOrderClickListener. The adapter itself is the click listener for every
 * button: getView tags the button with its position, and onClick reads that tag back to find the
 * date. The list is kept by reference, and item ids come from each OrderDate's id field.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.entities.OrderDate;

import java.util.List;

public class OrderDateAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<OrderDate> dates;
    private Context context;
    private OnOrderClickListener listener;

    public interface OnOrderClickListener {
        void onOrderClick(View v, long itemId, String date);
    }

    public OrderDateAdapter(Context context, List<OrderDate> dates, OnOrderClickListener orderClickListener) {
        this.context = context;
        this.dates = dates;
        this.listener = orderClickListener;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dates.size();
    }

    @Override
    public Object getItem(int position) {
        return dates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return dates.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order_doctor, null);
        }

        OrderDate date = dates.get(position);

        TextView dateView = (TextView) convertView.findViewById(R.id.tv_date);
        TextView dayInWeekView = (TextView) convertView.findViewById(R.id.tv_day_in_week);
        TextView orderView = (TextView) convertView.findViewById(R.id.tv_order);

        dateView.setText(date.workDate);
        dayInWeekView.setText(date.workWeek);

        // The tag is reset on every bind because recycled rows move to new positions. An old tag
        // would report another row's date.
        orderView.setTag(position);
        orderView.setOnClickListener(this);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Unboxes the Integer tag set in getView. Tapping the third row's button gives pos 2 and
        // that row's workDate. The listener receives 0 as itemId, and if no listener is set the
        // tap is ignored.
        int pos = (Integer) v.getTag();
        Logger.log("pos : " + pos);
        OrderDate date = (OrderDate) getItem(pos);
        if (listener != null) {
            listener.onOrderClick(v, 0L, date.workDate);
        }

    }
}
