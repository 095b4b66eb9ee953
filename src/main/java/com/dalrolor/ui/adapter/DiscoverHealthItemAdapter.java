/*
 * Lists InfoMessage items as rows with a title, a description and an image loaded from the item's
 * picture URL through ImageLoaderHelper. The display options are built once in the constructor and
 * shared by every row, so each bind only sets the text and asks the loader to fill the row's
 * ImageView. addItems appends to the list supplied at construction and refreshes.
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.InfoMessage;

import java.util.List;

public class DiscoverHealthItemAdapter extends BaseAdapter {

	private static final String TAG = "DiscoverHeathItemAdapter";

	private Context context;
	private List<InfoMessage> items;
	/**
	 * IN_SAMPLE_POWER_OF_2 decodes images downsampled by powers of two, so large pictures use less
	 * memory at the cost of an exact size.
	 */
	private ImageScaleType displayOptions = ImageScaleType.IN_SAMPLE_POWER_OF_2;
	/**
	 * Despite its name, this holds DisplayImageOptions; buildImageOptions both assigns it and
	 * returns it.
	 */
	DisplayImageOptions imageLoader;

	public DiscoverHealthItemAdapter(Context context, List<InfoMessage> items) {
		this.context = context;
		this.items = items;
		imageLoader = buildImageOptions(true, displayOptions);
	}

	public void addItems(List<InfoMessage> items) {
		// When the list is null, nothing is appended and no refresh happens.
		if (this.items != null) {
			this.items.addAll(items);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HealthItemHolder holder = null;

		if (convertView == null) {
			holder = new HealthItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_dicscoer_heath_listitem, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			// In this layout the image view is found under the id btn_usercenter_usericon.
			holder.imageView = (ImageView) convertView.findViewById(R.id.btn_usercenter_usericon);
			convertView.setTag(holder);
		} else {
			holder = (HealthItemHolder) convertView.getTag();
		}
		InfoMessage item = items.get(position);

		holder.titleView.setText(item.bsTitle);
		holder.contentView.setText(item.bsDescription);
		// This runs on every bind, recycled rows included, so the loader replaces any image left
		// from an earlier position; an empty URL shows ic_loading_img.
		ImageLoaderHelper.displayImage(item.bsPicUrl, holder.imageView, imageLoader);

		return convertView;
	}

	/**
	 * The second parameter is applied as the image scale type. The chain turns on disk caching and
	 * EXIF orientation, decodes to RGB_565 at 2 bytes per pixel, and does not call cacheInMemory.
	 */
	private DisplayImageOptions buildImageOptions(boolean isMemoryCache, ImageScaleType cacheInMemory) {
		imageLoader = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_loading_img)
				.cacheOnDisk(true).considerExifParams(true).imageScaleType(cacheInMemory)
				.bitmapConfig(isMemoryCache ? Bitmap.Config.RGB_565 : Bitmap.Config.RGB_565).build();
		return imageLoader;
	}

	/**
	 * Holds the row's title, content and image views, found once per inflated row.
	 */
	static final class HealthItemHolder {
		public TextView titleView;
		public TextView contentView;
		public ImageView imageView;
	}
}
