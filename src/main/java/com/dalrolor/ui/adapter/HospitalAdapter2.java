/*
 * Binds hospital names into rows built from a layout resource the caller picks, for picker lists.
 * The list given at construction is read live for count and items. Each new row's text view is
 * found once and cached in the view's tag for reuse.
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
 * Hospital names for a picker list. The given layout must contain R.id.item_tv.
 */
public class HospitalAdapter2 extends BaseAdapter {

    private Context context;
    /**
     * Any layout id; the inflated root becomes the whole row.
     */
    private int layoutRes;
    private List<Hospital> hospitals;

    public HospitalAdapter2(Context context, int layoutRes, List<Hospital> hospitals) {
        this.context = context;
        this.layoutRes = layoutRes;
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
        // Ids are positions, not hospital ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(layoutRes, null);
            // If the layout has no view with this id, this is null and the setText below throws on
            // the first bind.
            holder.textView = (TextView) convertView.findViewById(R.id.item_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.textView.setText(hospitals.get(position).name);
        return convertView;
    }

    static class ViewHolder {
        public TextView textView;
    }
}
