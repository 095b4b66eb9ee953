/*
 * Binds blood type names to list rows through a view holder and makes each whole row clickable. A
 * tap sets the hosting Activity's result to RESULT_OK with that name under "result" and finishes
 * it.
 */
package com.dalrolor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.BloodType;

import java.util.List;

/**
 * Lists blood type names; tapping one returns it as the "result" extra with RESULT_OK and closes
 * the screen. The context must be that Activity.
 */
public class BloodTypeAdapter extends BaseAdapter {

    private Context context;
    private List<BloodType> bloodTypes;

    public BloodTypeAdapter(Context context, List<BloodType> bloodTypes) {
        this.context = context;
        this.bloodTypes = bloodTypes;
    }

    @Override
    public int getCount() {
        return bloodTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return bloodTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BloodTypeHolder holder;
        // A new row has its TextView looked up once and stored as the tag; recycled rows take it
        // back from the tag.
        if (convertView == null) {
            holder = new BloodTypeHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_item_blood_type, null);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_blood_type);
            convertView.setTag(holder);
        } else {
            holder = (BloodTypeHolder) convertView.getTag();
        }

        // Copied into a final local so the click listener captures this position's name, not
        // whatever the recycled view shows later.
        final String name = bloodTypes.get(position).name;
        holder.nameView.setText(name);
        // A fresh listener replaces the recycled row's old one on each bind, so a tap always
        // returns the name currently shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast throws ClassCastException if the adapter was built with a context that
                // is not an Activity.
                Activity activity = (Activity) context;
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("result", name));
                activity.finish();
            }
        });
        return convertView;
    }

    static final class BloodTypeHolder {
        public TextView nameView;
    }
}
