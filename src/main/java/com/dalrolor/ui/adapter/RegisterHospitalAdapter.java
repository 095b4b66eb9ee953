/*
 * List adapter for the user's registration records. Each row shows the reservation number, a
 * status, the doctor's photo, name and rank, the hospital, department, date, time and patient
 * name. The status code picks the label and whether the comment button shows. Pressing the button
 * starts CommentActivity for that record's reghistoryid with request code 7007, and the result
 * goes back to the hosting activity. Rows are recycled through a holder stored in the view tag,
 * and addEntities appends new records.
 */
package com.dalrolor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.entities.MyRegisterHospitalEntity;
import com.dalrolor.ui.activity.registration.CommentActivity;

import java.util.List;

public class RegisterHospitalAdapter extends BaseAdapter {

	private static final String TAG = "MyRegisterHospitalAdapter";

	private Context context;
	private ImageScaleType scaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
	private DisplayImageOptions displayOptions;
	private List<MyRegisterHospitalEntity> entities;

	public RegisterHospitalAdapter(Context context, List<MyRegisterHospitalEntity> entities) {
		this.context = context;
		this.entities = entities;
		buildDisplayOptions(true, scaleType);
	}

	/**
	 * Appends to the held list and redraws; with a null list the call does nothing.
	 */
	public void addEntities(List<MyRegisterHospitalEntity> entities) {
		if (this.entities != null) {
			this.entities.addAll(entities);
			this.notifyDataSetChanged();
		}
	}
    /**
     * Returns the live list, not a copy, so changes made through it show only after
     * notifyDataSetChanged.
     */
    public List<MyRegisterHospitalEntity> getEntities(){return this.entities;}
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
		// Ids are positions, which stay stable because addEntities only appends.
		return position;
	}

	/**
	 * convertView为复用对象，如果为null则新项，否则用复用对象更新相应的值
	 * parent为相应View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RegisterHospitalViewHolder holder;

		// The eleven views are looked up only for a freshly inflated row; a reused row gets its
		// holder back from the tag.
		if (convertView == null) {
			holder = new RegisterHospitalViewHolder();
			convertView = LayoutInflater
					.from(context)
					.inflate(
							R.layout.my_registerhospital_adapter_list_item,
							null);

			holder.reserveIdText = (TextView) convertView.findViewById(R.id.haoma);
			holder.statusText = (TextView) convertView.findViewById(R.id.quhao);
			holder.doctorAvatar = (ImageView) convertView
					.findViewById(R.id.btn_usercenter_usericon);
			holder.doctorNameText = (TextView) convertView
					.findViewById(R.id.yuyuehospitalname);
			holder.doctorRankText = (TextView) convertView
					.findViewById(R.id.profession);
			holder.hospitalText = (TextView) convertView
					.findViewById(R.id.yuyuehospital);
			holder.departmentText = (TextView) convertView.findViewById(R.id.department);
			holder.dateText = (TextView) convertView.findViewById(R.id.yuyuedate);
			holder.timeText = (TextView) convertView.findViewById(R.id.time3);
			holder.patientNameText = (TextView) convertView.findViewById(R.id.persion);
			holder.commentButton = (Button) convertView.findViewById(R.id.comment);

			convertView.setTag(holder);
		} else {
			holder = (RegisterHospitalViewHolder) convertView.getTag();
		}

		final MyRegisterHospitalEntity entity = entities.get(position);
		holder.reserveIdText.setText(entity.reserveid);
		// Status codes map to labels: 0 booked, 1 cancelled, 2 no-show, 3 visited, 4 number taken,
		// 5 clinic suspended. Only 4 shows the comment button, so status 4 sets 已取号 and makes it
		// visible. A code outside 0 to 5 changes neither the text nor the button, so a recycled
		// row keeps the previous record's values.
		if (entity.status == 0){//已预约
        	holder.statusText.setText("已预约");
        	holder.commentButton.setVisibility(View.GONE);

        }else if(entity.status == 1){//已退号
        	
        	holder.statusText.setText("已退号");
        	holder.commentButton.setVisibility(View.GONE);
        	}else if (entity.status == 2){
        		holder.statusText.setText("爽约");	
        		holder.commentButton.setVisibility(View.GONE);
        	}else if (entity.status == 4){
        		holder.statusText.setText("已取号");
        		holder.commentButton.setVisibility(View.VISIBLE);
        	}else if (entity.status == 5){
        		holder.statusText.setText("停诊");		
        		holder.commentButton.setVisibility(View.GONE);
        	}else if (entity.status == 3){
        		holder.statusText.setText("已就诊");
        		holder.commentButton.setVisibility(View.GONE);
        	}
		ImageLoaderHelper.displayImage(entity.doctorphoto,
				holder.doctorAvatar, displayOptions);
		holder.doctorNameText.setText(entity.doctorname);
		holder.doctorRankText.setText(entity.doctorrank);
		holder.hospitalText.setText(entity.hospitalname);
		holder.departmentText.setText(entity.departmentname);
		holder.dateText.setText(entity.regdate);
		holder.timeText.setText(entity.regtime);
		holder.patientNameText.setText(entity.realname);
		// A new listener is set on every bind and captures this row's entity, so a recycled button
		// opens the record it currently shows.
		holder.commentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			    openComment(entity.reghistoryid);
			        
			}
		});
		return convertView;
	}

	/**
	 * The context is cast to Activity to call startActivityForResult, so the adapter must be built
	 * with an Activity. 7007 is the request code that comes back with the result in that
	 * activity's onActivityResult.
	 */
	private void openComment(String key) {
		Intent intent = new Intent(context, CommentActivity.class);
		intent.putExtra("recordId", key);
		((Activity)context).startActivityForResult(intent, 7007);
	}

	/**
	 * Shows ic_personage for missing or failed doctor photos and fades new ones in over 300 ms.
	 * Bitmaps decode as RGB_565, half the memory of ARGB_8888.
	 */
	private DisplayImageOptions buildDisplayOptions(boolean cacheScaleDownBitmap,
			ImageScaleType scaleType) {
		displayOptions = new DisplayImageOptions.Builder()//
				.showImageForEmptyUri(R.drawable.ic_personage)
				.showImageOnFail(R.drawable.ic_personage)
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
	static final class RegisterHospitalViewHolder {
		public TextView reserveIdText;
		public TextView statusText;
		public ImageView doctorAvatar;
		public TextView doctorNameText;
		public TextView doctorRankText;
		public TextView hospitalText;
		public TextView departmentText;
		public TextView dateText;
		public TextView timeText;
		public TextView patientNameText;
		public Button commentButton;
		
	}
}
