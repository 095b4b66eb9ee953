/*
 * Shows the ways to look up records at one hospital (code scan, phone search, medical card and ID
 * card) and lists that hospital's departments as tags. onCreate finds the hospital in HospitalDao
 * by the "hospital_id" extra, disables each entry whose flag is "0", and then fetches the
 * department list. The response callback collects the department names and posts them to handler4
 * to fill the tag layout. Every entry ends in ObtainRecordActivity. The scan entry first asks for
 * camera permission and then runs CaptureActivity, whose result is passed on. A RESULT_OK from the
 * record screen closes this screen with RESULT_OK, so the caller learns that the whole flow
 * finished.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.dao.HospitalDao;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Hospital;
import com.dalrolor.net.ApiClient2;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.net.RequestBuilder.ApiType;
import com.dalrolor.ui.adapter.DepartmentTagAdapter;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.TagLayout;
import com.google.zxing.CaptureActivity;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 查询方式
 */
public class QueryTypeActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback{

    private static final String TAG20 = "QueryTypeActivity";
    /**
     * Passed as the second argument of ApiClient2.fetch in requestDepartments.
     */
    private static final String API_KEY_REGISTRATION = ApiUrls.API_BASE_URL;

    /**
     * onActivityResult tells the two child screens apart by these codes: REQUEST_RECORD for
     * ObtainRecordActivity and REQUEST_SCAN for CaptureActivity.
     */
    protected static final int REQUEST_RECORD = 101;
    protected static final int REQUEST_SCAN = 100;
    /**
     * Kept so that onDestroy can cancel a department request that is still running.
     */
    private Call departmentCall;
    private DepartmentTagAdapter departmentAdapter;
    /**
     * Names are appended on each successful response and never cleared, and the adapter is always
     * built over this whole list.
     */
    private List<String> departments = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_query_type);
        StringUtils.setStatusBar(this);

        // The views must exist before applyRestrictions disables them, so setContentView and
        // initViews run first. The network request is started last.
        initViews();

        initSkipButton();

        applyRestrictions();

        requestDepartments();
    }
    private void initViews(){
        findViewById(R.id.layout_scan).setOnClickListener(this);
        findViewById(R.id.layout_search).setOnClickListener(this);
        findViewById(R.id.layout_medical).setOnClickListener(this);
        findViewById(R.id.layout_sfz).setOnClickListener(this);
    }

    /**
     * Returns null when the caller set no "from" extra. The value is also passed on to
     * ObtainRecordActivity.
     */
    private String getFrom(){
        return getIntent().getStringExtra("from");
    }

    private void initSkipButton() {
        String from = getFrom();
        if(from != null && from.equals("AddPersonActivity")) {
            //从添加人员页面进入时显示“跳过”按钮
            TextView tv_skip = (TextView) findViewById(R.id.tv_skip);
            // Tapping skip finishes with RESULT_OK, the same result a completed lookup returns.
            tv_skip.setOnClickListener(this);
            tv_skip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the exact string "0" disables an entry; any other value, including null, leaves it
     * enabled. The hospital object is dereferenced at once, so the lookup must have found a row.
     */
    private void applyHospitalRestrictions(Hospital hospital) {
        if ("0".equals(hospital.isbarcode)){
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_scan);
            // The inner content group is disabled first, and then the clickable outer layout
            // itself, so a tap on it no longer reaches onClick.
            disableGroup((ViewGroup) layout.findViewById(R.id.layout_scan_content));
            layout.setEnabled(false);
            disableGroup(layout);
        }
        if ("0".equals(hospital.ismedicalcard)){
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_medical);
            disableGroup((ViewGroup) layout.findViewById(R.id.layout_medical_content));
            layout.setEnabled(false);
            disableGroup(layout);
        }
        if ("0".equals(hospital.isMobile)){
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_search);
            disableGroup((ViewGroup) layout.findViewById(R.id.layout_search_content));
            layout.setEnabled(false);
            disableGroup(layout);
        }
        if("0".equals(hospital.isidcard)){
            ViewGroup layout = (ViewGroup) findViewById(R.id.layout_sfz);
            disableGroup((ViewGroup) layout.findViewById(R.id.layout_sfz_content));
            layout.setEnabled(false);
            disableGroup(layout);
        }
    }

    /**
     * For each direct child, the child is disabled, img_indicator is hidden, tv_indicator is shown
     * and every child of layout_content is disabled. The id lookups search the whole subtree, so
     * these three ids must exist under layout. A group with no children is left unchanged.
     */
    private void disableGroup(ViewGroup layout) {
        for (int i =0; i < layout.getChildCount(); ++i){
            layout.getChildAt(i).setEnabled(false);
            layout.findViewById(R.id.img_indicator).setVisibility(View.GONE);
            layout.findViewById(R.id.tv_indicator).setVisibility(View.VISIBLE);
            ViewGroup content = (ViewGroup)layout.findViewById(R.id.layout_content);
            for (int j =0; j < content.getChildCount(); ++j){
                content.getChildAt(j).setEnabled(false);
            }
        }
    }


    private void applyRestrictions(){
        Hospital hospital = getHospital();
        applyHospitalRestrictions(hospital);
    }

    private Hospital getHospital() {
        String code = getIntent().getStringExtra("hospital_id");
        // String.valueOf turns a missing id into the text "null", and sqlEscapeString quotes the
        // value. For example, id A1 gives the clause code='A1'.
        String whereClause = "code=" + DatabaseUtils.sqlEscapeString(String.valueOf(code));
        return HospitalDao.queryOne(this, whereClause, null, false);
    }


    // ---- Start requesting data and updating tags ---- //
    private void requestDepartments() {
        // The loading view is hidden in both onFailure and onResponse.
        showLoading(this);
        HttpHelper.HttpCallback callback = this;
        // The hospital is read again by the same extra, and its hid is sent as a string through ""
        // + hid.
        Hospital hospital = getHospital();
        ApiClient2 api = new RequestBuilder<ApiClient2>().build(ApiType.REGISTRATION);
        departmentCall = api.fetch(this, API_KEY_REGISTRATION, "" + hospital.hid, callback);
    }
    private void cancelRequest() {
        // Cancels only when a call exists and is not already cancelled.
        if (departmentCall != null && !departmentCall.isCanceled())
            departmentCall.cancel();
    }
    private void showDepartments(final List<String> departmentNames) {
        // The adapter and the tag layout are touched inside a Runnable posted to handler4, not on
        // the callback's thread.
        handler4.post ( new Runnable() {
            @Override
            public void run() {
                departments.addAll(departmentNames);
                // A new adapter is built on every call, over the full accumulated list.
                departmentAdapter = new DepartmentTagAdapter(QueryTypeActivity.this, departments, R.layout.item_department, android.R.id.text1);
                TagLayout layout = (TagLayout) findViewById (R.id.container);
                layout.setAdapter(departmentAdapter);
                Logger.info(TAG20, " displaySupportDepartments ");
            }
        });
    }
    @Override
    protected void onDestroy() {
        // The request is cancelled before the base class tears down, so a late reply does not fill
        // a finished screen.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {

        // For the search, medical and ID-card entries, the hospital id is sent both as "extra" and
        // again as "hid".
        String hid = getIntent().getStringExtra("hospital_id");

        switch (view.getId()) {

            case R.id.tv_skip: {//跳过
                setResult(Activity.RESULT_OK);
                finish();
                break;
            }

            // The scanner is started from onPermissionGranted with REQUEST_SCAN.
            case R.id.layout_scan: {
                Logger.info(TAG20, "start scan activity");
                requestPermission(android.Manifest.permission.CAMERA);
                break;
            }
            case R.id.layout_search: {
                Logger.info(TAG20, "start search activity");
                String label = getString(R.string.report_phone_scan);
                String extra = hid;
                // Non-scan entries send an empty code type; only the scan path passes the
                // scanner's CODE_TYPE.
                String codeType = "";
                startRecordActivity(ObtainRecordActivity.class, REQUEST_RECORD, label, extra, codeType);
                break;
            }
            case R.id.layout_medical: {
                String label = getString(R.string.report_medical_card);
                String extra = hid;
                String codeType = "";
                startRecordActivity(ObtainRecordActivity.class, REQUEST_RECORD, label, extra, codeType);
                break;
            }
            case R.id.layout_sfz://身份证
                Logger.info(TAG20, "start search activity");
                String label = getString(R.string.report_sfz_card);
                String extra = hid;
                String codeType = "";
                startRecordActivity(ObtainRecordActivity.class, REQUEST_RECORD, label, extra, codeType);
                break;
        }
    }

    /**
     * Starts the activity with no extras. Its only caller is onPermissionGranted, which starts the
     * scanner.
     */
    protected void startActivityForResult2(final Class cls, final int requestCode) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }
    /**
     * Copies the caller's "from" and "hospital_id" extras so the record screen gets the same
     * context as this one.
     */
    protected void startRecordActivity(final Class cls, final int requestCode, final String label, final String extra, final String codeType) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", extra);
        intent.putExtra("code_type", codeType);
        String from = getFrom();
        intent.putExtra("from", from);
        intent.putExtra("hid", getIntent().getStringExtra("hospital_id"));
        startActivityForResult(intent, requestCode);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Passes success up the chain: when the record screen finishes OK, this screen finishes OK
        // too.
        if (requestCode == REQUEST_RECORD && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK && intent != null) {
            String extra = intent.getStringExtra("result");
            String codeType = intent.getStringExtra("CODE_TYPE");
            Class cls = ObtainRecordActivity.class;
            int requestCode2 = REQUEST_RECORD;
            String label = getString(R.string.report_scan);
            startRecordActivity(cls, requestCode2, label, extra, codeType);
        }
    }

    // ---- Handling permission requests ----//
    @Override
    protected void onPermissionGranted(String permission) {
        // The permission argument is not checked. CAMERA is the only permission requested here, so
        // a grant always opens the scanner.
        startActivityForResult2(CaptureActivity.class, REQUEST_SCAN);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 110: {
                // Request code 110 goes to onPermissionGranted only when the first result is
                // granted.
                if (grantResults.length > 0 && permissions.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;
            }
            default: {
                // Any other request code is left to BaseActivity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    // ---- Call backs ----//
    @Override
    public void onFailure(Call call, IOException e) {
        // On failure the loading view is hidden and the error is logged. No tags are shown and the
        // request is not retried.
        hideLoading();
        Logger.error(TAG20,  "error");
        e.printStackTrace();
    }
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        hideLoading();
        // The body can be read only once, so it is kept in r for both the log and the parser.
        String r = response.body().string();
        Logger.info(TAG20, " onResponse : " + r);
        // Tags are shown only when response.isSuccessful() is true and the body passes isStatusOk.
        // Otherwise only the loading view is hidden.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(r)) {
            // Only each department's name is kept for the tags.
            ArrayList<Department> departments = GsonHelper.parseDepartments(r);
            List<String> departmentNames = new ArrayList<String>();
            for (Department d : departments)
                departmentNames.add (d.name);
            showDepartments (departmentNames);
        }
    }
}
