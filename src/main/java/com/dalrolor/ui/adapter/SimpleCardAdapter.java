/*
 * Lists medical cards by card number only. Rows are inflated from the caller's layout resource,
 * which must contain a TextView with id item_tv, and are recycled through a ViewHolder tag.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.MedicalCard;

import java.util.List;

public class SimpleCardAdapter extends BaseAdapter {

    private List<MedicalCard> cards;
    /**
     * Layout resource inflated for each new row.
     */
    int layoutRes;
    private Context context;

    public SimpleCardAdapter(Context context, int layoutRes, List<MedicalCard> cards){
        this.context = context;
        this.cards = cards;
        this.layoutRes = layoutRes;

    }


    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(layoutRes,null);
            holder.textView = (TextView) convertView.findViewById(R.id.item_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only cardNum is shown; the hospital name is left out.
        holder.textView.setText(cards.get(position).cardNum);

        return convertView;
    }

    static class ViewHolder {
        public TextView textView;

    }
}
