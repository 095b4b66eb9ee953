/*
 * Adapts a list of Message objects to rows that show the message text and its send time, both as
 * given and unformatted. Each row is inflated once and reused, and its two TextViews are cached in
 * a holder kept as the view's tag.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.Message;

import java.util.List;

/**
 * Pushed messages in the message centre: the text and its send time.
 */
public class MessageListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference; changes to it show after notifyDataSetChanged.
     */
    private List<Message> messages;

    public MessageListAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not message ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageHolder holder;
        if (convertView == null) {
            holder = new MessageHolder();
            // With a null parent, the list decides the row's layout params.
            convertView = LayoutInflater.from(context).inflate(R.layout.ui_item_message_list, null);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_message_content);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_message_time);
            convertView.setTag(holder);
        } else {
            holder = (MessageHolder) convertView.getTag();
        }
        Message message = messages.get(position);
        holder.contentView.setText(message.msgcontent);
        holder.timeView.setText(message.sendtime);
        return convertView;
    }

    static final class MessageHolder {
        public TextView contentView;
        public TextView timeView;
    }
}
