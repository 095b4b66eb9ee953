/*
 * Shows the user's family members as selectable patients: avatar, name, relation label, real-name
 * certification, and a check mark on the row at selectedPosition. Avatars load through
 * ImageLoaderHelper with options built in the constructor and fall back to the personage
 * placeholder. Helper methods save a chosen position as the user's default patient, send the user
 * to the login screen, and cancel the network calls held in pendingLoaders. The context must be an
 * Activity since the constructor casts it.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.FamilyApi;
import okhttp3.Call;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.user.LoginActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFriendAdapter extends BaseAdapter {
	private static final String TAG = "SelectFriendAdapter";
	private static final int NO_POSITION = -1;
	Context context;
	List<Family> patients;
	DisplayImageOptions displayOptions;
	Activity activity;
	int selectedPosition;

	private FamilyApi patientHolder = new RequestBuilder<FamilyApi>()
			.create(RequestBuilder.ApiType.FAMILY);

	/**
	 * Holds network calls keyed by string, and releaseLoaders cancels every call in it.
	 */
	private Map<String, Call> pendingLoaders = new HashMap<String, Call>();

	public SelectFriendAdapter(Context context, List<Family> items, int selectedPosition) {
		this.context = context;
		this.patients = items;
		activity = (Activity) context;
		this.selectedPosition = selectedPosition;
		// 加載默認的頭像
		initDisplayOptions();
	}

	public void loadAvatar(String url, ImageView avatarView) {
		ImageLoaderHelper.displayImage(url, avatarView, displayOptions);
	}

	static class SelectFriendViewHolder {
		ImageView selectedIcon;// 选择标志头像
		ImageView avatar;
		ImageView realIcon;
		TextView name;
		TextView relation;
		TextView certification;

	}

	/**
	 * The enabled state follows status, and the label text is set in both cases.
	 */
	private void setLabelState(TextView text, boolean status, String label) {
		if (status) {
			text.setEnabled(true);
		} else {
			text.setEnabled(false);
		}
		text.setText(label);
	}

	/**
	 * A certified member gets an enabled icon and the certificated string. Anyone else gets a
	 * disabled icon and the uncertificated string.
	 */
	private void setCertificationState(ImageView view, TextView text,
			boolean status) {
		if (status) {
			view.setEnabled(true);
			text.setText(R.string.certificated);
		} else {
			view.setEnabled(false);
			text.setText(R.string.uncertificated);
		}
	}

	@Override
	public int getCount() {
		return patients.size();
	}

	@Override
	public Object getItem(int position) {
		return patients.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectFriendViewHolder holder = null;
		if (convertView == null) {
			holder = new SelectFriendViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_user_selectfriends1, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.img_ic);
			holder.realIcon = (ImageView) convertView.findViewById(R.id.img_real);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.relation = (TextView) convertView.findViewById(R.id.tv_relation);
			holder.certification = (TextView) convertView.findViewById(R.id.tv_certification);
			holder.selectedIcon = (ImageView) convertView.findViewById(R.id.iv_selectPatient);

			convertView.setTag(holder);
		} else {
			holder = (SelectFriendViewHolder) convertView.getTag();
			// A recycled row shows the placeholder first, so the previous person's photo does not
			// stay visible while the new one loads.
			holder.avatar.setImageResource(R.drawable.ic_personage);
		}

		Family fm = patients.get(position);
		Logger.log(TAG, " head url : " + position + " " + fm.headshotUrl);

		holder.name.setText(fm.name);
		// isRegBySelf and isRealName are compared with 1, so only the value 1 counts as true. An
		// isRealName of 0 or 2 reads as uncertified.
		setLabelState(holder.relation, fm.isRegBySelf == 1, fm.relation);
		setCertificationState(holder.realIcon, holder.certification, fm.isRealName == 1);

		loadAvatar(patients.get(position).headshotUrl, holder.avatar);

		/**
		 * 设置选择标志头像
		 *
		 * */
		if (selectedPosition == position) {
			// Both branches set visibility because rows are recycled. With selectedPosition 1 only
			// row 1 shows the mark, and a view reused from row 1 hides it again.
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedIcon.setVisibility(View.GONE);
		}

		final int familyId = patients.get(position).id;
		final String familyName = patients.get(position).name;

		return convertView;
	}

	private void initDisplayOptions() {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showImageOnFail(R.drawable.ic_personage);
		builder.showImageForEmptyUri(R.drawable.ic_personage);
		// Unlike QuickRegisterAdapter, this adapter also caches avatars in memory, so scrolling
		// back reuses decoded bitmaps.
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		displayOptions = builder.build();
	}
	
	/**
	 * Loads the stored user, sets the default patient to this list position, and writes the user
	 * back with an empty String array as the last argument.
	 */
	protected void saveDefaultPatient(int position) {
		UserInfo user = UserDao.getUser(context);
		user.setDefaultPatient(position);
		UserDao.saveUser(context, user, new String[0]);
	}

	/**
	 * CLEAR_TOP drops any screens above LoginActivity if it is already in the task, and the
	 * current Activity is finished as well.
	 */
	protected void logoutToLogin() {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		((Activity) context).finish();
	}

	/**
	 * Cancels each call but leaves it in the map.
	 */
	public void releaseLoaders() {
		for (Call loader : pendingLoaders.values()) {
			loader.cancel();
		}
	}

}
