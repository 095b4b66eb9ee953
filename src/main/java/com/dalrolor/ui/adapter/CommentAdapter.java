/*
 * Shows Comment entries with the commenter's name, creation time, content and a star rating, and
 * grows as more comments arrive. addComments appends to the list given to the constructor and
 * refreshes the list view. getView binds each row through a CommentHolder cached in the view's
 * tag.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.Comment;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private Context context;
	private List<Comment> comments;
	private LayoutInflater inflater;

	public CommentAdapter(Context context, List<Comment> comments) {
		this.context = context;
		this.comments = comments;
		// The inflater is fetched once from the context's system service and reused for every
		// newly inflated row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addComments(List<Comment> comments) {
		// Appends into the same list object the constructor received, so the caller's list grows
		// too; addAll throws on a null argument.
		this.comments.addAll(comments);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the comment's id field rather than its position.
		return comments.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CommentHolder holder = null;

		if (convertView == null) {
			// Views are looked up only when a row is first inflated; recycled rows reuse the
			// holder from their tag.
			convertView = inflater.inflate(R.layout.item_comment, null);
			holder = new CommentHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
			holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar);
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}

		Comment comment = comments.get(position);

		holder.nameView.setText(comment.realName);
		holder.dateView.setText(comment.createTime);
		holder.descView.setText(comment.content);
		// level is passed straight to the RatingBar as the star count, so its scale must match the
		// bar's configured number of stars.
		holder.ratingBar.setRating(comment.level);

		return convertView;
	}

	/**
	 * Holds the four views of one inflated row.
	 */
	static class CommentHolder {
		TextView nameView, dateView, descView;
		RatingBar ratingBar;
	}
}
