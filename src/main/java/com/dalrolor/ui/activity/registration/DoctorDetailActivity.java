/*
 * Shows one doctor's profile and lets the user follow the doctor and book an appointment slot.
 * onCreate reads the doctor id and requests the profile. The HTTP callbacks route each reply by
 * comparing its request URL with the three tag constants, then post view updates through handler.
 * A successful profile reply fills the header, the schedule dates and up to five reviews. Tapping
 * a date requests that day's time slots, which open in a right-hand drawer; picking an open slot
 * starts the booking screen with a positional parameter array. Calls in flight are tracked per tag
 * in pendingCalls so that they can be cancelled.
 */
package com.dalrolor.ui.activity.registration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.ListUtils;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.entities.Comment;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.OrderDate;
import com.dalrolor.entities.OrderTimeSlot;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.net.RequestBuilder.ApiType;
import com.dalrolor.ui.adapter.CommentAdapter;
import com.dalrolor.ui.adapter.OrderDateAdapter;
import com.dalrolor.ui.adapter.OrderDateAdapter.OnOrderClickListener;
import com.dalrolor.ui.adapter.TimeSlotAdapter;
import com.dalrolor.ui.activity.user.BookingRegisterOkActivity;
import com.dalrolor.ui.activity.user.DoctorGoodSkillActivity;
import com.dalrolor.ui.activity.user.DoctorIntroductionActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 医生介绍
 */
public class DoctorDetailActivity extends BaseActivity implements
		OnClickListener, OnItemClickListener, HttpHelper.HttpCallback,
		OnOrderClickListener, OnRefreshListener {

	/**
	 * Passed as the result code, not as a request code, by updateAttentionState, together with the
	 * new follow state.
	 */
	private static final int REQUEST_CODE_ATTENTION = 1001;
	private static final String TAG = "DoctorDetailActivity";
	private String departmentName;
	private String hospitalName;
	private double registerFee;
	private double clinicFee;
	private double expertFee;
	private int reviewCount;
	private int attentionCount;
	private int orderCount;
	private String doctorName;
	private String doctorRank;
	private String doctorSpecialty;
	private String doctorPhoto;
	private String doctorIntro;
	/**
	 * Read from the "doctorId" intent extra, which defaults to -1 when absent, and sent as a
	 * string in every request.
	 */
	private long doctorId;
	private long departmentId;
	private String hospitalId;
	private boolean isExpert;
	private boolean attented;
	private String hospitalNotice;
	private String treatmentNotice;
	private String scheduleDate;

	/**
	 * Each tag is an API URL. It is both the key in pendingCalls and the value the callbacks
	 * compare with the request URL, so replies can only be routed if the full URL matches exactly.
	 */
	private static final String DOCTOR_INFO_TAG = ApiUrls.getRegDoctorInfo;
	private static final String ATTENTION_TAG = ApiUrls.collectionReg;
	private static final String SCHEDULE_TAG = ApiUrls.getRegScheduleList;

	private RegistrationApi apiClient = new RequestBuilder<RegistrationApi>()
			.create(ApiType.REGISTRATION);
	/**
	 * Holds at most one Call per tag, because each request method cancels and replaces the
	 * previous entry before storing the new one.
	 */
	private Map<String, Call> pendingCalls = new HashMap<String, Call>();
	private PullToRefreshScrollView refreshScrollView;
	private DrawerLayout drawerLayout;
	private ListView commentListView;
	private ListView scheduleListView;

	private TextView nameView;
	private TextView gradeView;
	private TextView orderCountView;
	private TextView departmentView;
	private ImageView doctorIconView;
	private TextView attentionCountView;
	private TextView hospitalDepartmentView;
	private TextView specialtyView;
	private TextView introView;
	private TextView valueCountView;
	private TextView attentionButton;
	/**
	 * Replaced wholesale by parseDoctorInfo and then cut to its first five entries by fillLists.
	 */
	private List<Comment> reviews = new ArrayList<Comment>();
	private DisplayImageOptions imageOptions;
	private List<OrderDate> schedules = new ArrayList<OrderDate>();
	/**
	 * Time slots for the date picked most recently. The list is reassigned on each schedule reply
	 * and cleared on a schedule failure, so the drawer is rebuilt from it each time it opens.
	 */
	private List<OrderTimeSlot> drawerItems = new ArrayList<OrderTimeSlot>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_doctor_detail);
		// Read before any request is made, because requestDoctorInfo and every later call use this
		// field.
		doctorId = getDoctorIdFromIntent();
		bindViews();
		// 首次进入显示进度圈
		showLoading(this);
		requestDoctorInfo(doctorId);
	}

	private String[] getIntentParams() {
		Intent intent = getIntent();
		return intent.getStringArrayExtra("params");
	}

	private long getDoctorIdFromIntent() {
		Intent intent = getIntent();
		return intent.getLongExtra("doctorId", -1);
	}

	private void bindViews() {
		refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

		doctorIconView = (ImageView) findViewById(R.id.img_icon);
		nameView = (TextView) findViewById(R.id.tv_name);
		gradeView = (TextView) findViewById(R.id.tv_grade);
		orderCountView = (TextView) findViewById(R.id.tv_order_count);
		attentionCountView = (TextView) findViewById(R.id.tv_attention_count);
		attentionButton = (TextView) findViewById(R.id.tv_attention);
		hospitalDepartmentView = (TextView) findViewById(R.id.tv_hospital_department);
		specialtyView = (TextView) findViewById(R.id.tv_specialty_desc);
		departmentView = (TextView) findViewById(R.id.tv_department);
		introView = (TextView) findViewById(R.id.tv_intro_desc);
		valueCountView = (TextView) findViewById(R.id.tv_value_count);
		commentListView = (ListView) findViewById(R.id.list_comment);
		scheduleListView = (ListView) findViewById(R.id.list_schedule);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Locking the drawer closed stops swipe gestures from opening it. openDrawer in
		// showScheduleDrawer still opens it from code once slots arrive.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		attentionButton.setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
		findViewById(R.id.tv_intro_more).setOnClickListener(this);
		findViewById(R.id.tv_value_more).setOnClickListener(this);
		specialtyView.setOnClickListener(this);
		// A pull-down on the scroll view calls onRefresh, which re-requests the profile; both HTTP
		// callbacks end the refresh animation through stopRefreshing.
		refreshScrollView.setOnRefreshListener(this);
		((ScrollView)refreshScrollView.getRefreshableView()).setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
	}

	private void setContentVisible(boolean visible) {
		if (visible) {
			// Called with true only after a successful profile reply, so the header and content
			// appear only once the fields they show have been parsed.
			findViewById(R.id.layout_header).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_content).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_header).setVisibility(View.GONE);
			findViewById(R.id.layout_content).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads only fields set by parseDoctorInfo, so it must run after parsing and on the thread
	 * handler posts to. The hospital line joins two names with a comma, e.g. "City
	 * Hospital,Cardiology".
	 */
	private void fillDoctorInfo() {
		ImageLoaderHelper.displayImage(doctorPhoto, doctorIconView, createImageOptions());
		nameView.setText(doctorName);
		gradeView.setText(doctorRank);
		orderCountView.setText(getString(R.string.order_count, orderCount));
		attentionCountView.setText(getString(R.string.attention_count,attentionCount));
		String hospitalDepartment = hospitalName + "," + departmentName;
		hospitalDepartmentView.setText(hospitalDepartment);
		specialtyView.setText(doctorSpecialty);
		departmentView.setText(departmentName);
		introView.setText(doctorIntro);
		valueCountView.setText(getString(R.string.valu_count, reviewCount));
	}

	private void fillLists() {
		// 只显示五条评论
		List<Comment> cloneList = new ArrayList<Comment>(5);
		List<Comment> sourceList = reviews;
		for (int i = 0; i < sourceList.size() && i < 5; i++)
			cloneList.add(sourceList.get(i));
		reviews = cloneList;

		// 添加就诊时间 列表
		OrderDateAdapter dateAdapter = new OrderDateAdapter(this, schedules,this);
		scheduleListView.setAdapter(dateAdapter);

		// 添加就诊评价 列表
		CommentAdapter commentAdapter = new CommentAdapter(this, reviews);
		commentListView.setAdapter(commentAdapter);

		// 计算 listview 显示
		ListUtils.setListViewHeight(scheduleListView, 0, 0);
		ListUtils.setListViewHeight(commentListView, 0, 0);
	}

	/**
	 * The cancel flag comes from the button's selected state at the moment the reply is handled:
	 * selected means the doctor was followed, so the reply is treated as an unfollow. Example: a
	 * count of 12 becomes 11 on cancel and 13 otherwise. The button is re-enabled here because
	 * onClick disabled it when the request was sent.
	 */
	private void updateAttentionState(boolean cancel) {
		attentionButton.setEnabled(true);
		if (cancel) {
			showToast(DoctorDetailActivity.this,R.string.toast_collect_cancel, true);
			EventBus.getInstance().notifyAttentionCancel();
			attentionCountView.setText(getString(R.string.attention_count,--attentionCount));
			attented = false;
			Drawable drawable = getResources().getDrawable(R.drawable.ic_focus_icon);
			if(drawable!=null)
			{
				// setCompoundDrawables draws with the drawable's own bounds, so they must be set
				// first or the icon has no size.
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			}
			attentionButton.setCompoundDrawables(drawable, null, null, null);
			attentionButton.setText(R.string.attention);
			attentionButton.setSelected(false);
		} else {
			showToast(DoctorDetailActivity.this,R.string.toast_collect_susseccfully, true);
			attentionCountView.setText(getString(R.string.attention_count, ++attentionCount));
			attented = true;
			attentionButton.setSelected(true);
			attentionButton.setText(R.string.attented);
			attentionButton.setCompoundDrawables(null, null, null, null);
		}
		// Any result set here is replaced if the user leaves through the back button or back key,
		// because both set RESULT_OK with the counts.
		setResult(REQUEST_CODE_ATTENTION, new Intent().putExtra("attented",attented));
	}

	/**
	 * 显示 就诊日期 抽屉
	 */
	private void showScheduleDrawer() {
		// Called from the HTTP callbacks, so the adapter and drawer work is posted through
		// handler. A new adapter is built from the current drawerItems each time, because that
		// field may point to a new list.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ListView drawerListView = (ListView) findViewById(R.id.list_drawer);
				TimeSlotAdapter slotAdapter = new TimeSlotAdapter(DoctorDetailActivity.this, drawerItems);
				drawerListView.setAdapter(slotAdapter);
				drawerListView.setOnItemClickListener(DoctorDetailActivity.this);
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
		});

	}

	/**
	 * 隐藏 就诊时间 抽屉
	 */
	private void hideScheduleDrawer() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				drawerLayout.closeDrawer(Gravity.RIGHT);
			}
		});
	}

	private String getHospitalName(Context context, String hid) {
		// As a side effect, stores the id in hospitalId before the lookup. The lookup builds its
		// where clause by inserting the id between quotes, and returns "" when no row matches.
		hospitalId = hid;
		Hospital hospital = HospitalDao.queryOne(context,"hid='" + hid + "'", null, false);
		if (hospital != null)
			return hospital.name;
		else
			return "";
	}

	private String getDepartmentName(Context context, long did) {
		// Also stores the id in departmentId, which is sent at index 1 of the booking params.
		// departmentName is preferred, the plain name is used when it is empty, and "" is returned
		// when no row matches.
		departmentId = did;
		Department department = DepartmentDao.queryOne(context, "did='" + did + "'", null,
				false);
		if (department != null) {
			if (!TextUtils.isEmpty(department.departmentName))
				return department.departmentName;
			else
				return department.name;
		} else
			return "";
	}

	/**
	 * 生成 图片加载配置
	 */
	private DisplayImageOptions createImageOptions() {
		// Rebuilt and stored on every call. The personage icon is shown for an empty URI or a
		// failed load, the bitmap is decoded as RGB_565 and it fades in over 300 ms.
		imageOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_personage).showImageOnFail(R.drawable.ic_personage)
				.cacheInMemory(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.displayer(new FadeInBitmapDisplayer(300)).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		return imageOptions;
	}

	/**
	 * 请求医生个人信息
	 */
	private void requestDoctorInfo(long doctorId) {
		// Cancelling the earlier profile call first means a pull-to-refresh during a slow load
		// leaves only one profile reply to handle.
		cancelRequest(DOCTOR_INFO_TAG);
		Call httpCall = apiClient.getDoctorInfo(this, String.valueOf(doctorId),this);
		pendingCalls.put(DOCTOR_INFO_TAG, httpCall);
	}

	private void requestAttention(long doctorId) {
		cancelRequest(ATTENTION_TAG);
		Call httpCall = apiClient.collectDoctor(this, String.valueOf(doctorId),this);
		pendingCalls.put(ATTENTION_TAG, httpCall);
	}

	private void requestSchedules(long doctorId, String date) {
		cancelRequest(SCHEDULE_TAG);
		Call httpCall = apiClient.getScheduleList(this,String.valueOf(doctorId), date, this);
		pendingCalls.put(SCHEDULE_TAG, httpCall);
	}

	private void cancelAllRequests() {
		// Entries stay in the map; only calls not already cancelled are cancelled.
		for (Call httpCall : pendingCalls.values()) {
			if (!httpCall.isCanceled()) {
				httpCall.cancel();
			}
		}
	}

	private void cancelRequest(String tag) {
		if (pendingCalls.containsKey(tag)) {
			// The entry is removed before the call is cancelled, so the map never keeps a call
			// that has been replaced.
			Call httpCall = pendingCalls.remove(tag);
			if ((httpCall != null) && (!httpCall.isCanceled()))
				httpCall.cancel();
		}
	}

	private void parseDoctorInfo(String response) {
		// The payload is parsed twice: once for the envelope, then again for its "data" member.
		// With org.json, missing keys give "" from optString, NaN from optDouble and 0 from
		// optInt.
		JSONObject json = JsonParseUtil.parseObject(response);
		json = JsonParseUtil.parseObject(json.optString("data"));
		doctorName = json.optString("doctorname");
		doctorRank = json.optString("doctorrank");
		doctorSpecialty = json.optString("doctorspecialty");
		doctorIntro = json.optString("doctorintro");
		doctorPhoto = json.optString("doctorphoto");
		this.hospitalName = json.optString("hospitalname");
		this.departmentName = json.optString("departmentname");
		registerFee = json.optDouble("registerfee");
		clinicFee = json.optDouble("clinicfee");
		expertFee = json.optDouble("expertfee");
		// Any nonzero "iscollected" counts as followed, while "isexpert" must be exactly 1.
		attented = json.optInt("iscollected")==0?false:true;
		isExpert = json.optInt("isexpert")==1?true:false;
		// Overwrites any hospitalId that getHospitalName stored earlier.
		hospitalId = json.optString("hospitalid");
		hospitalNotice = json.optString("hospitalnotice");
		treatmentNotice = json.optString("treatmentnotice");

		reviewCount = json.optInt("countofreview");
		attentionCount = json.optInt("countofcollection");
		orderCount = json.optInt("countofreghistory");

		reviews = JsonParseUtil.parseComments(json.optJSONArray("reviewlist"));
		schedules = JsonParseUtil.parseWorkSchedules(json.optJSONArray("schedulelist"));
	}

	private List<OrderTimeSlot> parseSchedules(JSONArray timeslots) {
		return JsonParseUtil.parseSlots(timeslots);
	}

	private void enableAttentionButton() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				attentionButton.setEnabled(true);
			}
		});
	}

	private void stopRefreshing() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshScrollView.onRefreshComplete();
			}
		});
	}

	private String[] buildBookingParams(String times) {
		// The index order is the contract with the booking screen: 0 to 2 are ids, 3 to 5 are
		// fees, 6 is the chosen date, 7 is the slot text and 8 is "true" or "false" for expert. 9
		// and 10 are the notices, with null turned into "", and 11 to 14 are the doctor, rank,
		// hospital and department names.
		String[] params = new String[15];
		params[0] = hospitalId;
		params[1] = String.valueOf(departmentId);
		params[2] = String.valueOf(doctorId);
		params[3] = String.valueOf(registerFee);
		params[4] = String.valueOf(clinicFee);
		params[5] = String.valueOf(expertFee);
		// Set by onOrderClick before the slot request, so it holds the date whose slots filled the
		// drawer.
		params[6] = scheduleDate;
		params[7] = times;
		params[8] = String.valueOf(isExpert);
		params[9] = hospitalNotice==null?"":hospitalNotice;
		params[10] = treatmentNotice==null?"":treatmentNotice;
		Logger.log(TAG, "params[10]="+treatmentNotice);
		params[11] = doctorName;
		params[12] = doctorRank;
		params[13] = hospitalName;
		params[14] = departmentName;
		return params;
	}

	private void openBookingActivity(String times) {
		Intent intent = new Intent(this, BookingRegisterOkActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("params", buildBookingParams(times));
		// Shares request code 101 with the comment list; onActivityResult closes this screen when
		// either returns RESULT_OK.
		startActivityForResult(intent, 101);
	}

	private void openCommentList() {
		Intent intent = new Intent(this, CommentListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("doctorId", doctorId);
		intent.putExtra("comment_count", reviewCount);
		startActivityForResult(intent, 101);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels calls still in flight, so their callbacks are not left to update views of a
		// destroyed activity.
		cancelAllRequests();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open slot drawer; only when it is closed does back return the
			// counts and finish. The method returns true for the back key in both cases.
			if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
				hideScheduleDrawer();
			else {
				setResult(RESULT_OK, new Intent().putExtra("order_count",orderCount)
								.putExtra("attention_count", attentionCount)
										.putExtra("doctor_id", doctorId));
				finish();
			}
		} else
			res = super.onKeyDown(keyCode, event);
		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from the booking screen or the comment list is passed on with RESULT_OK,
		// closing this screen too; the counts set on back are not sent in this case.
		if (requestCode == 101 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	public void onClick(View paramView) {
		switch (paramView.getId()) {
		case R.id.backBtn:
			setResult(RESULT_OK, new Intent().putExtra("order_count",orderCount)
					.putExtra("attention_count", attentionCount)
							.putExtra("doctor_id", doctorId));
			finish();
			break;
		case R.id.tv_attention:
			// Disabled until the reply arrives, so repeated taps cannot send overlapping follow
			// requests. onResponse or onFailure re-enables it.
			paramView.setEnabled(false);
			showLoading(DoctorDetailActivity.this);
			requestAttention(doctorId);
			break;
		case R.id.tv_specialty_desc:
			Intent intent = new Intent();
            intent.setClass(this, DoctorGoodSkillActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("doctorspecailty", doctorSpecialty);
            startActivity(intent);
			break;
		case R.id.tv_intro_more:
			Intent intent1 = new Intent();
            intent1.setClass(this, DoctorIntroductionActivity.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent1.putExtra("intro", doctorIntro);
            startActivity(intent1);
			break;
		case R.id.tv_value_more:
			openCommentList();
			break;
		}
	}

	@Override
	public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase refreshView) {
		requestDoctorInfo(doctorId);
	}
	
	@Override
	public void onFailure(Call httpCall, IOException paramIOException) {
		Logger.log(TAG, "onFailure !!" + paramIOException.getMessage());
		hideLoading();
		stopRefreshing();
		// A failed slot request clears drawerItems and still opens the drawer, which then shows an
		// empty list; a failed follow request only re-enables the button.
		if (httpCall.request().url().toString().equals(SCHEDULE_TAG)) {
			drawerItems.clear();
			showScheduleDrawer();
		} else if (httpCall.request().url().toString().equals(ATTENTION_TAG)) {
			enableAttentionButton();
		}
	}

	@Override
	public void onResponse(Call httpCall, Response response)
			throws IOException {

		hideLoading();
		stopRefreshing();

		// The body can be read only once, so it is kept as a string and used for both the status
		// check and parsing.
		String json = response.body().string();
		Logger.log(TAG, " onResponse : " + json);

		// A follow request that fails at HTTP level or by status re-enables the button here. The
		// error message, if any, is shown in the final else branch.
		if (!(response.isSuccessful() && JsonParseUtil.isStatusOk(json))
				&& response.request().url().toString().equals(ATTENTION_TAG)) {
			enableAttentionButton();
		}

		if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
			if (response.request().url().toString().equals(DOCTOR_INFO_TAG)) {
				// Parsing runs on the callback thread; only the view updates are posted. They read
				// the fields parseDoctorInfo has just set.
				parseDoctorInfo(json);

				handler.post(new Runnable() {
					public void run() {
						setContentVisible(true);

						attentionButton.setEnabled(true);
						// Only the followed state is drawn here; the unfollowed look is the layout
						// default until updateAttentionState changes it.
						if (attented) {
							attentionButton.setSelected(true);
							attentionButton.setText(R.string.attented);
							attentionButton.setCompoundDrawables(null, null,null, null);
						}
						fillDoctorInfo();
						fillLists();
					}
				});
			} else if (response.request().url().toString().equals(ATTENTION_TAG)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// isSelected is read inside the posted runnable, when it runs, so it
						// reflects the state before this reply toggles it.
						updateAttentionState(attentionButton.isSelected());
					}
				});
				// Sent for every successful follow reply, whether it followed or unfollowed, while
				// notifyAttentionCancel is also sent for unfollows in updateAttentionState.
				EventBus.getInstance().notifyAttentionChanged(true, doctorId);
			} else if (response.request().url().toString().equals(SCHEDULE_TAG)) {
				JSONObject data = JsonParseUtil.parseObject(json);
				// Slots are the top-level "data" array of the reply, unlike the profile, whose
				// "data" is parsed as a further JSON string.
				JSONArray timeslots = data.optJSONArray("data");
				drawerItems = parseSchedules(timeslots);
				showScheduleDrawer();
			}

		} else if (!showCrowdedOfflineIfNeeded(json)) {
			JSONObject data = JsonParseUtil.parseObject(json);
			showToast(DoctorDetailActivity.this,data != null ? data.optString("msg") : "", true);
		}
	}

	@Override
	public void onOrderClick(View view, long doctorId, String date) {
		Logger.log(TAG, "onItemClick : id " + doctorId);
		showLoading(this);
		scheduleDate = date;
		// The slots are requested for this screen's doctor, using the field rather than the
		// listener argument. The date is kept in scheduleDate for the booking params.
		requestSchedules(this.doctorId, date);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,int position, long id) {
		if (adapterView.getId() == R.id.list_drawer) {
			OrderTimeSlot timeslot = (OrderTimeSlot) adapterView.getAdapter()
					.getItem(position);
			// isOrder 0 means the slot is full, so only a toast is shown. Any other value closes
			// the drawer and books, with the slot text being workType followed directly by
			// timeQuantum.
			if (timeslot.isOrder == 0)
				showToast(DoctorDetailActivity.this,R.string.toast_order_full, true);
			else {
				hideScheduleDrawer();
				openBookingActivity(timeslot.workType + timeslot.timeQuantum);
			}
		} else if (adapterView.getId() == R.id.list_comment) {

		}
	}

}
