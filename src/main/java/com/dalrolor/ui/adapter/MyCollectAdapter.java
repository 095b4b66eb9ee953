package com.dalrolor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.b.a.d_2;
import com.b.a.b.c.b_2;
import com.b.a.b.c_2;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.MyCollectEntity;

import java.util.List;

/**
 * Lists collected items with title, description and a cover image. Rows are recycled through
 * CollectViewHolder.
 */
public class MyCollectAdapter extends BaseAdapter {
	
	private static final String TAG = "MycollectAdapter";

	private Context context;
	private d_2 scaleType = d_2.IN_SAMPLE_POWER_OF_2;
	private c_2 displayOptions;
	private List<MyCollectEntity> entities;
	
	public MyCollectAdapter(Context context, List<MyCollectEntity> entities){
		this.context = context;
		this.entities = entities;
		buildDisplayOptions(true,scaleType);
	}
	
	/**
	 * Appends to the list passed to the constructor, so the caller's list grows too. Ignored when
	 * that list is null.
	 */
	public void addEntities(List<MyCollectEntity> entities) {
		if (this.entities != null) {
			this.entities.addAll(entities);
			this.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CollectViewHolder holder;
		
		// The holder keeps the looked-up child views on a new row, so recycled rows skip
		// findViewById.
		if (convertView == null) {
			holder = new CollectViewHolder();
			convertView = LayoutInflater
					.from(context)
					.inflate(
							R.layout.my_collect_listview_item,
							null);
			holder.titleText = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.contentText = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.coverImage = (ImageView) convertView
					.findViewById(R.id.btn_usercenter_usericon);
			convertView.setTag(holder);
		} else {
			holder = (CollectViewHolder) convertView.getTag();
		}
		
		final MyCollectEntity entity = entities.get(position);
		holder.titleText.setText(entity.bsTitle);
		holder.contentText.setText(entity.bsDescription);
		ImageLoaderHelper.displayImage(entity.bsPicUrl,
	     		holder.coverImage, displayOptions);
		return convertView;
	}
	
	/**
	 * Stores the result in displayOptions as well as returning it. The constructor relies on the
	 * field being set.
	 */
	private c_2 buildDisplayOptions(boolean cacheScaleDownBitmap,
			d_2 scaleType) {
		displayOptions = new c_2.a_2()//
				.c(R.drawable.ic_loading_img)
				.d(R.drawable.ic_loading_img)
				.d(true)
				.e(true)
				.a(scaleType)
				.a(new b_2(300))
				.a(Bitmap.Config.RGB_565).d();
		return displayOptions;
	}
	/**
	 * ViewHolder
	 */
	static final class CollectViewHolder {
		public TextView titleText;
		public TextView contentText;

		public ImageView coverImage;
	}

}
