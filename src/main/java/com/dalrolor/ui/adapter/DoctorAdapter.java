/*
 * Lists Doctor entries with name, grade, specialty, counts and an avatar, all within one hospital
 * and department. The names of that hospital and department are looked up once at construction
 * through the DAOs and shown on every row. The adapter keeps its own copy of the doctor list,
 * which setDoctors replaces wholesale. The adapter is also the click listener for each row's order
 * button: getView stores the row position in the button's tag, and onClick reads it back, fetches
 * that doctor and passes it to the caller's OnDoctorClickListener.
 */
package com.dalrolor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalrolor.R;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Doctor;
import com.dalrolor.entities.Hospital;
import com.dalrolor.ui.activity.registration.DoctorDetailActivity;
import com.dalrolor.ui.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class DoctorAdapter extends BaseAdapter implements OnClickListener {

	private static final String TAG = "DoctorAdapter";

	private Context context;
	private List<Doctor> doctors;
	private LayoutInflater inflater;
	private long hospitalId;
	private long departmentId;
	/**
	 * Stays null when its lookup finds no match; TextView shows null as empty text.
	 */
	private String hospitalName;
	private String departmentName;
	private DisplayImageOptions imageOptions;
	private OnDoctorClickListener listener;

	public DoctorAdapter(Context context, List<Doctor> doctors, int hospitalId, long departmentId, OnDoctorClickListener listener) {
		this.context = context;
		// The list is copied into a new ArrayList, so setDoctors can clear and refill it without
		// touching the caller's list.
		this.doctors = new ArrayList<Doctor>(doctors);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.hospitalId = hospitalId;
		this.departmentId = departmentId;
		this.listener = listener;

		// Order matters: loadDepartmentName reads the hospitalId field, so that field has to be
		// assigned above before this call.
		loadHospitalName(context, hospitalId);
		loadDepartmentName(context, departmentId);
		this.imageOptions = buildImageOptions();
	}

	public void setDoctors(List<Doctor> doctors) {
		// The list is cleared and refilled rather than replaced, so the adapter keeps the same
		// list instance.
		this.doctors.clear();
		this.doctors.addAll(doctors);
		notifyDataSetChanged();
	};

	private void loadHospitalName(Context context, int hospitalId) {
		// Only a hospital whose hid matches and whose isorder column is '1' is accepted; otherwise
		// hospitalName is left as it was.
		Hospital h = HospitalDao.findOne(context, "hid='" + hospitalId + "' AND isorder='1'", null, false);
		if (h != null) {
			hospitalName = h.name;
		}
	}

	private void loadDepartmentName(Context context, long deptId) {
		// The department must match both did and the stored hospitalId. departmentName is
		// preferred, and name is used when departmentName is null or empty.
		Department d = DepartmentDao.findOne(context, "did='" + deptId + "' AND hospitalId='" + hospitalId
				+ "'", null, false);
		if (d != null) {
			departmentName = !TextUtils.isEmpty(d.departmentName) ? d.departmentName : d.name;
		}
	}

	private DisplayImageOptions buildImageOptions() {
		// Shows ic_personage for an empty URL and on failure, caches in memory and on disk,
		// downsamples with IN_SAMPLE_INT, fades in over 300 ms, applies EXIF orientation and
		// decodes to RGB_565.
		imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_personage)
				.showImageOnFail(R.drawable.ic_personage).cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new FadeInBitmapDisplayer(300)).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		return imageOptions;
	}

	@Override
	public int getCount() {
		return doctors.size();
	}

	@Override
	public Object getItem(int position) {
		return doctors.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the doctor's doctorId.
		return doctors.get(position).doctorId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DoctorHolder holder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_doctor, null);
			holder = new DoctorHolder();
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.img_ic);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.gradeView = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.specialtyView = (TextView) convertView.findViewById(R.id.tv_good_at);
			holder.hospitalView = (TextView) convertView.findViewById(R.id.tv_hospital);
			holder.departmentView = (TextView) convertView.findViewById(R.id.tv_department);
			holder.orderCountView = (TextView) convertView.findViewById(R.id.tv_order_count);
			holder.valueCountView = (TextView) convertView.findViewById(R.id.tv_value_count);
			holder.attentionCountView = (TextView) convertView.findViewById(R.id.tv_attention_count);
			holder.orderButton = (TextView) convertView.findViewById(R.id.tv_order);
			// The listener is attached once, when the row is inflated. Because the adapter itself
			// is the listener, only the tag set below has to change when the row is recycled.
			holder.orderButton.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (DoctorHolder) convertView.getTag();
		}

		Doctor doctor = (Doctor) getItem(position);

		holder.nameView.setText(doctor.name);
		holder.gradeView.setText(doctor.grade);
		holder.specialtyView.setText(doctor.specialty);
		holder.hospitalView.setText(hospitalName);
		holder.departmentView.setText(departmentName);
		// Each of the order_count, value and attention_count format strings receives one count
		// argument.
		holder.orderCountView.setText(context.getString(R.string.order_count, doctor.orderCount));
		holder.valueCountView.setText(context.getString(R.string.value, doctor.commentCount));
		holder.attentionCountView.setText(context.getString(R.string.attention_count, doctor.collectionCount));

		// The tag is refreshed on every bind, so a recycled button reports the position it
		// currently shows.
		holder.orderButton.setTag(position);

		ImageLoaderHelper.displayImage(doctor.photo, holder.avatar, imageOptions);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Unboxes the Integer position that getView stored in the button's tag.
		int position = (Integer) v.getTag();
		Logger.log(TAG, "position : " + position);

		Doctor doctor = (Doctor) getItem(position);
		// With no listener set, the click is only logged.
		if (listener != null) {
			listener.onDoctorClick(v, doctor);
		}
	}

	/**
	 * Starts DoctorDetailActivity with doctorId as an extra and the array from buildParams under
	 * "params".
	 */
	private void openDoctorDetail(Doctor doctor) {
		String[] strs = buildParams(doctor);
		Intent intent = new Intent(context, DoctorDetailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("doctorId", doctor.doctorId);
		intent.putExtra("params", strs);
		context.startActivity(intent);
	}

	/**
	 * The array order is photo, name, grade, order count, collection count, hospital id,
	 * department id; numbers become strings, so the receiver must index by this order.
	 */
	private String[] buildParams(Doctor doctor) {
		return new String[] { doctor.photo, doctor.name, doctor.grade, String.valueOf(doctor.orderCount),
				String.valueOf(doctor.collectionCount), String.valueOf(hospitalId), String.valueOf(departmentId) };
	}

	static class DoctorHolder {
		CircleImageView avatar;
		TextView nameView, gradeView, specialtyView, hospitalView, departmentView, orderCountView, valueCountView,
				attentionCountView, orderButton;
	}

	/**
	 * Called on an order-button tap with the tapped view and the doctor at that row's position.
	 */
	public interface OnDoctorClickListener {

		public void onDoctorClick(View v, Doctor doctor);
	}
}
