/*
 * Lists relationship names and lets the hosting Activity act as a picker. Tapping a row puts that
 * name into the result Intent under the key result and finishes the Activity. The context must be
 * an Activity because the constructor casts it, and the list is kept by reference.
 */
package com.dalrolor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.RelationShip;

import java.util.List;

public class RelationShipAdapter extends BaseAdapter {

    protected static final String TAG = "RelationShipAdapter";
    private Context context;
    private List<RelationShip> relationships;
    /**
     * -1 is the same value as Activity.RESULT_OK, so the caller's onActivityResult sees a
     * successful result carrying the name.
     */
    private static final int RESULT_NONE = -1;
    Activity activity;

    public RelationShipAdapter(Context context, List<RelationShip> items) {
        this.context = context;
        this.relationships = items;

        activity = (Activity) context;
    }

    @Override
    public int getCount() {
        return relationships.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static final class RelationShipViewHolder {
        public LinearLayout container;
        public TextView label;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelationShipViewHolder holder = null;
        // The holder caches the clickable container and its label, so recycled rows skip
        // findViewById.
        if (convertView == null) {
            holder = new RelationShipViewHolder();
            convertView = LayoutInflater.from(
                    context).inflate(R.layout.adapter_user_relationship, null);
            holder.container = (LinearLayout) convertView
                    .findViewById(R.id.ll_childDepartment);
            holder.label = (TextView) convertView
                    .findViewById(R.id.tv_childDepartment);

            convertView.setTag(holder);
        } else {
            holder = (RelationShipViewHolder) convertView.getTag();
        }

        RelationShip relationship = relationships.get(position);

        holder.label.setText(relationship.name);

        // The name is copied into a final local so the listener, rebuilt on each bind, returns the
        // name of the row it currently shows.
        final String name = relationship.name;
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("result", name);
                activity.setResult(RESULT_NONE, intent);
                activity.finish();
            }
        });

        return convertView;
    }

}
