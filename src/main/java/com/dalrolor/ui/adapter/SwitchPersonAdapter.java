/*
 * Lists family members for switching the active person and marks the one whose id equals
 * selectedId. replaceItems changes the list passed in, so the caller shares it. Item ids are each
 * Family's id.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.Family;

import java.util.List;

public class SwitchPersonAdapter extends BaseAdapter {

    LayoutInflater inflater;
    List<Family> persons;
    /**
     * Stays 0 until setSelectedId is called, so before that a row is marked only if a person has
     * id 0.
     */
    int selectedId;
    Context context;

    public SwitchPersonAdapter(Context context, List<Family> persons) {
        this.context = context;
        this.persons = persons;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Does not redraw the list. A call to notifyDataSetChanged or replaceItems is needed
     * afterwards for the mark to move.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
    }

    /**
     * Clears and refills the same list instance instead of swapping the reference, so the caller's
     * list changes too.
     */
    public void replaceItems(List<Family> items) {
        persons.clear();
        persons.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return persons.size();
    }

    @Override
    public Object getItem(int position) {
        return persons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return persons.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_switch_person, null);
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.name);
        ImageView choiceView = (ImageView) convertView.findViewById(R.id.ic_choice);
        nameView.setText(persons.get(position).name);

        if (selectedId == persons.get(position).id) {
            choiceView.setVisibility(View.VISIBLE);
        } else {
            choiceView.setVisibility(View.GONE);
        }
        return convertView;
    }
}
