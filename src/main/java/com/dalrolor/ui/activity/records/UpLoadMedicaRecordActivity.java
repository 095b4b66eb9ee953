/*
 * Collects report photos and form fields for one family member and hands them to the shared
 * UploadManager. Photos arrive in the "data" extra. The hospital, department, person and report
 * type come back from picker activities through onActivityResult, keyed by the REQUEST_ codes, and
 * the date comes from a date picker. Hospital, department, person and report type are cached per
 * user in a CacheInfo row: they are restored on open and saved before every upload. On upload, the
 * fields are checked, then the photos are uploaded directly, or through a confirm dialog if the
 * manager is busy. If no IOException occurs, the screen ends by opening MedicalActivity or
 * returning the report type index to it.
 */
package com.dalrolor.ui.activity.records;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.tools.DensityUtil;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.ListUtils;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.CacheInfoDao2;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.ReportCategoryDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.CacheInfo;
import com.dalrolor.entities.Family;
import com.dalrolor.entities.ReportCategory;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.activity.user.ChoosePatientActivity;
import com.dalrolor.ui.activity.user.ChooseReportTypeActivity;
import com.dalrolor.ui.adapter.ImageGridAdapter;
import com.dalrolor.ui.base.BaseActivity2;
import com.dalrolor.ui.view.ToastHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * 上传就诊报告
 */
public class UpLoadMedicaRecordActivity extends BaseActivity2 implements View.OnClickListener, DatePickerDialog.OnDateSetListener, ImageGridAdapter.OnPhotoRemovedListener {
    private static final String    TAG     = "UpLoadMedicalActivity";

    /**
     * Request codes let onActivityResult tell apart which picker is answering.
     */
    private static final int       REQUEST_PHOTO     = 1;
    private static final int       REQUEST_HOSPITAL     = 2;
    private static final int       REQUEST_DEPARTMENT     = 3;
    private static final int       REQUEST_PERSON     = 4;
    private static final int       REQUEST_FAMILY     = 5;
    //选择报告类型
    private static final int       REQUEST_REPORT_TYPE     = 6;

    private static final String    UPLOAD_URL     = ApiUrls.UPLOAD_URL;

    private GridView               photoGrid;

    private ImageGridAdapter       photoAdapter;

    private TextView               dateView;

    private TextView               personView;

    private TextView               departmentView, reportTypeView;

    private TextView               hospitalView;

    private Dialog                 confirmDialog;

    private Family                 selectedFamily;

    /**
     * Paths of the photos to upload; filled from the launching intent, replaced by photo-picker
     * results, and shrunk by onPhotoRemoved.
     */
    public ArrayList<String>       selectedPhotos        = new ArrayList<String>();
    private String patientPosition;
    //报告类型
    private String                 lastReportType        = "";

    /**
     * 第一次选择报告类型
     */
    private boolean                isFirstUpload         = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found and filled before super.onCreate runs, so the layout must be set first
        // here.
        setContentView(R.layout.activity_upload_medical_s);
        initViews();
        // The first call creates the adapter on the still-empty list; the second, after the
        // intent's photos are added to that same list, calls setData and recomputes the grid
        // height.
        showPhotos(selectedPhotos);
        loadSelectedPhotos();
        showPhotos(selectedPhotos);
        setCurrentDate();
        restoreCache();
        StringUtils.applyWindowStyle(this);
        super.onCreate(savedInstanceState);
    }

    public void initViews() {
        photoGrid = (GridView) findViewById(R.id.myGrid);
        dateView = (TextView) findViewById(R.id.clinic_date_edit);
        hospitalView = (TextView) findViewById(R.id.tv_auto);
        personView = (TextView) findViewById(R.id.upload_edit_person);

        departmentView = (TextView) findViewById(R.id.upload_edit_keshi);
        reportTypeView = (TextView) findViewById(R.id.reportType_tv);

        findViewById(R.id.tv_upload).setOnClickListener(this);
        findViewById(R.id.layout_date).setOnClickListener(this);
        findViewById(R.id.layout_keshi).setOnClickListener(this);
        findViewById(R.id.layout_hospital).setOnClickListener(this);

        findViewById(R.id.layout_person).setOnClickListener(this);

        findViewById(R.id.layout_reportType).setOnClickListener(this);
    }

    private void showPhotos(List<String> data) {
        if (photoAdapter == null) {
            photoAdapter = new ImageGridAdapter(this, data);
            photoAdapter.setOnPhotoRemovedListener(this);
            photoGrid.setAdapter(photoAdapter);
            photoGrid.setOnItemClickListener(photoAdapter);
            photoGrid.setOnItemLongClickListener(photoAdapter);
        } else {
            photoAdapter.setData(data);
            ListUtils.setGridViewHeight(photoGrid, 4, DensityUtil.dip2px(this, 3.0F));
        }
    }

    private ArrayList<String> loadSelectedPhotos() {
        // getStringArrayListExtra gives null when the "data" extra is absent, and addAll would
        // then throw, so the launcher must supply it.
        selectedPhotos.addAll(getIntent().getStringArrayListExtra("data"));
        return selectedPhotos;
    }

    /**
     * 自动显示当前日期
     */
    private void setCurrentDate() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        dateView.setText(format.format(calendar.getTime()));
    }

    /**
     * 时间控件
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

        int y = calendar.get(Calendar.YEAR);
        int M = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dpd = DatePickerDialog.newInstance(this, y, M, d);

        // The maximum date is today and the year range ends at the current year, so a future check
        // date cannot be picked.
        dpd.setMaxDate(calendar);

        int currentYear = y;

        dpd.setYearRange(1900, currentYear);
        dpd.show(getFragmentManager(), "datePicker");
    }

    private HashMap<String, String> buildUploadParams() {
        UserInfo userInfo = UserDao.getUser(this);
        String uid = userInfo.getUid();
        String ticket = userInfo.getTicket();
        String reportType = reportTypeView.getText().toString();

        // The report type is looked up by its full displayed name, and its rid is sent as
        // "reporttype"; this differs from the list index that findReportTypeIndex returns for the
        // result intent.
        ReportCategory reportCategory = ReportCategoryDao.queryOne(this, "name='" + reportType + "'", null, false);
        int index = reportCategory.rid;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", uid);
        params.put("ticket", ticket);
        // selectedFamily must be non-null here; the upload button checks this before reaching
        // upload.
        params.put("riid", selectedFamily.id + "");
        params.put("hospitalname", hospitalView.getText().toString());
        params.put("department", departmentView.getText().toString());
        params.put("checktime", dateView.getText().toString());
        params.put("reporttype", index + "");
        Logger.debug(TAG, "-------------------" + index);

        return params;
    }

    private int findReportTypeIndex(String reportType) {
        int i1 = 0;
        List<ReportCategory> types = ReportCategoryDao.queryAll(this);
        if (types != null) {
            // Only the first two characters are compared, e.g. a five-character name matches the
            // category whose name equals its first two characters.
            if (reportType.length() > 2) {
                reportType = reportType.substring(0, 2);
            }

            for (int i = 0; i < types.size(); i++) {
                if (types.get(i).name.equals(reportType)) {
                    i1 = i;
                    break;
                }
            }
        }

        // Returns the position in the queryAll list, or 0 when no category matches, which is the
        // same value as a match on the first entry.
        return i1;
    }

    private void openUploadProgress() {
        Intent intent = new Intent(this, UploadProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void finishWithResult(String riid, String type) {
        // If a MedicalActivity is already open, the rid and type are returned to it as an activity
        // result; otherwise a new one is started with from_upload set to true.
        if (!isActivityOpen("MedicalActivity")) {
            Intent intent = new Intent(this, MedicalActivity.class);
            intent.putExtra("rid", riid);
            intent.putExtra("from_upload", true);
            intent.putExtra("type", String.valueOf(type));
            startActivity(intent);
        } else {
            Intent result = new Intent();
            result.putExtra("rid", riid);
            result.putExtra("type", type);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private <T> void startPickActivity(Class<T> clazz, int requestCode, CharSequence text) {
        Intent intent = new Intent(this, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The "extra" value tells the picker what to show: a prompt string for hospital and
        // department, the current report type, or the last patient position.
        intent.putExtra("extra", text);

        startActivityForResult(intent, requestCode);
    }

    private void uploadPhotos() {
        HashMap<String, String> params = buildUploadParams();
        // A copy of selectedPhotos is passed, so removing photos from the grid afterwards does not
        // change the list handed to UploadManager.
        upload(new ArrayList<String>(selectedPhotos), params, selectedFamily.id);
    }

    private void upload(List<String> selectedPhotos, Map<String, String> params, int rid) {
        try {
            // saveParams runs only when upload does not throw. An IOException is printed, shown
            // to the user and recorded in uploadFailed.
            uploadFailed = false;
            // The flag is cleared before each attempt, so callers read only the result of the
            // latest upload.
            UploadManager.getInstance().upload(selectedPhotos, rid, params, false);
            UploadManager.getInstance().saveParams(params);
        } catch (IOException e) {
            e.printStackTrace();
            uploadFailed = true;
            ToastHelper.showText(this, "上传失败", Toast.LENGTH_SHORT);
        }
    }

    private void saveCache() {
        boolean isNewEntity = false;

        String uid = UserDao.getUser(this).uid;
        String subjection = getString(R.string.report_upload);

        // One cache row is kept per user and per subjection string; the lookup decides below
        // whether to insert or update it.
        CacheInfo cacheInfo = CacheInfoDao2.query(this, "uid='" + uid + "' AND subjection='" + subjection + "'", null, false);

        if (cacheInfo == null) {
            cacheInfo = new CacheInfo();
            isNewEntity = true;
        }

        cacheInfo.uid = UserDao.getUser(this).uid;
        cacheInfo.subjection = subjection;
        cacheInfo.reportType = reportTypeView.getText().toString();
        cacheInfo.hospitalName = hospitalView.getText().toString();
        // The family id is stored as text and later matched against familyid in restoreCache.
        cacheInfo.personId = selectedFamily.id + "";
        cacheInfo.department = departmentView.getText().toString();

        if (isNewEntity) {
            CacheInfoDao2.insert(this, cacheInfo);
        } else {
            CacheInfoDao2.update(this, cacheInfo);
        }
    }

    private CacheInfo loadCache() {
        String uid = UserDao.getUser(this).uid;
        String subjection = getString(R.string.report_upload);

        return CacheInfoDao2.query(this, "uid=" + uid + " AND subjection='" + subjection + "'", null, false);
    }

    private void restoreCache() {
        CacheInfo cacheInfo = loadCache();

        Intent intent = getIntent();
        // flag 1 takes the person from the "familyId" extra, flag 0 takes it from the cache, and
        // any other value, including the default -1, leaves the person field untouched.
        int flag = intent.getIntExtra("flag", -1);
        if (flag == 1) {
            int familyId = intent.getIntExtra("familyId", -1);
            familyId = familyId != -1 ? familyId : -1;
            Family family = FamilyDao.query(this, "familyid='" + familyId + "'", null, false);
            // selectedFamily changes only when the lookup finds a row, but the name field is
            // cleared when it does not.
            if (family != null) {
                selectedFamily = family;
            }
            String name = family == null ? "" : family.name;
            personView.setText(name);
        } else if (flag == 0) {
            if (cacheInfo == null) {
                personView.setText("");
            } else {
                Family family = FamilyDao.query(this, "familyid='" + cacheInfo.personId + "'", null, false);
                if (family != null) {
                    selectedFamily = family;
                }
                String name = family == null ? "" : family.name;
                personView.setText(name);
            }
        }

        // Hospital, department and report type come from the cache whatever the flag, and fall
        // back to empty text when there is no cache row.
        hospitalView.setText(cacheInfo == null ? "" : cacheInfo.hospitalName);
        departmentView.setText(cacheInfo == null ? "" : cacheInfo.department);

        String reportType = cacheInfo == null ? "" : cacheInfo.reportType;
        reportTypeView.setText(reportType);
    }

    protected void showConfirmDialog() {
        // The dialog is built once and reused; its width is 75% of the screen, e.g. 810 px on a
        // 1080 px screen.
        if (confirmDialog == null) {

            Dialog dialog = new Dialog(this, R.style.upload_dialog);
            int width = Math.round(StringUtils.getScreenWidth(this) * 0.75f);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            View layout = View.inflate(this, R.layout.dialog_gesture_tip_layout, null);
            dialog.addContentView(layout, params);

            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.dialog_look) {
                        UpLoadMedicaRecordActivity.this.openUploadProgress();
                    } else if (v.getId() == R.id.dialog_confirm) {
                        // Confirming clears the UploadManager before queuing this upload; the
                        // screen closes only if the upload call did not fail.
                        UploadManager.getInstance().reset();
                        UpLoadMedicaRecordActivity.this.uploadPhotos();
                        if (!UpLoadMedicaRecordActivity.this.uploadFailed) {
                        UpLoadMedicaRecordActivity.this.reportCode = "" + UpLoadMedicaRecordActivity.this.findReportTypeIndex(UpLoadMedicaRecordActivity.this.reportTypeView.getText().toString());
                        UpLoadMedicaRecordActivity.this.finishWithResult(UpLoadMedicaRecordActivity.this.selectedFamily.id + "", UpLoadMedicaRecordActivity.this.reportCode);
                        UpLoadMedicaRecordActivity.this.finish();
                        }
                    }
                    // Both buttons dismiss the dialog, including after viewing progress.
                    confirmDialog.dismiss();
                }
            };

            layout.findViewById(R.id.dialog_look).setOnClickListener(listener);

            layout.findViewById(R.id.dialog_confirm).setOnClickListener(listener);

            confirmDialog = dialog;
        }

        confirmDialog.show();
    }

    private boolean isActivityOpen(String key) {
        return ActivityManager2.findActivity(key) != null;
    }

    /**
     * Text form of findReportTypeIndex's result, sent back as "type" when the screen finishes.
     */
    private String reportCode;

    /**
     * Set by upload and read right after uploadPhotos, by both the upload button and the dialog,
     * to decide whether to close the screen.
     */
    private boolean uploadFailed;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) {
            ArrayList<String> selectedPhotoFiles = data.getStringArrayListExtra("datas");
            if (selectedPhotoFiles != null) {
                // The picker's list replaces the current selection instead of being added to it.
                selectedPhotos.clear();
                selectedPhotos.addAll(selectedPhotoFiles);
                showPhotos(selectedPhotoFiles);
            }
        } else if (requestCode == REQUEST_HOSPITAL && resultCode == RESULT_OK) {
            CharSequence text = data.getCharSequenceExtra("result");
            hospitalView.setText(text);
        } else if (requestCode == REQUEST_DEPARTMENT && resultCode == RESULT_OK) {
            CharSequence text = data.getCharSequenceExtra("result");
            departmentView.setText(text);
        } else if (requestCode == REQUEST_PERSON && resultCode == RESULT_OK) {
            if (data != null) {
                int id = data.getIntExtra("fid", -1);
                // A family id of -1 is queried as is, and selectedFamily.name is read without a
                // null check, so a matching family row must exist.
                selectedFamily = FamilyDao.query(this, "familyid=" + id, null, false);
                personView.setText(selectedFamily.name);
                patientPosition=data.getStringExtra("position");
            }

        } else if (requestCode == REQUEST_REPORT_TYPE && resultCode == RESULT_OK) {
            if (data != null) {
                lastReportType = data.getStringExtra("reporttype");
                // isfirst defaults to true when absent, which makes the chooser reopen with the
                // cached report type.
                isFirstUpload = data.getBooleanExtra("isfirst", true);
                reportTypeView.setText(lastReportType);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bool;
        // Back while the grid is in edit mode only leaves edit mode and returns true, so the
        // activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && photoAdapter.isEditing()) {
            photoAdapter.exitEditing();
            ListUtils.setGridViewHeight(photoGrid, 4, DensityUtil.dip2px(this, 3.0F));
            bool = true;
        } else {
            bool = super.onKeyUp(keyCode, event);
        }
        return bool;
    }

    @Override
    protected void onDestroy() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }

        // photoAdapter is always created in onCreate through showPhotos, so it exists here.
        photoAdapter.release();

        super.onDestroy();
    }

    @Override
    public void onPhotoRemoved(String photoUrl, int photoLength) {
        // Removes by value, so only the first matching path is dropped; photoLength is not used.
        selectedPhotos.remove(photoUrl);
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int M, int d) {
        // 获得Calendar的实例
        Calendar calendar = Calendar.getInstance();
        // 具体地获得选中的年、月、日
        calendar.set(year, M, d);
        // The picker's month is zero-based, as Calendar.set expects, e.g. March arrives as 2 and
        // is formatted as 2024-03-d with a two-digit day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        dateView.setText(sdf.format(calendar.getTime()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_hospital:
                startPickActivity(AutoPickActivity.class, REQUEST_HOSPITAL, getString(R.string.pick_hospital));
                break;
            case R.id.layout_date:
                showDatePicker();
                break;
            case R.id.layout_reportType:

                //首次上传和非首次上传现实的看空不一样
                CacheInfo cache = loadCache();
                // On the first upload, the cached report type is shown when it exists; after a
                // type has been chosen, the last choice is used.
                if (isFirstUpload) {//首次上传
                    if (cache == null || StringUtils.isEmpty(cache.reportType)) {
                        startPickActivity(ChooseReportTypeActivity.class, REQUEST_REPORT_TYPE, lastReportType);
                    } else {
                        startPickActivity(ChooseReportTypeActivity.class, REQUEST_REPORT_TYPE, cache.reportType);
                    }
                } else {//非首次上传
                    startPickActivity(ChooseReportTypeActivity.class, REQUEST_REPORT_TYPE, lastReportType);
                }
                break;
            case R.id.layout_keshi:
                startPickActivity(AutoPickActivity.class, REQUEST_DEPARTMENT, getString(R.string.pick_department));
                break;
            case R.id.layout_person:
                startPickActivity(ChoosePatientActivity.class, REQUEST_PERSON, patientPosition);
                break;
            case R.id.tv_upload:
                // 判断报告类型
                String reportType = reportTypeView.getText().toString();
                // Checks run in this order, and the first failure shows a toast and stops: report
                // type, photos, person, hospital length, department length.
                if (StringUtils.isEmpty(reportType)) {
                    ToastHelper.showText(this, "请选择报告类型", Toast.LENGTH_SHORT);
                    return;
                }

                String departmentT = this.departmentView.getText().toString();
                String hospital = this.hospitalView.getText().toString();
                boolean hasHospital = !TextUtils.isEmpty(this.hospitalView.getText());
                boolean hasDepartment = !TextUtils.isEmpty(this.departmentView.getText());
                boolean hasDate = !TextUtils.isEmpty(this.dateView.getText());

                if (selectedPhotos.size() <= 0) {
                    ToastHelper.showTextRes(this, R.string.toast_choose_upload_photo_error, Toast.LENGTH_SHORT);
                    return;
                }

                if (this.selectedFamily == null) {
                    ToastHelper.showTextRes(this, R.string.clinic_person_hint, Toast.LENGTH_SHORT);
                    return;
                }
                // The person field is rewritten from selectedFamily, so the name shown always
                // matches the id that will be uploaded.
                this.personView.setText(this.selectedFamily.name);

                // Names must be 2 to 20 characters, e.g. a 1- or 21-character hospital name is
                // rejected.
                if (hospital.length() < 2 || hospital.length() > 20) {
                    ToastHelper.showTextRes(this, R.string.clinic_hospital_hint, Toast.LENGTH_SHORT);
                    return;
                }
                if (departmentT.length() < 2 || departmentT.length() > 20) {
                    ToastHelper.showTextRes(this, R.string.clinic_keshi_hint, Toast.LENGTH_SHORT);
                    return;
                }

                if (!hasHospital) {
                    return;
                }
                if (!hasDepartment) {
                    return;
                }
                // An empty date stops the upload without a message.
                if (!hasDate) {
                    return;
                }

                //保存缓存
                saveCache();

                // If an upload is running or queued, the user chooses in the dialog between
                // viewing progress and resetting the manager before uploading.
                if (UploadManager.getInstance().isUploading() || UploadManager.getInstance().getQueue().size() > 0) {
                    showConfirmDialog();
                } else {
                    uploadPhotos();
                    // On IOException the screen stays open so the user can try again; the toast
                    // has already been shown by upload.
                    if (uploadFailed) {
                        return;
                    }
                    this.reportCode = "" + findReportTypeIndex(this.reportTypeView.getText().toString());
                    finishWithResult(this.selectedFamily.id + "", this.reportCode);
                    finish();
                }
        }

    }
}
