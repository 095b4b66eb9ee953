/*
 * Confirms a registration booking for a slot described by the "params" string array extra. It
 * shows hospital, department, doctor, date and time, and lets the user pick a patient. Three
 * fields decide which patient a tap acts on: currentPatient (first family row), selectedFamily
 * (picked, restored or just verified) and hasRealName. An unverified patient is sent to
 * RealName2Activity under request 1007. A verified one triggers confirmBooking and
 * saveConfirmCache, so restoreLastRecord can preselect that patient next time. On success the
 * detail screen opens under request 101, and its return closes this screen with RESULT_OK.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.CacheInfoDao;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.MyRegisterDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.CacheInfo2BookingRegister;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.MyRegisterHospitalEntity;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Title：确认预约
 */
public class BookingRegisterOkActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG13 = "BookingRegisterOkActivity";
	/**
	 * params[7] without its leading half-day digit; set in fillParams and sent as the booking time
	 * point.
	 */
	String time;
	/**
	 * Slot fields by index as this class reads them: 0 forwarded as hospitalid, 2 sent as sid, 6
	 * date, 7 half-day digit plus time, 8 expert flag, 9 booking notice, 10 treatment notice, 11
	 * doctor, 12 rank, 13 hospital, 14 department.
	 */
	String[] params;
	int selectedFid;
	private ApiClient reserveApi;
	Family currentPatient;// 当前默认就诊人
	protected Family selectedFamily;

	private TextView nameView;// 就诊人姓名

	protected static final int REQUEST_SELECT_PATIENT = 102;
	/**
	 * Chooses the patient the confirm button uses: false means currentPatient, true means
	 * selectedFamily. It turns true after a patient pick, a verification result or a restored
	 * cache record.
	 */
	private boolean hasRealName = false;
	/**
	 * Returned by the patient selector as "position" and handed back to it under "extra" on the
	 * next open.
	 */
	private String position;

	private TextView hospitalView, departmentView,

	doctorView, doctorRankView, regDateView, regTimeView, expertView;

	public BookingRegisterOkActivity() {
		// Built in the constructor, so the API client exists before any lifecycle method or click
		// can use it.
		reserveApi = (ApiClient) new RequestBuilder<>().create(RequestBuilder.ApiType.NONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_bookingregisterok);
		StringUtils.setupActivity(this);
		super.onCreate(savedInstanceState);
		// Order matters. initViews finds the views that fillParams and restoreLastRecord write
		// into. restoreLastRecord runs last, so a cached patient replaces the default name set in
		// initViews.
		initViews();
		fillParams();
		restoreLastRecord();
	}

	/** 获取控件 */
	private void initViews() {
		nameView = (TextView) findViewById(R.id.edt_name);
		// Reads the current user's family rows ordered by familyid, and the first row becomes the
		// default patient. hasRealName is still false whenever this runs from onCreate, so a
		// non-empty list always sets currentPatient.
		List<Family> ffamilies = FamilyDao.queryList(this, "userID=" + UserDao.getCurrentUser(this).getUserId(), "familyid", false);
		if (ffamilies != null && !ffamilies.isEmpty() && !hasRealName) {
			currentPatient = ffamilies.get(0);
			nameView.setText(currentPatient.name);
		}
		this.hospitalView = (TextView) findViewById(R.id.tv_hospitalName);
		this.departmentView = (TextView) findViewById(R.id.tv_departmentName);
		this.doctorView = (TextView) findViewById(R.id.tv_doctorName);
		this.doctorRankView = (TextView) findViewById(R.id.tv_doctorRank);
		this.regDateView = (TextView) findViewById(R.id.tv_regDate);
		this.regTimeView = (TextView) findViewById(R.id.tv_regTime);
		this.expertView = (TextView) findViewById(R.id.tv_isExpert);
		
		findViewById(R.id.tv_bookingRegisterNotice).setOnClickListener(this);
		findViewById(R.id.layout_name).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	private void fillParams() {
		Intent intent = getIntent();
		params = intent.getStringArrayExtra("params");

		hospitalView.setText(params[13]);
		departmentView.setText(params[14]);
		doctorView.setText(params[11]);
		doctorRankView.setText(params[12]);
		// Slashes in the date become dashes, and the same reformatted date is sent in
		// confirmBooking.
		regDateView.setText(params[6].replace('/', '-'));
		// The first character of params[7] is a half-day flag and the rest is the time. For
		// example "10830" gives flag "1" and time "0830", shown as 上午0830; any other flag gives
		// 下午.
		time = params[7].substring(1, params[7].length());
		regTimeView.setText(params[7].substring(0, 1).equals("1") ? "上午" + time
				: "下午" + time);
		// Only the exact text "true" shows the expert clinic label; anything else shows the
		// general clinic label.
		expertView.setText(params[8].equals("true") ? "专家门诊" : "普通门诊");

	}

	/** 打开就诊人选择界面 */
	protected void openPatientSelector() {
		Intent intent = new Intent(this, SelectiPatientToRealName2Activity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", position);
		intent.putExtra("label", getString(R.string.bookingRegisterOk));
		// The result is handled in onActivityResult under REQUEST_SELECT_PATIENT, which switches
		// the screen to selectedFamily.
		startActivityForResult(intent, REQUEST_SELECT_PATIENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_confirm:
				Logger.info(TAG13, "点击了确认挂号");
				// An empty name view means no patient was chosen or restored, so the tap stops
				// with a toast before any network check.
				if (StringUtils.isEmpty(nameView.getText())) {
					ToastHelper.showText(this, "请先选择就诊人", Toast.LENGTH_SHORT);
					break;
				}
				if (!NetworkUtils.isNetworkAvailable(this)) {
					ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
					return;

				}
				// 如果是添加的就诊人
				if (currentPatient != null && currentPatient.isRealName == 0 && !hasRealName) {
					ToastHelper.showText(this, "预约挂号需要进行实名认证。", Toast.LENGTH_SHORT);
					Intent i = new Intent(this, RealName2Activity.class);
					i.putExtra("name", currentPatient.name);
					i.putExtra("fid", currentPatient.id);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 1007);
				} else if (currentPatient != null && currentPatient.isRealName == 1 && !hasRealName) {
					showLoading(this);
					// Arguments: the family id as text, params[2] as sid, the half-day digit, the
					// dashed date and the time from fillParams.
					confirmBooking("" + currentPatient.id, params[2],
							params[7].substring(0, 1),
							params[6].replace('/', '-'),
							time);

					// The cache is written as soon as the request is sent, before any response. A
					// booking that later fails still leaves this patient to be restored next time.
					saveConfirmCache(currentPatient);
				
				}

				if (selectedFamily != null && selectedFamily.isRealName == 0 && hasRealName) {
					Logger.debug(TAG13, "预约挂号需要进行实名认证");
					ToastHelper
							.showText(this, "预约挂号需要进行实名认证。", Toast.LENGTH_SHORT);
					Intent i = new Intent(this, RealName2Activity.class);
					i.putExtra("name", selectedFamily.name);
					i.putExtra("fid", selectedFamily.id);
					i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivityForResult(i, 1007);
				} else if (selectedFamily != null && selectedFamily.isRealName == 1 && hasRealName) {
					Logger.debug(TAG13, "请求确认预约接口");
					showLoading(this);
					confirmBooking("" + selectedFamily.id, params[2],
							params[7].substring(0, 1),
							params[6].replace('/', '-'),
							time);

					saveConfirmCache(selectedFamily);

				}

				break;


			case R.id.tv_bookingRegisterNotice:
				Intent inteng = new Intent(this,
						BookingRegisterGuildlineActivity.class);
				inteng.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The booking notice is params[9], which the guideline screen renders as HTML.
				inteng.putExtra("hospitalnotice", params[9]);
				Logger.debug(TAG13, "hospitalnotice="+params[9]);
				startActivity(inteng);
				break;
			case R.id.layout_name:
				openPatientSelector();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_SELECT_PATIENT:

			// Any non-null result is accepted whatever the resultCode. A missing "fid" gives -1,
			// and the patient is then looked up by that id.
			if (data != null) {
				hasRealName = true;
				int fid = data.getIntExtra("fid", -1);
				selectedFid = fid;
				position = data.getStringExtra("position");
				selectedFamily = FamilyDao.queryOne(this, "familyid=" + fid, null, false);
				nameView.setText(selectedFamily.name);

			}
			break;
		// 101 is the request code of the detail screen opened after a successful booking. Whatever
		// it returns, this screen reports RESULT_OK and closes.
		case 101:
			setResult(RESULT_OK);
			finish();
			break;
		// Verification result: here "fid" arrives as a string and is quoted in the query. The
		// shenfenzhengid extra is stored in cid, isRealName becomes 1, and only those two columns
		// are written back. With hasRealName true, the next confirm tap books for this
		// selectedFamily.
		case 1007:
			hideLoading();
			// 实名认证
			if (data != null) {
				Logger.debug(TAG13, "onActivityResult2执行了");
				String fid = data.getStringExtra("fid");
				String shenfenzhengid = data.getStringExtra("shenfenzhengid");
				selectedFamily = FamilyDao.queryOne(this, "familyid='" + fid + "'", null, false);
				selectedFamily.cid = shenfenzhengid;
				selectedFamily.isRealName = 1;
				FamilyDao.update(this, selectedFamily, "cid", "isrealname");
				hasRealName = true;
			}
			break;
		}
	}

	/***
	 * 确认预约
	 * 
	 * @param fid
	 *            就诊人ID
	 * @param ctime
	 *            上午下午时间标识
	 * @param ddate
	 *            预约的时间
	 * @param dtime
	 *            预约的时间点
	 */
	public void confirmBooking(String fid, String sid, String ctime,
							   String ddate, String dtime) {
		// 确认预约挂号

		reserveApi.confirmReserve(this, fid, sid, ctime, ddate, dtime, new HttpHelper.HttpCallback() {

			// A transport failure hides the loading indicator and shows a network toast; no state
			// changes.
			@Override
			public void onFailure(Call call, IOException exception) {
				hideLoading();
				ToastHelper.showText(BookingRegisterOkActivity.this, "确认预约失败，请检查网络", Toast.LENGTH_SHORT);

			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				hideLoading();
				// The body is read once as a string; both the error path and the success path
				// parse this same text.
				String json = response.body().string();
				Logger.info(TAG13, "确认预约返回实体为" + json);
				// A non-2xx HTTP status, or a JSON status that JsonParseUtil rejects, counts as
				// failure. showCrowdedOfflineIfNeeded gets the first chance to handle it, and only
				// when it returns false is the server's "msg" shown.
				if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(json)) {
					if (!showCrowdedOfflineIfNeeded(json)) {
						ToastHelper.showText(BookingRegisterOkActivity.this, JsonParseUtil.parseObject(json).optString("msg"), Toast.LENGTH_SHORT);
					}
					return;
				}
				Logger.info(TAG13, "确认预约成功");
				JSONObject jsonobj = JsonParseUtil.parseObject(json);
				JSONObject dataObject = jsonobj.optJSONObject("data");

				Logger.debug(TAG13, "预约单号dataObject=" + dataObject);
				// The outer status only says the call went through. The "status" inside "data"
				// decides the booking: "1" means booked, anything else shows the failure toast.
				String status = dataObject.optString("status");
				if (status.equals("1")) {
					ToastHelper.showText(BookingRegisterOkActivity.this, "确认预约成功", Toast.LENGTH_SHORT);
					String reserveid = dataObject.optString("reserveid");
					String password = dataObject.optString("password");
					Logger.debug(TAG13, "预约单号reserveid=" + reserveid);
					Intent intent = new Intent(BookingRegisterOkActivity.this,
							MyRegisterDetailActivity.class);
					// The bundle takes the displayed texts rather than raw params, so the detail
					// screen gets the dashed date and the 上午/下午 label. isexpert is mapped to "1"
					// or "0", and status is fixed at "0".
					Bundle bundle = new Bundle();
					bundle.putString("reserveid", reserveid);
					bundle.putString("realname", nameView.getText().toString());
					bundle.putString("password", password);
					bundle.putString("hospitalid", params[0]);
					bundle.putString("hospitalname", hospitalView.getText()
							.toString());
					bundle.putString("departmentname", departmentView.getText()
							.toString());
					bundle.putString("regdate", regDateView.getText()
							.toString());
					bundle.putString("regtime", regTimeView.getText().toString());
					bundle.putString("doctorname", doctorView.getText()
							.toString());
					bundle.putString("doctorrank", doctorRankView.getText()
							.toString());
					bundle.putString("isexpert", params[8].equals("true") ? "1" : "0");
					bundle.putString("status", "0");
					bundle.putString("treatmentnotice", params[10]);

					intent.putExtras(bundle);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					BookingRegisterOkActivity.this
							.startActivityForResult(intent, 101);
				} else {
					Logger.info(
							TAG13,
							"1.这个接口是调通了,是第三方接口给返回的状态码;2.接口出问题预约失败");
					ToastHelper.showText(BookingRegisterOkActivity.this,
							"抱歉！预约失败", Toast.LENGTH_SHORT);

				}

			}

		});

	}

	/***
	 * 我的挂号
	 */
	public void queryMyRegister(int sfid, String fid) {
		// 我的挂号
		reserveApi.queryMyRegister(this, sfid, fid, new HttpHelper.HttpCallback() {

			@Override
			public void onFailure(Call call, IOException exception) {
				Logger.debug(TAG13, "查询我的挂号失败。");
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {

				// On a good response, the local MyRegister table is replaced: all existing rows
				// are read and deleted, then the parsed list is inserted. A failed call or bad
				// status leaves the table untouched.
				String json = response.body().string();
				Logger.info(TAG13, "我的挂号返回实体为" + json);
				if (!response.isSuccessful() || !JsonParseUtil.isStatusOk(json)) {

					return;
				}

				List<MyRegisterHospitalEntity> uphosList = MyRegisterDao.queryAll(BookingRegisterOkActivity.this);
				MyRegisterDao.deleteAll(BookingRegisterOkActivity.this, uphosList);

				ArrayList<MyRegisterHospitalEntity> persons = GsonHelper
						.parseMyRegisterHospitals(json);
				MyRegisterDao.insertAll(BookingRegisterOkActivity.this, persons);

			}

		});

	}
	/**
	 * 保存确认预约挂号
	 *
	 * @param family
	 *            就诊人
	 */
	private void saveConfirmCache(Family family) {
		// One record per user is looked up by uid and the fixed subjection text. An existing
		// record is updated in place, otherwise a new one is inserted.
		CacheInfo2BookingRegister cacheInfo = CacheInfoDao.queryOne(
				BookingRegisterOkActivity.this, "uid=" + UserDao.getCurrentUser(BookingRegisterOkActivity.this).uid
						+ " AND subjection='" + "确认预约挂号"
						+ "'", null, false);
		boolean isNew = false;
		if (cacheInfo == null) {
			isNew = true;
			cacheInfo = new CacheInfo2BookingRegister();
		}
		cacheInfo.uid = UserDao.getCurrentUser(BookingRegisterOkActivity.this).uid;
		cacheInfo.subjection = "确认预约挂号";
		// personId is stored as text; restoreLastRecord turns it back into a number with
		// Integer.parseInt.
		cacheInfo.personId = family.id + "";
		cacheInfo.personName = family.name;

		if (isNew) {
			CacheInfoDao.insert(BookingRegisterOkActivity.this, cacheInfo);
		} else {
			CacheInfoDao.update(BookingRegisterOkActivity.this, cacheInfo);
		}
	}


	/**
	 * 加载上一次确认预约记录
	 *
	 * @return 缓存数据对象
	 */
	private CacheInfo2BookingRegister loadConfirmCache() {
		return CacheInfoDao.queryOne(this, "uid=" + UserDao.getCurrentUser(this).uid
				+ " AND subjection='确认预约挂号'", null, false);
	}
	/**
	 * 恢复上一次预约挂号记录
	 */
	private void restoreLastRecord() {
		CacheInfo2BookingRegister cacheInfo = loadConfirmCache();
		if (cacheInfo != null) {
			Logger.debug(TAG13, "上一次的记录cacheInfo=" + cacheInfo);
			// Integer.parseInt throws NumberFormatException if the stored personId is not numeric;
			// this runs before the family lookup.
			selectedFid = Integer.parseInt(cacheInfo.personId);
			Family family = FamilyDao.queryOne(this, "familyid=" + cacheInfo.personId, null, false);

			// If the cached family row no longer exists, hasRealName stays false and the name view
			// is cleared. A confirm tap then asks the user to choose a patient.
			if (family != null) {
				selectedFamily = family;
				hasRealName = true;
			}
			nameView.setText(family == null ? "" : family.name);
		}
	}
}
