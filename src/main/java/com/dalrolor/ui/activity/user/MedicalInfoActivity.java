/*
 * Lets the user edit the details of an existing medical record (person, hospital, department,
 * visit date and report type) and submits them to the server. onCreate fills the fields from the
 * launching Intent and local tables, collects the ids of attachments stored locally for the
 * record, and resolves the person and report-type names for display. Each field row opens a picker
 * activity or a date dialog, and its result updates both the field state and its TextView.
 * Pressing complete caches the visible values and sends the update with the collected attachment
 * ids. On success it deletes the matching local and remote attachment data and finishes with
 * RESULT_OK.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.dalrolor.R;
import com.dalrolor.dao.AttachDao;
import com.dalrolor.dao.AttachRemoteDao;
import com.dalrolor.dao.CacheInfoDao2;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.dao.MedicalRecordStore;
import com.dalrolor.dao.ReportCategoryDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.tools.DataChangeNotifier;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.entities.CacheInfo;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.Hospital;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.ReportCategory;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.activity.records.AutoPickActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * 修改病历信息页面
 */
public class MedicalInfoActivity extends BaseActivity implements View.OnClickListener,DatePickerDialog.OnDateSetListener{
	
	private static final String TAG = "MedicalInfoActivity";
	private Button cancelButton;
	private TextView completeButton;
	private TextView dateText,hospitalText,personText,departmentText,reportTypeText;
	/**
	 * Only set when a hospital is picked on this screen; if the hospital is left unchanged, the
	 * update is sent with an empty code.
	 */
	private String hospitalCode = "";
	/**
	 * Parsed from the launching Intent and replaced by the person picker, where -1 means no fid
	 * was returned.
	 */
	private int familyId;
	private CharSequence hospitalName;
	private CharSequence departmentName;
	private String checkTime;
	private LinearLayout reportTypeLayout;
	private String reportTypeName = "";//类型名称
	private String reportId;
	/**
	 * Request codes passed to startPickerActivity and matched in onActivityResult to tell which
	 * picker returned.
	 */
	private static final int REQUEST_HOSPITAL = 2;
	private static final int REQUEST_DEPARTMENT = 3;
	private static final int REQUEST_PERSON = 4;
	private static final int REQUEST_REPORT_TYPE = 6;
	private Call submitCall;
	private ApiClient api = (ApiClient) new RequestBuilder<>().build(RequestBuilder.ApiType.NONE);
	/**
	 * Starts as the Intent's report type and is derived again from the displayed type name when
	 * complete is pressed.
	 */
	private String reportTypeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medical_info);
		initViews();
		// Order matters: the views must exist before initIntentData writes the date, and reportId
		// and reportTypeId must be read before loadAttachments and refreshViews query with them.
		initIntentData(); //初始化数据
		//加载之前的附件
		loadAttachments();
		//刷新UI
		refreshViews();
	}
	
	public void initViews(){
		cancelButton = (Button) findViewById(R.id.tv_cancel);
		completeButton = (TextView) findViewById(R.id.tv_complete);
		dateText = (TextView) findViewById(R.id.clinic_date_edit);
		hospitalText = (TextView) findViewById(R.id.tv_auto);
		personText = (TextView) findViewById(R.id.upload_edit_person);
		departmentText = (TextView) findViewById(R.id.upload_edit_keshi);
		reportTypeLayout = (LinearLayout) findViewById(R.id.layout_reportType);
		reportTypeText = (TextView) findViewById(R.id.reportType_tv);
		
		findViewById(R.id.layout_person2).setOnClickListener(this);
		findViewById(R.id.layout_hospital2).setOnClickListener(this);
		findViewById(R.id.layout_keshi2).setOnClickListener(this);
		findViewById(R.id.layout_date2).setOnClickListener(this);
		
		cancelButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		reportTypeLayout.setOnClickListener(this);
	}
	
	/**
	 * 读取intent传递的数据
	 */
	private void initIntentData(){
		Intent intent = getIntent();
		reportId = intent.getStringExtra("reportId");//病历本id
		// The familyId extra arrives as a string; a missing or non-numeric value makes parseInt
		// throw, and onCreate fails.
		familyId = Integer.parseInt(intent.getStringExtra("familyId"));
		hospitalName = intent.getStringExtra("checkhospitalname");
		departmentName = intent.getStringExtra("departmentname");
		checkTime = intent.getStringExtra("checkTime");
		reportTypeId = intent.getStringExtra("reportType");
		
		dateText.setText(checkTime);
	}
	
	/**
	 * 加载附件
	 */
	private String[] attachmentIds;
	/**
	 * Collects the mid of every local attachment whose reportId matches. When there are none,
	 * attachmentIds stays null, the update is submitted without ids, and all deletions after
	 * success are skipped.
	 */
	private void loadAttachments(){
		String where = "reportId= " + sqlLiteral(reportId);
		List<MedicalRecordAttach> attachs = AttachDao.queryList(this, where, null, false);
		if(attachs != null && attachs.size() > 0) {
			attachmentIds = new String[attachs.size()];
			for (int i = 0; i < attachs.size(); i++) {
				MedicalRecordAttach attach = attachs.get(i);
				attachmentIds[i] = attach.mid;
			}
		}
	}
	
	/**
	 * 将值转为SQL字符串字面量
	 */
	private static String sqlLiteral(Object value) {
		// sqlEscapeString wraps the text in single quotes and doubles embedded quotes, so it's
		// becomes 'it''s'; a null value becomes the literal 'null'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * 设置日期为当前日期
	 */
	private void setTodayDate(){
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// Formats in the default time zone as yyyy-MM-dd, the same shape onDateSet produces.
		checkTime = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
		dateText.setText(checkTime);
	}
	
	/**刷新UI*/
	private void refreshViews() {
		getCacheInfo();
		familyId = (familyId != -1)?familyId: -1;
		// Looks up the person for familyId and keeps the Family for saveCacheInfo; an unknown id
		// leaves the person field blank.
		Family f = FamilyDao.queryOne(this, "familyid='" + familyId + "'", null, false);
		if (f!=null) {
			family = f;
		}
		String personname = (f == null) ? "" : f.name;
		personText.setText(personname);
		hospitalText.setText(hospitalName);
		departmentText.setText(departmentName);
		// The report type name is resolved from the id the Intent gave. If no category has that
		// rid, the type field keeps its layout text and reportTypeName stays empty.
		String whereClause = "rid=" + sqlLiteral(reportTypeId);
		ReportCategory reportCategory = ReportCategoryDao.queryOne(this, whereClause, null, false);
		if(reportCategory != null) {
			reportTypeName = reportCategory.name;
			reportTypeText.setText(reportCategory.name);
		}
	}
	
	
	/**
	 * 获取缓存中存储的信息
	 */
	private CacheInfo getCacheInfo() {
		// Selects the cached form values for the current user under this screen's subjection
		// string.
		CacheInfo cacheInfo = CacheInfoDao2.queryOne(MedicalInfoActivity.this, "uid="
				+ UserDao.getCurrent(MedicalInfoActivity.this).uid + " AND "
				+ "subjection='" + getString(R.string.str_medical_info) + "'", null, false);
		return cacheInfo;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancel: //取消按钮
			finish();
			break;
		case R.id.tv_complete: //保存修改按钮
			//提交修改
			showLoading(MedicalInfoActivity.this);
			// The cache is written from the on-screen texts before submitting, so it keeps those
			// values even if the request fails.
			saveCacheInfo();
			// The report-type picker returns only a name, so the id is found by matching the
			// displayed name; with no match, the id from the Intent is kept.
			String where = "name=" + sqlLiteral(reportTypeText.getText().toString());
			ReportCategory pickedCategory = ReportCategoryDao.queryOne(this, where, null, false);
			if (pickedCategory != null) {
				reportTypeId = "" + pickedCategory.rid;
			}
			Logger.info(TAG, "--mriid--:"+reportId+"---familyId--:"+familyId+"--hospitalcode--:"
			+hospitalCode+"--hospital_name.toString()--:"+hospitalName.toString()+"--department_name.toString()--:"
			+departmentName.toString()+"--checktime--:"+checkTime+"----mReportTypeName(1,2，3,4,5,6)----"+reportTypeId);
			
			// Sends the current field state together with the attachment ids gathered in
			// loadAttachments; the outcome is handled in submitModify's callback.
			submitModify(attachmentIds, familyId, hospitalCode, hospitalName.toString(), departmentName.toString(), checkTime, reportTypeId+"");
			break;
		case R.id.layout_reportType:
			// Each picker receives a hint or the current value as its extra; the person picker
			// gets the position it returned last time.
			startPickerActivity(ChooseReportTypeActivity.class, REQUEST_REPORT_TYPE, reportTypeName);
			break;
		case R.id.layout_date2:
			showDatePicker();
			break;
		case R.id.layout_person2:
			startPickerActivity(ChoosePatientActivity.class, REQUEST_PERSON, personPosition);
			break;
		case R.id.layout_hospital2:
			startPickerActivity(AutoPickActivity.class, REQUEST_HOSPITAL, this.getString(R.string.pick_hospital));
			break;
		case R.id.layout_keshi2:
			startPickerActivity(AutoPickActivity.class, REQUEST_DEPARTMENT, this.getString(R.string.pick_department));
			break;
		}
	}
	
	/**
	 * 删除附件对应的病历
	 */
	private void removeAttachment(String aid){
		// Removes the stored medical record that matches the attachment's check time, hospital,
		// department, rid, type and upload type, so a single attachment identifies the whole
		// record.
		MedicalRecordAttach attach = AttachDao.queryOne(this, "mid=" + sqlLiteral(aid), null, false);
		if(attach != null) {
			String whereClause = "checktime=" + sqlLiteral(attach.checkTime) + " AND "
					+ "checkhospitalname=" + sqlLiteral(attach.checkhospitalname) + " AND "
					+ "departmentname=" + sqlLiteral(attach.departmentname) + " AND "
					+ "rid=" + sqlLiteral(attach.raid) + " AND "
					+ "type=" + sqlLiteral(attach.reportType) + " AND "
					+ "uploadType=" + sqlLiteral(attach.uploadType);
			MedicalRecordStore.delete(this, whereClause);
		}
	}
	/**
	 * 删除对应一整个病历采集功能保存的数据
	 */
	private void removeAttachmentRecord(String aid){
		// Deletes every local attachment row that shares this attachment's check time, hospital,
		// department, raid and reportId, meaning all rows of that record, not just the one with
		// this mid.
		MedicalRecordAttach attach = AttachDao.queryOne(this, "mid=" + sqlLiteral(aid), null, false);
		if(attach != null) {
			String whereClause = "checktime=" + sqlLiteral(attach.checkTime) + " AND "
					+ "checkhospitalname=" + sqlLiteral(attach.checkhospitalname) + " AND "
					+ "departmentname=" + sqlLiteral(attach.departmentname) + " AND "
					+ "raid=" + sqlLiteral(attach.raid) + " AND "
					+ "reportId=" + sqlLiteral(attach.reportId);
			AttachDao.delete(this, whereClause);
		}
	}
	/**
	 * 根据附件ID删除当前用户的附件记录
	 */
	private void deleteAttachments(final String[] ids) {
		// Deletions are scoped to the uid of the user row with state=0.
		UserInfo user = UserDao.queryOne(MedicalInfoActivity.this, "state=0", null, false);
		StringBuilder wherebuilder = new StringBuilder();
		wherebuilder.append("uid=").append(user.uid).append(" AND ");
		// Builds an OR list of mraid values. For ids {"a","b","c"} and uid 7, the clause is uid=7
		// AND (mraid='a' OR mraid='b' OR mraid='c'); a single id gives uid=7 AND mraid='a' with no
		// parentheses. The only caller passes a non-empty array.
		for (int i = 0; i < ids.length; i++) {
			if(ids.length == 1) {
				wherebuilder.append("mraid=").append(sqlLiteral(ids[i]));
			}else {
				if (i == 0) {
					wherebuilder.append("(");
					wherebuilder.append("mraid=").append(sqlLiteral(ids[i]));
				} else if (i == ids.length - 1) {
					wherebuilder.append(" OR ").append("mraid=")
							.append(sqlLiteral(ids[i]));
					wherebuilder.append(")");
				} else {
					wherebuilder.append(" OR ").append("mraid=")
							.append(sqlLiteral(ids[i]));
				}
			}
		}
		AttachRemoteDao.delete(this, wherebuilder.toString());
	}
	/**
	 * 提交修改病历信息API
	 */
	private void submitModify(final String[] ids, int familyId, String hospitalcode, 
			String checkhospitalname, String departmentname, String checktime, String reportTypeId) {
		submitCall = api.updateMedicalCard(this, ids, familyId, hospitalcode, 
				checkhospitalname, departmentname, checktime, reportTypeId, new HttpHelper.HttpCallback() {
			
			@Override
			public void onResponse(Call call, Response response) throws IOException {
				hideLoading();
				// The body is read once here. Success requires both a 2xx HTTP code and an ok
				// status in the JSON.
				String json = response.body().string();
				Logger.debug(TAG, "----修改病历信息返回--- " + json);
				boolean success = response.isSuccessful() && JsonParseUtil.isStatusOk(json);
				if (success) {// 如果修改病历信息提交成功 , 就删除对应本地附件记录
					ToastHelper.showText(MedicalInfoActivity.this, "修改病历信息成功", Toast.LENGTH_LONG);
					// Only the first id is used for the local deletes, because
					// removeAttachmentRecord clears all rows of that record; remote rows are
					// deleted for every id.
					if (ids != null && ids.length > 0) {
						removeAttachment(ids[0]); //删除病历
						removeAttachmentRecord(ids[0]); //删除病历信息
						deleteAttachments(ids); // 删除对应附件记录
					}
					// Notifies registered listeners of the change before returning RESULT_OK to
					// the caller.
					DataChangeNotifier.getInstance().notifyChange(false, true);
					setResult(RESULT_OK);
					finish();
					
				}else {
					// When showCrowdedOfflineIfNeeded returns true it has already handled the
					// response, and the generic failure toast is skipped.
					if(!showCrowdedOfflineIfNeeded(json)) {
						showToast(MedicalInfoActivity.this, "修改失败。",true);
					}
				}
			}
			
			@Override
			public void onFailure(Call call, IOException failure) {
				Logger.info(TAG, "-----------------修改病历信息失败-----");
				// On a network failure only the loading indicator is hidden; the screen stays open
				// so the user can submit again.
				hideLoading();
			}
		});
	}
	
	/**
	 * 显示DatePicker
	 */
	private void showDatePicker() {
		// The dialog opens on today, not on checkTime. setMaxDate and setYearRange keep future
		// dates from being chosen.
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		int y = calendar.get(Calendar.YEAR);
		int m = calendar.get(Calendar.MONTH);
		int d = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dpd = DatePickerDialog.newInstance(MedicalInfoActivity.this, y, m, d);// 获取当前日期，用以填充选择器;
		dpd.setMaxDate(calendar);
		dpd.setYearRange(1900, y);
		dpd.show(getFragmentManager(), "datePicker");
	}
	
	@Override
	public void onDateSet(DatePickerDialog view, int years, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based like Calendar.MONTH, so it is set unchanged. The time of day
		// does not matter because only the date is formatted.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, years);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DATE, dayOfMonth);
		checkTime = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
		dateText.setText(checkTime);
	}

	/**
	 * 开启可以选择关键字的页面
	 */
	private void startPickerActivity(@SuppressWarnings("rawtypes") Class clazz, int requestCode,
			CharSequence extra) {
		Intent intent = new Intent(this, clazz);
		// SINGLE_TOP reuses a picker already on top instead of stacking a second copy. The result
		// comes back through onActivityResult with the given request code.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("extra", extra);
		startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_HOSPITAL && resultCode == RESULT_OK) {// 选中医院
			hospitalName = data.getCharSequenceExtra("result");
			hospitalText.setText(hospitalName);
			// The hospital code is looked up by the chosen name; a hospital that is unknown or has
			// no code resets hospitalCode to empty.
			Hospital hospital = HospitalDao.queryOne(MedicalInfoActivity.this, "name" + "=" + sqlLiteral(hospitalName), null, false);
			if (hospital != null && !TextUtils.isEmpty(hospital.code)) {
				Logger.info(TAG,"------医院编码不为空--hospital.code---"+hospital.code);
				hospitalCode = hospital.code;
			}else{
				hospitalCode = "";
			}
		}else if (requestCode == REQUEST_DEPARTMENT && resultCode == RESULT_OK) {// 选中科室
			departmentName = data.getCharSequenceExtra("result");
			departmentText.setText(departmentName);
		}else if(requestCode == REQUEST_PERSON && resultCode == RESULT_OK){
			//选中上传病历的人
			if(data != null) {
				familyId = data.getIntExtra("fid", -1);
				Logger.info(TAG, "-------------familyId---" + familyId);
				// The Family is kept so saveCacheInfo can store its id, and the position is
				// remembered so the person picker receives it next time.
				family = FamilyDao.queryOne(this, "familyid=" + familyId, null, false);
				personText.setText(family.name);
				personPosition = data.getStringExtra("position");
			}
		}else if(requestCode == REQUEST_REPORT_TYPE && resultCode == RESULT_OK) {
			if(data != null) {
				// Only the name is returned; the matching id is resolved when complete is pressed.
				reportTypeName = data.getStringExtra("reporttype");
				isFirst = data.getBooleanExtra("isfirst", true);
				reportTypeText.setText(reportTypeName);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private Family family;
	private String personPosition;
	private boolean isFirst = true;
	/**
	 * Upserts one CacheInfo row per user and subjection. It queries the row, creates a new object
	 * when none exists, fills it from the visible texts, and then inserts or updates; personId
	 * keeps its loaded value when no Family was found.
	 */
	private void saveCacheInfo() {
		String subjection = getString(R.string.str_medical_info);
		boolean isInsert = false;
		CacheInfo cacheoInfo = CacheInfoDao2.queryOne(MedicalInfoActivity.this, "uid='"
				+ UserDao.getCurrent(MedicalInfoActivity.this).uid + "' AND "
				+ "subjection='" + subjection + "'" , null, false);
		if (cacheoInfo == null) {
			cacheoInfo = new CacheInfo();
			isInsert = true;
		}
		cacheoInfo.uid = UserDao.getCurrent(MedicalInfoActivity.this).uid;
		cacheoInfo.subjection = subjection;
		cacheoInfo.hospitalName = hospitalText.getText().toString();
		if (family != null) {
			cacheoInfo.personId = family.id + "";
		}
		cacheoInfo.department = departmentText.getText().toString();
		cacheoInfo.reportType = reportTypeText.getText().toString();
		if(isInsert){
			CacheInfoDao2.insert(MedicalInfoActivity.this, cacheoInfo);
		}else{
			CacheInfoDao2.update(MedicalInfoActivity.this, cacheoInfo);
		}
	}
}
