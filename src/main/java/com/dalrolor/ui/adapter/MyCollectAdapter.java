/*
 * List adapter for the user's collected items: each row shows a title, a description and a cover
 * image that loads asynchronously. The caller's list is held by reference; addEntities appends to
 * it and refreshes the view. getView reuses rows through a holder stored in the view tag, and the
 * display options are built once in the constructor.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.MyCollectEntity;

import java.util.List;

public class MyCollectAdapter extends BaseAdapter {
	
	private static final String TAG = "MycollectAdapter";

	private Context context;
	private ImageScaleType scaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
	private DisplayImageOptions displayOptions;
	/**
	 * The caller's list, held by reference; getCount and getItem read it directly, so it must not
	 * be null.
	 */
	private List<MyCollectEntity> entities;
	
	public MyCollectAdapter(Context context, List<MyCollectEntity> entities){
		this.context = context;
		this.entities = entities;
		buildDisplayOptions(true,scaleType);
	}
	
	/**
	 * Appends to the held list and redraws; with a null list the call does nothing.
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
		// Ids are positions, which stay stable here because addEntities only appends.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CollectViewHolder holder;
		
		// A row is inflated only when no recycled view is offered; the holder kept in its tag
		// saves the findViewById calls on reuse.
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
		// Each bind requests the image again for the reused ImageView. ic_loading_img shows for an
		// empty URL or a failed load, and new images fade in over 300 ms.
		ImageLoaderHelper.displayImage(entity.bsPicUrl,
	     		holder.coverImage, displayOptions);
		return convertView;
	}
	
	/**
	 * RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888 and drops alpha.
	 * IN_SAMPLE_POWER_OF_2 decodes at a subsample of 2, 4, 8 and so on.
	 */
	private DisplayImageOptions buildDisplayOptions(boolean cacheScaleDownBitmap,
			ImageScaleType scaleType) {
		displayOptions = new DisplayImageOptions.Builder()//
				.showImageForEmptyUri(R.drawable.ic_loading_img)
				.showImageOnFail(R.drawable.ic_loading_img)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(scaleType)
				.displayer(new FadeInBitmapDisplayer(300))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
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
