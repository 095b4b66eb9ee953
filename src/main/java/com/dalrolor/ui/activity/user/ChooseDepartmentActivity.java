/*
 * Lets the user pick a department of one hospital. Top-level departments appear in the first list
 * and the sub departments of the selected one in the second. Departments are cached in
 * DepartmentDao and keyed by hospitalId. Cache reads run on a HandlerThread, and results return to
 * uiHandler as messages. Two requests share this activity's HTTP callback and are told apart by
 * URL. One replaces the cached departments; the other stores the user's last department in shared
 * preferences, shown as a shortcut row. Picking a sub department opens DoctorActivity, and its
 * RESULT_OK is passed back to the caller.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiClient2;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.registration.DoctorActivity;
import com.dalrolor.ui.adapter.AreaSubAdapter;
import com.dalrolor.ui.base.BaseActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseDepartmentActivity extends BaseActivity implements View.OnClickListener,
						AdapterView.OnItemClickListener, HttpHelper.HttpCallback {

	private static final String TAG = "ChooseDepartmentActivity";

	/**
	 * Middle parts of the preference keys. saveLastDepartment puts the user uid before them and
	 * the hospital id after them.
	 */
	private static final String LAST_DEPARTMENT_NAME = "last_department_name";
	private static final String LAST_DEPARTMENT_ID = "last_department_id";
	/**
	 * Message codes handled by uiHandler: a full top-level list, or the sub list of one
	 * department.
	 */
	private final static int MSG_DEPARTMENTS = 1;
	private final static int MSG_SUB_DEPARTMENTS = 2;
	private final static int REQUEST_CODE_DOCTOR = 100;

	private static final String URL_GET_DEPARTMENT = ApiUrls.getRegDepartmentList;
	private static final String URL_GET_LAST_DEPARTMENT = ApiUrls.getLatestRegDepartment;

	/**
	 * Read from the "hospital_id" extra. It is 0 when the extra is missing.
	 */
	private int hospitalId;

	private ListView departmentListView1;
	private ListView departmentListView2;
	private AreaSubAdapter adapter;

	private List<Department> subDepartments = new ArrayList<Department>();
	private List<Department> topDepartments = new ArrayList<Department>();

	private HandlerThread workerThread;
	private Handler workerHandler;
	/**
	 * The latest Call for each URL. Each new request replaces its entry, so cancelRequest reaches
	 * only the most recent call.
	 */
	private Map<String, Call> requests = new HashMap<String, Call>();

	/**
	 * Created while the activity is constructed, so it runs on the main looper. Worker results
	 * reach the views through it.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_DEPARTMENTS) {
				topDepartments.clear();
				topDepartments.addAll((List<Department>) msg.obj);
				// A new adapter is built for every top-level list. The first department is
				// preselected, or -1 when the list is empty.
				adapter = new AreaSubAdapter(
						ChooseDepartmentActivity.this,
						topDepartments,
						R.drawable.list_item_tv_selector);
				adapter.setSelectedId(topDepartments.isEmpty() ? -1 : topDepartments.get(0).did);
				departmentListView1.setAdapter(adapter);
			}
			if (msg.what == MSG_SUB_DEPARTMENTS) {
				// A null obj leaves the previous sub list in place, and a fresh adapter shows it
				// again.
				if (msg.obj != null) {
					subDepartments.clear();
					subDepartments.addAll((List<Department>) msg.obj);
				}
				AreaSubAdapter adapter1 = new AreaSubAdapter(
						ChooseDepartmentActivity.this,
						subDepartments,
						R.drawable.list_item_selector);
				departmentListView2.setAdapter(adapter1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_department);
		StringUtils.init(ChooseDepartmentActivity.this);
		// The order matters. hospitalId is needed by every query and key, and the worker thread
		// must exist before loadTopDepartments posts to it. The cached shortcut is shown before
		// the two requests refresh it.
		readHospitalId();
		initListViews();
		initWorkerThread();
		showLastDepartment();
		loadTopDepartments();
		requestLastDepartment();
		requestDepartments();
	}

	private void initWorkerThread() {
		this.workerThread = new HandlerThread(TAG);
		this.workerThread.start();
		this.workerHandler = new Handler(workerThread.getLooper());
	}

	private void stopWorkerThread() {
		// Quitting discards any posts still queued, so no cache load runs after destruction.
		this.workerThread.quit();
	}

	private void setHospitalTitle() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getIntent().getStringExtra("hospital_name"));
	}

	private void readHospitalId() {
		this.hospitalId = getIntent().getIntExtra("hospital_id", 0);
	}

	private void initListViews() {
		this.departmentListView1 = (ListView) this.findViewById(R.id.department_listview_1);
		this.departmentListView2 = (ListView) this.findViewById(R.id.department_listview_2);
		this.departmentListView1.setOnItemClickListener(this);
		this.departmentListView2.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Requests are cancelled before the worker stops, so late callbacks find fewer open calls.
		cancelAllRequests();
		hideLoading();
		stopWorkerThread();
	}

	private void loadTopDepartments() {
		workerHandler.post(new Runnable() {

			@Override
			public void run() {
				// For hospital 12 this builds parentid='0' AND  hospitalId='12', meaning the
				// top-level rows of that hospital.
				String selection = "parentid='"
						+ 0 + "'" + " AND  "
						+ "hospitalId"
						+ "='" + hospitalId + "'";
				List<Department> list = DepartmentDao.query(ChooseDepartmentActivity.this,
						selection,
						null,
						false);
				if (list != null) {
					if (!list.isEmpty()) {
						// Looks up the first top-level department again by its escaped name. Its
						// did then loads the sub list, so the second list matches the first item
						// preselected in uiHandler.
						String selection2 = "departmentName="
								+ DatabaseUtils.sqlEscapeString(String.valueOf(list.get(0).departmentName)) + " AND  "
								+ "hospitalId"
								+ "='" + hospitalId + "'";
						Department dept2 = DepartmentDao.queryFirst(ChooseDepartmentActivity.this,
								selection2,
								null,
								false);
						if (dept2 != null) {
							// This runs on the worker, so MSG_SUB_DEPARTMENTS is sent before
							// MSG_DEPARTMENTS.
							loadSubDepartments(dept2.did);
						}
					}
					// A null list sends no message and leaves both lists unchanged.
					uiHandler.obtainMessage(MSG_DEPARTMENTS, list).sendToTarget();
				}
			}
		});
	}

	/**
	 * Runs on the calling thread: the worker when reached from loadTopDepartments, the main thread
	 * when reached from onItemClick.
	 */
	private void loadSubDepartments(int departmentId) {
		String selection = "parentid='"
				+ departmentId + "'" + " AND  "
				+ "hospitalId" + "='" + hospitalId
				+ "'";
		List<Department> list = DepartmentDao.query(ChooseDepartmentActivity.this,
				selection,
				null,
				false);
		uiHandler.obtainMessage(MSG_SUB_DEPARTMENTS, list).sendToTarget();
	}

	/**
	 * Called from onResponse. It deletes every cached department of this hospital, then inserts
	 * the parsed top and sub departments. The local lists hide the fields, which stay untouched.
	 */
	private void saveDepartments(String body) {
		List<Department> topDepartments = new ArrayList<Department>();// 一级科室
		List<Department> subDepartments = new ArrayList<Department>();// 二级科室
		JSONObject jsonObj = JsonParseUtil.parseObject(body);
		JSONArray jsonArray = jsonObj.optJSONArray("data");

		int hospitalId = this.hospitalId;
		String selection = "hospitalId" + "='"
				+ hospitalId + "'";
		DepartmentDao.delete(ChooseDepartmentActivity.this, selection);

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject json = jsonArray.optJSONObject(i);
			Department department = JsonParseUtil.parseDepartment(json);
			topDepartments.add(department);
		}
		for (Department top : topDepartments) {
			top.hospitalId = hospitalId;
			Logger.debug(TAG, " department.subDepartment : " + top.subDepartment);
			// subDepartment holds the children as JSON text. Each child gets the parent's did as
			// parentid, which is what loadSubDepartments selects on. For example, a top department
			// with did 7 and two children yields two rows with parentid 7.
			JSONArray subArray = JsonParseUtil.parseArray(top.subDepartment);
			for (int j = 0; j < subArray.length(); j++) {
				Department sub = JsonParseUtil.parseDepartment(subArray.optJSONObject(j));
				sub.parentid = top.did;
				sub.hospitalId = hospitalId;
				subDepartments.add(sub);
			}
		}
		DepartmentDao.insertAll(ChooseDepartmentActivity.this, topDepartments);
		DepartmentDao.insertAll(ChooseDepartmentActivity.this, subDepartments);
	}

	private void requestDepartments() {
		showLoading(this);
		String hosId = hospitalId + "";
		this.cancelRequest(URL_GET_DEPARTMENT);
		ApiClient2 apiClient = (ApiClient2) new RequestBuilder<>()
				.create(RequestBuilder.ApiType.REGISTRATION);
		// The activity itself is the callback, so both requests end in the same onResponse.
		Call call = apiClient.request(this, URL_GET_DEPARTMENT, hosId, this);
		requests.put(URL_GET_DEPARTMENT, call);
	}

	private void requestLastDepartment() {
		showLoading(this);
		this.cancelRequest(URL_GET_LAST_DEPARTMENT);
		String hosId = hospitalId + "";
		ApiClient2 apiClient = (ApiClient2) new RequestBuilder<>()
				.create(RequestBuilder.ApiType.REGISTRATION);
		Call call = apiClient.request(this, URL_GET_LAST_DEPARTMENT, hosId, this);
		requests.put(URL_GET_LAST_DEPARTMENT, call);
	}

	private void cancelRequest(String url) {
		Call call = this.requests.get(url);
		if (call != null && !call.isCanceled()) {
			call.cancel();
		}
	}

	protected void cancelAllRequests() {
		// Cancels every recorded call. Entries stay in the map afterwards.
		for (Call call : requests.values()) {
			if (!call.isCanceled()) {
				call.cancel();
			}
		}
	}

	private void showLastDepartment() {
		final String lastName = readLastDepartmentName(LAST_DEPARTMENT_NAME);
		// An empty string means nothing was saved for this user and hospital, so the shortcut row
		// keeps its layout visibility and gets no click listener.
		if (!TextUtils.isEmpty(lastName)) {
			this.findViewById(R.id.layout_last).setVisibility(View.VISIBLE);
			this.findViewById(R.id.layout_last).setOnClickListener(this);
			((TextView) this.findViewById(R.id.tv_last_hos)).setText(lastName);
		}
	}

	// Preference keys are scoped by user and hospital
	private void saveLastDepartment(String idKey,
			String nameKey,
			long id,
			String name) {
		UserInfo user = UserDao.getUser(ChooseDepartmentActivity.this);
		// For user uid 42 and hospital 12 the id key is 42last_department_id12. commit writes the
		// values before it returns.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(user.uid + idKey + hospitalId, id)
				.putString(user.uid + nameKey + hospitalId, name)
				.commit();
	}

	private String readLastDepartmentName(String key) {
		UserInfo user = UserDao.getUser(ChooseDepartmentActivity.this);
		return PreferenceManager.getDefaultSharedPreferences(this).getString(user.uid + key + hospitalId, "");
	}

	private Long readLastDepartmentId(String key) {
		UserInfo user = UserDao.getUser(ChooseDepartmentActivity.this);
		// -1 is returned when no id was saved for this user and hospital.
		return PreferenceManager.getDefaultSharedPreferences(this).getLong(user.uid + key + hospitalId, -1);
	}

	private void openDoctorActivity(long departmentId) {
		Intent intent = new Intent(this, DoctorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("hospital_id", hospitalId);
		intent.putExtra("department_id", departmentId);
		// 101 is the code that onActivityResult checks.
		startActivityForResult(intent, 101);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (parent.getId() == R.id.department_listview_1) {
			if (adapter != null) {
				// The row id of the first list is treated as the department id. It both marks the
				// selection and selects the subs.
				adapter.setSelectedId((int) id);
			}
			Logger.debug(TAG, " item id : " + id + " position : " + position);
			// Runs the cache query on the main thread, unlike the load done on the worker.
			loadSubDepartments((int) id);
		} else if (parent.getId() == R.id.department_listview_2) {
			openDoctorActivity((int) id);
		}
	}

	@Override
	public void onFailure(Call arg0, IOException arg1) {
		Logger.error(TAG, " get departments error!");
		hideLoading();
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		hideLoading();
		String body = response.body().string();
		Logger.debug(TAG, " onResponse : " + body);
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
			// Responses are matched to requests by the exact request URL string.
			if (response.request().url().toString().equals(URL_GET_DEPARTMENT)) {
				Logger.debug(TAG, " onResponse : URL_GET_DEPARTMENT "
						+ body);
				saveDepartments(body);
				// Reloads from the freshly written cache on the worker thread.
				loadTopDepartments();
			} else if (response.request().url().toString().equals(URL_GET_LAST_DEPARTMENT)) {
				Logger.debug(TAG, " onResponse : URL_GET_LAST_DEPARTMENT "
						+ body);
				JSONObject json0 = JsonParseUtil.parseObject(body);
				// optString returns the JSON text of "data" whether it holds an object or a
				// string, so both forms parse here.
				JSONObject json = JsonParseUtil.parseObject(json0
						.optString("data"));

				saveLastDepartment(LAST_DEPARTMENT_ID,
						LAST_DEPARTMENT_NAME,
						json.optLong("departmentid"),
						json.optString("departmentname"));

				// The shortcut row is view work, so it is posted to the main looper.
				uiHandler.post(new Runnable() {

					@Override
					public void run() {
						showLastDepartment();
					}
				});
			}
		} else {
			// A re-login status is left to showCrowdedOfflineIfNeeded. Any other failure toasts the
			// body's "msg", or an empty text when the body is not JSON.
			if (!showCrowdedOfflineIfNeeded(body)) {
				JSONObject json = JsonParseUtil.parseObject(body);
				showToast(ChooseDepartmentActivity.this,
						json == null ? "" : json.optString("msg"),
						true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_last) {
			// The row gets a listener only once a name was saved. Without a saved id, -1 would be
			// sent.
			this.openDoctorActivity(readLastDepartmentId(LAST_DEPARTMENT_ID));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from request 101 closes this screen, and it passes RESULT_OK back without
		// data.
		if (requestCode == 101
				&& resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Orders strings by their concatenated Hanyu Pinyin. A character with no reading adds nothing,
	 * so "ab" and an empty string compare as equal. compare casts both arguments to String.
	 */
	static class PinyinComparator implements Comparator<Object> {

		public int compare(Object paramT1, Object paramT2) {
			return compareNames((String) paramT1, (String) paramT2);
		}

		public int compareNames(String paramT1, String paramT2) {
			return this.toPinyin(paramT1).compareTo(this.toPinyin(paramT2));
		}

		private String toPinyin(String string) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < string.length(); i++) {
				char ch = string.charAt(i);

				// pinyin4j returns null for a character with no Hanyu reading. Every reading of a
				// character with several is appended in turn.
				String[] s = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(ch);
				if (s != null && s.length > 0) {
					for (String p : s) {
						sb.append(p);
					}
				}
			}
			return sb.toString();
		}
	}

}
