/*
 * List adapter for real-name family entries: each row shows an avatar, a name and a relation. The
 * relation view is enabled only for the entry marked 本人 (oneself). Rows are recycled through a
 * holder stored in the view tag. A reused row's avatar is reset to a placeholder before its new
 * image loads.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.Family;

import java.util.List;

public class RealNameAdapter extends BaseAdapter {

	private static final String TAG = "MyRealNameAdapter";

	private Context context;
	private ImageScaleType scaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
	private DisplayImageOptions displayOptions;
	private List<Family> entities;

	public RealNameAdapter(Context context, List<Family> entities) {
		this.context = context;
		this.entities = entities;
		buildDisplayOptions(true, scaleType);
	}

	/**
	 *size获取entities的size;
	 */
	@Override
	public int getCount() {
		return entities.size();
	}

	/**
	 * position根据position取得对应位置数据
	 */
	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	/**
	 * 移除position位置的数据，缓存列表与网络列表都适用
	 */
	public void remove(int position) {
		// Removes the item from the shared list without notifying, so the caller must call
		// notifyDataSetChanged afterwards for the list to redraw.
		entities.remove(position);
	}

	/**
	 * position返回当前id
	 */
	@Override
	public long getItemId(int position) {
		// Ids are positions, so after remove every later row's id drops by one.
		return position;
	}

	/**
	 * convertView为复用对象，如果为null则新项，否则用复用对象更新相应的值
	 * parent为相应View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RealNameViewHolder holder;

		if (convertView == null) {
			holder = new RealNameViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.real_name_listview_item, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.btn_real_name);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.txt_usercenter_username);
			holder.relationText = (TextView) convertView
					.findViewById(R.id.txt_realationship);
			convertView.setTag(holder);
		} else {
			holder = (RealNameViewHolder) convertView.getTag();
			// Resetting to ic_personage keeps a recycled row from showing the previous person's
			// photo until the new image arrives.
			holder.avatar.setImageResource(R.drawable.ic_personage);
		}

		Family entity = entities.get(position);
		ImageLoaderHelper.displayImage(entity.headshotUrl, holder.avatar,
				displayOptions);
		holder.nameText.setText(entity.name);
		holder.relationText.setText(entity.relation);
		// equals is called on relation, so an entry with a null relation throws here.
		if (entity.relation.equals("本人")) {
			holder.relationText.setEnabled(true);
		} else {
			holder.relationText.setEnabled(false);
		}
		return convertView;
	}

	/**
	 * No fade-in displayer is set, so avatars appear at once; missing or failed URLs show
	 * ic_personage and bitmaps decode as RGB_565.
	 */
	private DisplayImageOptions buildDisplayOptions(boolean cacheScaleDownBitmap,
			ImageScaleType scaleType) {
		displayOptions = new DisplayImageOptions.Builder()//
				.showImageForEmptyUri(R.drawable.ic_personage)
				.showImageOnFail(R.drawable.ic_personage)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(scaleType)
				.bitmapConfig(
						cacheScaleDownBitmap ? Bitmap.Config.RGB_565
								: Bitmap.Config.RGB_565) // Bitmap config
				.build();
		return displayOptions;
	}

	/**
	 * ViewHolder
	 */
	static final class RealNameViewHolder {
		public ImageView avatar;
		public TextView nameText;
		public TextView relationText;
	}
}
