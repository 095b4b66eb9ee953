/*
 * Waits for the outcome of obtaining medical records and sends the user on from it. Outcomes
 * arrive in onObtainRecordResult as a status code, also called from this class's own HTTP
 * callbacks: 1 handles a record list, 5 submits a scanned ticket, and 0, 3 and 4 show the success,
 * error or failure layout. Parsed records replace their stored duplicates and lead to a detail
 * screen, a list screen or an image pager. handler8 drives a progress bar toward 90 until message
 * 1 completes it, and the field call holds the one request in flight.
 */
package com.dalrolor.ui.activity.records;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.AttachDao;
import com.dalrolor.dao.MedicalRecordStore;
import com.dalrolor.dao.UserDao;
import com.dalrolor.listener.ObtainRecordListener;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 报告获取结果
 */
public class ObtainRecordResultActivity extends BaseActivity
		implements View.OnClickListener, ObtainRecordListener, HttpHelper.HttpCallback {
	private static final String TAG4 = "ObtainRecordResultActivity";
	private static final int REQUEST_CODE = 1;
	private ProgressBar progressBar;
	private LinearLayout successLayout, failureLayout, errorLayout;
	private RegistrationApi medicalService = new RequestBuilder<RegistrationApi>().create(RequestBuilder.ApiType.MEDICAL);
	private Call call;
	/**
	 * onResponse tells the two request kinds apart by comparing the request URL with these
	 * constants exactly; a URL that equals neither gets no handling and leaves the screen as it
	 * is.
	 */
	private static final String recordAction = ApiUrls.getMedicalRecordUpdateList;
	private static final String detailAction = ApiUrls.getReportByQrCode;
	/**
	 * Current bar value; each message 0 tick raises it by one, and message 1 sets it to 100.
	 */
	private int progress;
	private Handler handler8 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// One tick shows progress and then increments it, so the bar runs 0, 1, ... 90 over
			// about nine seconds and stops there, with progress left at 91, until message 1
			// arrives.
			if (msg.what == 0) {
				if (progress <= 90) {
					progressBar.setProgress(progress++);
					// Dropping any queued tick before queuing the next keeps a single tick
					// pending, so an extra sendEmptyMessage(0), as from the retry button, does not
					// double the speed.
					removeMessages(0);
					sendEmptyMessageDelayed(0, 100);
				}
			} else {
				// Any other what, in practice 1, fills the bar, hides it and cancels the pending
				// tick.
				progress = 100;
				progressBar.setProgress(progress);
				progressBar.setVisibility(View.GONE);
				removeMessages(0);
			}
		}

	};

	/**
	 * Read from the "familyId" extra; -1 means no family was passed, which onClick treats as the
	 * scanned-ticket path.
	 */
	private int familyId;
	/**
	 * Last ticket passed with status 5, kept so the retry button can submit it again.
	 */
	private String ticket;
	/**
	 * Built when the phone number is tapped and started only once the call permission is granted.
	 */
	private Intent callIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_obtain_result);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		successLayout = (LinearLayout) findViewById(R.id.layout_sucess_desc);
		failureLayout = (LinearLayout) findViewById(R.id.layout_failure_desc);
		errorLayout = (LinearLayout) findViewById(R.id.layout_error);
		TextView phoneView = (TextView) findViewById(R.id.phone);
		phoneView.setOnClickListener(this);
		phoneView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		findViewById(R.id.btn_obtain).setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
		// The first tick starts the bar moving before any result arrives.
		handler8.sendEmptyMessage(0);
		familyId = getFamilyId();
		Logger.log(TAG4, " onCreate : " + familyId);
		registerEvents();
		super.onCreate(savedInstanceState);
	}

	private int getFamilyId() {
		return getIntent().getIntExtra("familyId", -1);
	}

	private boolean isPhysical() {
		return getIntent().getBooleanExtra("isphysical", false);
	}

	private boolean isQuickQuery() {
		return getIntent().getBooleanExtra("quick_query", false);
	}

	private void registerEvents() {
		EventBus.getInstance().register(this);
	}

	private void unregisterEvents() {
		EventBus.getInstance().unregister(this);
	}

	/**
	 * Opens the record list on the main thread through handler4 and finishes this screen. Records
	 * go into a map keyed by position as text, so three records give keys "0", "1" and "2". A
	 * normal query adds type "0" only when there is at least one record; a quick query sets
	 * from_quick_query to true instead. rid carries familyId as text, "-1" when none was passed.
	 */
	private void startMedicalActivity(final int count, final List<MedicalLRecord> records) {
		handler4.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(ObtainRecordResultActivity.this, MedicalActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				Map<String, MedicalLRecord> map = new HashMap<>();
				for (int i = 0; i < records.size(); i++) {
					map.put((i + ""), records.get(i));
				}
				boolean isPhysical = isPhysical();
				boolean isquickQuery = isQuickQuery();
				if (!isquickQuery) {
					if (!records.isEmpty()) {
						intent.putExtra("type", "0");
					}
				} else {
					intent.putExtra("from_quick_query", isquickQuery);
				}
				intent.putExtra("count", count);
				intent.putExtra("rid", familyId + "");
				intent.putExtra("data", (Serializable) map);
				startActivity(intent);
				Logger.log(TAG4, " start2MedicalActivity : " + familyId);
				finish();
			}
		});
	}

	/**
	 * Wraps the one record in a map under "data", opens the detail screen and finishes; a null
	 * record only logs and leaves this screen open.
	 */
	private void startMedicalDetail(final MedicalLRecord record) {
		handler4.post(new Runnable() {
			@Override
			public void run() {
				if (record != null) {
					Intent intent = new Intent(ObtainRecordResultActivity.this, MedicalDetailActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Map<String, MedicalLRecord> map = new HashMap<String, MedicalLRecord>();
					map.put("data", record);
					intent.putExtra("data", (Serializable) map);
					startActivity(intent);
					finish();
				} else {
					Logger.log(TAG4, " the medical record is null , " + "start to medical detailActivity failed.");
				}
			}
		});
	}

	/**
	 * The three arrays are filtered by the same attachtype test, so entry i of each belongs to the
	 * same attachment and position indexes all of them alike.
	 */
	private void openImagePager(List<MedicalRecordAttach> result, int position, String queryId, String reportId) {
		String[] thumbnailUrls = getThumbnailUrls(result);
		String[] imageUrls = getImageUrls(result);
		String[] imageTypes = getUploadTypes(result);
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("image_index", position);
		intent.putExtra("image_urls", imageUrls);
		intent.putExtra("iamge_thumbnail", thumbnailUrls);
		intent.putExtra("image_uploadtype", imageTypes);
		intent.putExtra("image_id", queryId);
		intent.putExtra("report_id", reportId);
		intent.putExtra("from_type", 1);
		startActivityForResult(intent, 101);
	}

	/**
	 * Keeps only attachments whose attachtype is "1", in list order: for types "1", "2", "1" the
	 * result has two entries.
	 */
	private String[] getThumbnailUrls(List<MedicalRecordAttach> result) {
		List<String> thumbnailUrls = new ArrayList<String>();
		for (MedicalRecordAttach attach : result) {
			if (attach.attachtype.equals("1")) {
				thumbnailUrls.add(attach.smallimgurl);
			}
		}
		String[] urls = thumbnailUrls.toArray(new String[thumbnailUrls.size()]);
		return urls;
	}

	private String[] getImageUrls(List<MedicalRecordAttach> result) {
		String baseUrl = ApiUrls.downloadAttachment;
		List<String> imageUrls = new ArrayList<String>();
		for (MedicalRecordAttach attach : result) {
			if (attach.attachtype.equals("1")) {
				// Each image URL is the download base address followed by the query string from
				// buildAttachUrl.
				imageUrls.add(baseUrl + buildAttachUrl(attach.mid));
			}
		}
		return imageUrls.toArray(new String[imageUrls.size()]);
	}

	private String[] getUploadTypes(List<MedicalRecordAttach> result) {
		List<String> imageTypes = new ArrayList<String>();
		for (MedicalRecordAttach attach : result) {
			if (attach.attachtype.equals("1")) {
				imageTypes.add(attach.uploadType);
			}
		}
		return imageTypes.toArray(new String[imageTypes.size()]);
	}

	/**
	 * Returns only a query string, which getImageUrls appends to the download address; the stored
	 * user is read anew for every attachment. For uid "7" and mid "m1" the result is
	 * "?uid=7&ticket=<ticket>&mraid=m1".
	 */
	private String buildAttachUrl(String mid) {
		UserInfo user = UserDao.getUser(this);
		String uid = user.getUserId();
		String ticket = user.getTicket();
		String url = "?uid=" + uid + "&ticket=" + ticket + "&mraid=" + mid;
		// the ticket is left out of the log
		Logger.log(TAG4, "?uid=" + uid + "&mraid=" + mid);
		return url;
	}

	private void requestRecords() {
		// Cancelling first keeps at most one call in flight; onFailure ignores the cancelled call
		// because it checks isCanceled.
		cancelRequest();
		call = medicalService.requestRecordList(this, this, familyId + "");
	}

	private void requestRecordsByTicket(String ticket) {
		cancelRequest();
		call = medicalService.submitQrCode(this, this, ticket);
	}

	private void cancelRequest() {
		if (call != null && !call.isCanceled()) {
			call.cancel();
		}
	}

	private Map<String, String> buildParams(int queryId) {
		Map<String, String> params = new HashMap<String, String>();
		UserInfo user = UserDao.getUser(this);
		String userId = user.getUserId();
		String ticket = user.getTicket();
		params.put("uid", userId);
		params.put("ticket", ticket);
		// riid is the id as decimal text, so 12 becomes "12".
		params.put("riid", queryId + "");
		return params;
	}

	@Override
	protected void onDestroy() {
		// Undoes registerEvents, cancels any call in flight and clears every pending tick and
		// posted message of handler8 before the base class tears down.
		unregisterEvents();
		cancelRequest();
		handler8.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onObtainRecordResult(final int status, String ticket) {
		Logger.log(TAG4, " onObtainRecordResult : ");
		// Every status, the error ones included, marks the result as OK for the caller.
		setResult(RESULT_OK);
		if (status == 1) {
			// With status 1 the ticket argument is either null, which starts a fresh list request
			// by familyId, or a response body, which is parsed here like a list response.
			if (ticket == null) {
				requestRecords();
			} else {
				handleRecordResponse(ticket);
				EventBus.getInstance().notifyUpdate(true, null);
			}
		} else if (status == 5) {
			// Status 5 remembers the ticket for the retry button before sending it.
			this.ticket = ticket;
			requestRecordsByTicket(ticket);
		} else {
			// These layout changes run on the main thread through handler4: a Runnable posted to
			// handler8 travels as message 0, which the bar's next tick would remove. Message 1,
			// sent 100 ms later, completes and hides the bar.
			handler4.post(new Runnable() {

				@Override
				public void run() {
					// Status 0 shows the success layout, 3 the error layout and 4 the failure
					// layout; any other status, such as 2, changes nothing and leaves the bar
					// running.
					if (status == 0) {
						handler8.sendEmptyMessageDelayed(1, 100);
						successLayout.setVisibility(View.VISIBLE);
						failureLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.GONE);
					} else if (status == 3) {
						handler8.sendEmptyMessageDelayed(1, 100);
						failureLayout.setVisibility(View.GONE);
						successLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.VISIBLE);

					} else if (status == 4) {
						handler8.sendEmptyMessageDelayed(1, 100);
						failureLayout.setVisibility(View.VISIBLE);
						successLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.GONE);
					}
				}
			});

		}
	}

	/**
	 * Returns [records, attachments], and callers read index 0 and 1. With no "data" array both
	 * lists are empty. Every record is deduplicated and saved, whatever shouldSave is.
	 */
	private List<List> parseRecords(JSONObject result, boolean shouldSave) {
		List<MedicalLRecord> medicalLRecords = new ArrayList<MedicalLRecord>();
		List<MedicalRecordAttach> attaches = new ArrayList<MedicalRecordAttach>();
		List<List> records = new ArrayList<List>();
		// optJSONArray gives null when "data" is missing or not an array, which takes the empty
		// branch.
		JSONArray array = result.optJSONArray("data");
		String familyId = this.familyId + "";
		if (array == null) {
			records = new ArrayList<List>();
			records.add(medicalLRecords);
			records.add(attaches);
		} else {
			Logger.log(TAG4, " parse data json array is " + array.length());
			for (int index = 0; index < array.length(); index++) {
				JSONObject object = array.optJSONObject(index);
				// familyId is passed as text, so a screen with no family parses records with "-1".
				MedicalLRecord medicalLRecord = JsonParseUtil.parseMedicalRecord(object, familyId);
				// Stored copies of this record and their attachments are deleted before the fresh
				// copy is saved, so obtaining the same report again does not stack duplicates.
				deleteDuplicates(medicalLRecord);
				MedicalRecordStore.save(this, medicalLRecord);
				medicalLRecords.add(medicalLRecord);
				JSONArray attachArray = object.optJSONArray("attachlist");
				Logger.log(TAG4, medicalLRecord.toString());
				// A record without "attachlist" adds no attachments but is still returned.
				for (int i = 0; attachArray != null && i < attachArray.length(); i++) {
					JSONObject attachObject = attachArray.optJSONObject(i);
					// Each attachment takes the check time, hospital, department, rid, mid, type
					// and upload type of its record.
					MedicalRecordAttach attach = JsonParseUtil.parseMedicalRecordAttach(attachObject,
							medicalLRecord.checkTime, medicalLRecord.checkhospitalname,
							medicalLRecord.departmentname, medicalLRecord.rid + "", medicalLRecord.mid,
							medicalLRecord.type, medicalLRecord.uploadType);
					// Only the list path saves attachments; the detail path passes false and keeps
					// them in memory for the pager.
					if (shouldSave) {
						AttachDao.insert(this, attach);
					}
					attaches.add(attach);
					Logger.log(TAG4, attach.toString());
				}
			}
			records.add(medicalLRecords);
			records.add(attaches);
		}
		return records;
	}

	/** Doubles single quotes so a value can sit inside a quoted SQL literal. */
	private static String escapeSql(Object value) {
		return String.valueOf(value).replace("'", "''");
	}

	public void deleteDuplicates(MedicalLRecord record) {

		// Attachments match on seven fields of the record; raid is compared unquoted as a number,
		// the others as quoted text, so a hospital name a'b is written as 'a''b'.
		String whereQueryClause = "checktime=" + "'" + escapeSql(record.checkTime) + "'" + " AND " + "checkhospitalname=" + "'"
				+ escapeSql(record.checkhospitalname) + "'" + " AND " + "departmentname=" + "'" + escapeSql(record.departmentname) + "'"
				+ " AND " + "raid=" + record.rid + " AND " + "reportId=" + "'" + escapeSql(record.mid) + "'" + " AND "
				+ "reportType=" + "'" + escapeSql(record.type) + "'" + " AND " + "uploadType=" + "'" + escapeSql(record.uploadType) + "'";
		List<MedicalRecordAttach> attaches = AttachDao.query(this, whereQueryClause, null, true);
		Logger.log(TAG4, " deleteMedicaRecord size : " + attaches.size());
		AttachDao.delete(this, attaches);

		String whereMedLClause = "checktime=" + "'" + escapeSql(record.checkTime) + "'" + " AND " + "checkhospitalname=" + "'"
				+ escapeSql(record.checkhospitalname) + "'" + " AND " + "departmentname=" + "'" + escapeSql(record.departmentname) + "'"
				+ " AND " + "rid=" + "'" + escapeSql(record.rid) + "'" + " AND " + "type=" + "'" + escapeSql(record.type) + "'" + " AND "
				+ "mid=" + "'" + escapeSql(record.mid) + "'" + " AND " + "uploadType=" + "'" + escapeSql(record.uploadType) + "'";
		// For type "0" the mid condition is dropped, so every stored record with the same time,
		// hospital, department, rid, type and upload type is deleted whatever its mid; other types
		// must match mid too.
		if (record.type.equals("0")) {
			whereMedLClause = "checktime=" + "'" + escapeSql(record.checkTime) + "'" + " AND " + "checkhospitalname=" + "'"
					+ escapeSql(record.checkhospitalname) + "'" + " AND " + "departmentname=" + "'" + escapeSql(record.departmentname) + "'"
					+ " AND " + "rid=" + "'" + escapeSql(record.rid) + "'" + " AND " + "type=" + "'" + escapeSql(record.type) + "'" + " AND "
					+ "uploadType=" + "'" + escapeSql(record.uploadType) + "'";
		}
		List<MedicalLRecord> medicalRecords = MedicalRecordStore.query(this, whereMedLClause, null, false);

		Logger.log(TAG4, " deleteMedicaRecord size : " + medicalRecords.size());
		MedicalRecordStore.delete(this, medicalRecords);
	}

	@Override
	public void onFailure(Call call, IOException e) {
		// A call this screen cancelled itself is no network failure.
		if (!call.isCanceled()) {
			onObtainRecordResult(4, null);
		}
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		Logger.log(TAG4, " onResponse : " + response.toString());
		// The loading view is hidden for every response, successful or not.
		hideLoading();
		// An OkHttp body can be read only once, so its text is kept in result for both the success
		// and error paths.
		String result = response.body().string();
		Logger.log(TAG4, " onResponse : " + result);
		// Success needs both an HTTP 2xx code and a status that JsonParseUtil accepts; anything
		// else goes to the error branch.
		if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
			String url = response.request().url().toString();
			if (url.equals(recordAction)) {
				handleRecordResponse(result);
				EventBus.getInstance().notifyUpdate(true, null);
			} else if (url.equals(detailAction)) {
				JSONObject jsonObject = JsonParseUtil.parseObject(result);
				List<List> records = parseRecords(jsonObject, false);
				List<MedicalRecordAttach> medicalRecordAttaches = records.get(1);
				// With images, the screen closes and the pager opens on the first one, using that
				// attachment's mid and reportId; without images the success layout is shown.
				if (!medicalRecordAttaches.isEmpty()) {
					finish();
					openImagePager(medicalRecordAttaches, 0, medicalRecordAttaches.get(0).mid,
							medicalRecordAttaches.get(0).reportId);
				} else {

					onObtainRecordResult(0, null);
				}
			}
		} else {
			// When showCrowdedOfflineIfNeeded returns true it has dealt with the response, and no error
			// layout or toast follows.
			if (showCrowdedOfflineIfNeeded(result)) {
				return;
			}
			// The error layout comes first, then a toast with the body's "msg" field or, when
			// there is no parsed object or no message, the check-network text.
			onObtainRecordResult(3, null);
			JSONObject object = JsonParseUtil.parseObject(result);
			String host = (object != null ? object.optString("msg") : "");
			if (TextUtils.isEmpty(host)) {
				ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
			} else {
				showToast(this, host, true);
			}
		}
	}

	/**
	 * Queues the bar's completion, then picks the next screen by count: one record opens its
	 * detail, two or more open the list with their count, and none opens the list with count 0 and
	 * an empty map.
	 */
	private void handleRecordResponse(String result) {
		handler8.sendEmptyMessageDelayed(1, 100);
		JSONObject jsonObject = JsonParseUtil.parseObject(result);
		List<List> records = parseRecords(jsonObject, true);
		List<MedicalLRecord> medicalLRecords = records.get(0);
		Logger.log(TAG4, " medicalLRecord size : " + medicalLRecords.size());
		if (medicalLRecords.size() == 1) {
			startMedicalDetail(medicalLRecords.get(0));
		} else if (medicalLRecords.size() > 1) {
			startMedicalActivity(medicalLRecords.size(), medicalLRecords);
		} else {
			startMedicalActivity(0, medicalLRecords);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_obtain) {
			// The retry button hides the failure layout and resets the bar to 0 before asking
			// again.
			failureLayout.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
			progress = 0;
			// With no familyId the stored ticket is sent again through the status 5 path;
			// otherwise a refresh is requested over the event bus.
			if (getFamilyId() == -1) {
				onObtainRecordResult(5, ticket);
			} else {
				EventBus.getInstance().requestRefresh();
			}
			// The tick is sent after the reset so the bar counts up from 0 again.
			handler8.sendEmptyMessage(0);
		} else if (v.getId() == R.id.backBtn) {
			finish();
		} else if (v.getId() == R.id.phone) {
			callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4000000000"));
			requestPermission(android.Manifest.permission.CALL_PHONE);
		}
	}

	@Override
	protected void onPermissionGranted(String permission) {
		startActivity(callIntent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Request code 110 goes to onPermissionGranted when granted; every other code goes to the
		// base class.
		case 110:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				onPermissionGranted(permissions[0]);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
