/*
 * Shows a list of Hospital entries as rows that each hold one TextView with the hospital's name.
 * The list given to the constructor or to setHospitals is held, not copied, so count, item and row
 * text read whatever it holds at call time. Row views are reused, and each keeps its TextView in a
 * holder stored in the view's tag.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.Hospital;

import java.util.List;

/**
 * Hospitals to choose from, one name per row. The list is kept by reference; the caller indexes
 * the same list on clicks.
 */
public class HospitalAdapter extends BaseAdapter {

    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private Context context;
    private List<Hospital> hospitals;

    public HospitalAdapter(Context context, List<Hospital> hospitals) {
        this.context = context;
        this.hospitals = hospitals;
    }

    /**
     * Swaps in another list; the caller refreshes with notifyDataSetChanged.
     */
    public void setHospitals(List<Hospital> hospitals) {
        this.hospitals = hospitals;
    }

    @Override
    public int getCount() {
        return hospitals.size();
    }

    @Override
    public Object getItem(int position) {
        return hospitals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift when the list changes and are not tied to a
        // hospital.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HospitalHolder holder;
        if (convertView == null) {
            holder = new HospitalHolder();
            // Inflated with a null parent, so the layout params on the layout's root are not
            // applied and the list sizes the row itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_item_hospital, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_hospital_name);
            // The holder rides in the tag so that a recycled row skips the findViewById lookup.
            convertView.setTag(holder);
        } else {
            holder = (HospitalHolder) convertView.getTag();
        }
        holder.nameView.setText(hospitals.get(position).name);
        return convertView;
    }

    static final class HospitalHolder {
        public TextView nameView;
    }
}
