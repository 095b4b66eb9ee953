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
import com.b.a.b.c_2;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.Family;

import java.util.List;

public class RealNameAdapter extends BaseAdapter {

	private static final String TAG = "MyRealNameAdapter";

	private Context context;
	private d_2 scaleType = d_2.IN_SAMPLE_POWER_OF_2;
	private c_2 displayOptions;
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
	 * position返回当前id
	 */
	@Override
	public long getItemId(int position) {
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
			// Inflated without a parent, so layout parameters on the item root in XML are not
			// applied.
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
			// Resets the recycled avatar to the default picture before the new image loads, so the
			// previous row's photo is not shown meanwhile.
			holder.avatar.setImageResource(R.drawable.ic_personage);
		}

		Family entity = entities.get(position);
		ImageLoaderHelper.displayImage(entity.photoUrl, holder.avatar,
				displayOptions);
		holder.nameText.setText(entity.realName);
		holder.relationText.setText(entity.relation);
		// Only the "本人" entry gets an enabled relation label. relation must not be null here.
		if (entity.relation.equals("本人")) {
			holder.relationText.setEnabled(true);
		} else {
			holder.relationText.setEnabled(false);
		}
		return convertView;
	}

	/**
	 * Stores the result in displayOptions as well as returning it. The constructor relies on the
	 * field being set.
	 */
	private c_2 buildDisplayOptions(boolean cacheScaleDownBitmap,
			d_2 scaleType) {
		displayOptions = new c_2.a_2()//
				.c(R.drawable.ic_personage)
				.d(R.drawable.ic_personage)
				.d(true)
				.e(true)
				.a(scaleType)
				.a(
						cacheScaleDownBitmap ? Bitmap.Config.RGB_565
								: Bitmap.Config.RGB_565) // Bitmap config
				.d();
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
