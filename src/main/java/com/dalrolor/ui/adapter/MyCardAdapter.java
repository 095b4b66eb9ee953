/*
 * Lists a user's medical cards and opens an edit screen for the card tapped. getView chooses an
 * icon, a fixed label and a location line from the card's cardtype, 1 to 4. The click listener
 * sends type 1 to the medical-card editor and types 2 to 4 to the insurance-card editor, each with
 * its own request code. Both editor helpers call startActivityForResult on the context cast to
 * Activity, so the adapter must be built with an Activity, which then receives the result.
 */
package com.dalrolor.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.entities.MedicalCard;
import com.dalrolor.ui.activity.user.Add2InsuranceCardActivity;
import com.dalrolor.ui.activity.user.AddMedicalcardActivity;

import java.util.List;

public class MyCardAdapter extends BaseAdapter {
	public static final String TAG = "NewMyCardAdapter";
	public Context context;
	public List<MedicalCard> cards;
	
	/**
	 * Leaves context and cards null. Both are public and must be assigned before the adapter is
	 * attached to a list, because getCount reads cards.
	 */
	public MyCardAdapter() {
	}
	
	public MyCardAdapter(Context context, List<MedicalCard> data) {
		this.cards = data;
		this.context = context;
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
	
	static final class MyCardViewHolder{
		public ImageView icon;
		public TextView name;
		public TextView number;
		public TextView city;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCardViewHolder holder = null;
		if(convertView == null) {
			holder = new MyCardViewHolder();
			convertView = LayoutInflater.from(context).inflate( R.layout.mycard_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_cardType);
			holder.name = (TextView) convertView.findViewById(R.id.tv_cardName);
			holder.number = (TextView) convertView.findViewById(R.id.tv_cardNumber);
			holder.city = (TextView) convertView.findViewById(R.id.tv_cardcardcity);
			convertView.setTag(holder);
		}else {
			holder = (MyCardViewHolder) convertView.getTag();
		}
		
		final MedicalCard card = cards.get(position);
		
		// Type 1 shows the hospital name on the location line. Types 2, 3 and 4 show the area name
		// instead, each with its own icon and label.
		if(card.cardtype == 1){
			holder.icon.setImageResource(R.drawable.cardtypetwo);
			holder.name.setText("就诊卡");
			holder.number.setText(card.cardNum);
			holder.city.setVisibility(View.VISIBLE);
			holder.city.setText(card.hospitalName);
		}else if(card.cardtype == 2){
			holder.icon.setImageResource(R.drawable.cardtypeone);
			holder.name.setText("社保卡");
			holder.number.setText(card.cardNum);
			holder.city.setVisibility(View.VISIBLE);
			holder.city.setText(card.areaname);
		}else if(card.cardtype == 3){
			holder.icon.setImageResource(R.drawable.cardtypethree);
			holder.name.setText("健康卡");
			holder.number.setText(card.cardNum);
			holder.city.setVisibility(View.VISIBLE);
			holder.city.setText(card.areaname);
		}else if(card.cardtype == 4){
			holder.icon.setImageResource(R.drawable.cardtypefour);
			holder.name.setText("市民卡");
			holder.number.setText(card.cardNum);
			holder.city.setVisibility(View.VISIBLE);
			holder.city.setText(card.areaname);
		}
		
		// A new listener is set on every bind, so it captures the card now at this position and a
		// recycled row opens the card it shows. Request codes 5001 to 5004 follow cardtype 1 to 4,
		// so a type-3 card comes back in onActivityResult with 5003.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(card.cardtype == 1){
					openMedicalCardEditor(AddMedicalcardActivity.class,
							5001, "修改就诊卡",
							card.cardNum,card.mid+"",card.hospitalName);
				}else if(card.cardtype == 2){
					openInsuranceCardEditor(Add2InsuranceCardActivity.class,
							5002, "修改社保卡",
							card.cardNum,card.mid+"",card.areaname);
				}else if(card.cardtype == 3){
					openInsuranceCardEditor(Add2InsuranceCardActivity.class,
							5003, "修改健康卡",
							card.cardNum,card.mid+"",card.areaname);
				}else if(card.cardtype == 4){
					openInsuranceCardEditor(Add2InsuranceCardActivity.class,
							5004, "修改市民卡",
							card.cardNum,card.mid+"",card.areaname);
				}
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed, so the list's own long-click
				// handling can still run.
				return false;
			}
		});
		
		return convertView;
	}
	
	/**
	 * Packs the edit title, card number, card key (mid turned into a string) and hospital name as
	 * extras. SINGLE_TOP reuses the editor if it is already on top of the task.
	 */
	private void openMedicalCardEditor(Class<?> cls, int requestCode, CharSequence flag,CharSequence cardnum,String pkCard,String hospitalname) {
		Intent intent = new Intent(context, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extraflag", flag);
		intent.putExtra("cardnum", cardnum);
		intent.putExtra("pkcard", pkCard);
		intent.putExtra("hospitalname", hospitalname);
		((Activity) context).startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Works like openMedicalCardEditor, but the last extra is the area name under the key
	 * areaname.
	 */
	private void openInsuranceCardEditor(Class<?> cls, int requestCode, CharSequence flag,CharSequence cardnum,String pkCard,String areaname) {
		Intent intent = new Intent(context, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extraflag", flag);
		intent.putExtra("cardnum", cardnum);
		intent.putExtra("pkcard", pkCard);
		intent.putExtra("areaname", areaname);
		((Activity) context).startActivityForResult(intent, requestCode);
	}

}
