/*
 * Shows one medical report's header and its attachment grid. Lets the user delete an attachment,
 * follow a running upload, print, analyse or edit. The record comes from the launching intent's
 * "data" map; getRecordFields flattens it into eight slots that most methods reread, and
 * queryAttachList also copies some into recordId, reportType and uploadType. Attachments load from
 * AttachDao on handler4 into AttachGridAdapter. A long click stores selectedAttach and asks for
 * confirmation; onResponse then removes the local rows. uiHandler polls UploadManager for
 * progress, and EventBus callbacks refresh or close the screen.
 */
package com.dalrolor.ui.activity.records;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.CommonConstants;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.tools.DensityUtil;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.AttachDao;
import com.dalrolor.dao.AttachRemoteDao;
import com.dalrolor.dao.MedicalRecordStore;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.MedicalLRecord;
import com.dalrolor.entities.MedicalRecordAttach;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.listener.DetailListener;
import com.dalrolor.listener.FamilyChangeListener;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.MessageUtils;
import com.dalrolor.net.RegistrationApi;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.AttachGridAdapter;
import com.dalrolor.ui.activity.user.MedicalInfoActivity;
import com.dalrolor.ui.base.BaseActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * 描述：体检报告详情
 */
public class MedicalDetailActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemLongClickListener, DetailListener, FamilyChangeListener, HttpHelper.HttpCallback {
    private static final String TAG = "MedicalDetailActivity";
    private static final String REPORT_URL = ApiUrls.reportUrl;
    /**
     * Values of reportType: "0" marks a local report that may have an upload running, "1" a remote
     * report; refreshUploadState and onCreate branch on them.
     */
    private static final String TYPE_LOCAL = "0";
    private static final String TYPE_REMOTE = "1";

    private GridView gridView;

    /**
     * Attachment chosen by the last long click; onResponse deletes its rows, so it has to be set
     * before requestDelete runs.
     */
    private MedicalRecordAttach selectedAttach;
    private AttachGridAdapter attachAdapter;
    /**
     * Last list returned by queryAttachList(false); grid positions index into it, and onResponse
     * compares its size with a full query.
     */
    private List<MedicalRecordAttach> attachList = new ArrayList<MedicalRecordAttach>();
    private RegistrationApi apiService = (RegistrationApi) new RequestBuilder<>().build(RequestBuilder.ApiType.MEDICAL);
    /**
     * Parsed from the record's rid inside queryAttachList, so it keeps Java's default 0 until that
     * query first runs; compared with UploadManager's upload record id.
     */
    private int recordId;
    private String reportType;
    private String uploadType;
    private String qrcodeUrl;
    private BadgeView uploadBadge;
    private ImageView uploadProgressView;
    /**
     * Delete request still in flight, kept so onDestroy can cancel it.
     */
    private Call requestCall;
    private RelativeLayout  titleFamilyLayout;

    // 轮询上传队列，刷新上传进度
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
            	// 检测上传队列中文件数量
                int count = getUploadCount();
                if (count == 0) {
                	// 若没有，将progress置空，刷新上传文件数量
                    uploadBadge.hide();
                    uploadProgressView.setImageResource(R.drawable.anim_upload_done);
                    ((AnimationDrawable) uploadProgressView.getDrawable()).start();
                    int delayMills = 1000;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((AnimationDrawable) uploadProgressView.getDrawable()).stop();
                            uploadProgressView.setVisibility(View.GONE);
                        }
                    }, delayMills);
                } else {
                    updateUploadBadge(count);
                    sendEmptyMessageDelayed(1, 200L);
                }
                break;
            }
        }
    };

    private int getUploadCount() {
    	// Counts files still in flight across UploadManager, uploading plus pending, e.g. 1
    	// uploading and 3 pending gives 4; the count is not limited to this record.
    	return UploadManager.getInstance().getUploadingList().size() + UploadManager.getInstance().getPendingList().size();
    }
    /**
     * 当前的uploading状态存在于intent中
     *
     * @return 是否在上传
     */
    private boolean hasUploadingExtra() {
        // Returns false when there is no intent or no "uploading" extra.
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getBooleanExtra("uploading", false);
        }
        return false;
    }

    private void updateUploadBadge(int count) {
    	// 获取当前上传的记录id
        int id = UploadManager.getInstance().getUploadRecordId();
        // Only the record that UploadManager is uploading gets its badge changed; for any other
        // record the badge is left as it was.
        if (id == recordId) {
            if (count == 0) {
                uploadBadge.setText("");
                uploadBadge.hide();
            } else {
                uploadBadge.setText(String.valueOf(count));
                uploadBadge.setTextColor(Color.parseColor("#FFFFFF"));
                uploadBadge.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_medical_detail);
        // reportType is read first because the upload check at the end of onCreate needs it, while
        // refreshAttachList only posts its query to handler4 and fills the fields later.
        loadReportType();
        initViews();
        bindHeaderInfo();
        refreshAttachList();

        registerDetailListener();
        registerRecordListener();

        super.onCreate(savedInstanceState);
        // Polling starts only when the caller flagged an upload and the report is local; the first
        // poll runs after 200 ms.
        if (hasUploadingExtra() && reportType != null && reportType.equals(TYPE_LOCAL)) {
        	// 开始轮询上传进度
            uiHandler.sendEmptyMessageDelayed(1, 200L);
        }
    }

    @Override
    protected void onResume() {
        // Upload state is re-evaluated on every return to the screen, because UploadManager may
        // have moved on while it was hidden.
        refreshUploadState();
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reruns the attachment query, which rebuilds its selection from getIntent() and its "mid"
        // extra.
        refreshAttachList();
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Teardown releases the adapter, cancels an unfinished delete request, drops pending poll
        // messages and the delayed hide runnable, then leaves EventBus.
        if (attachAdapter != null) {
            attachAdapter.release();
        }
        if (requestCall != null && !requestCall.isCanceled()) {
            requestCall.cancel();
        }
        uiHandler.removeCallbacksAndMessages(null);
        unregisterAllListeners();
        unregisterDetailListener();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 101, a cancel closes this screen with RESULT_CANCELED and an OK clears
        // CommonConstants.offline. Request 1001 is openModifyInfo; an OK there closes this screen with
        // RESULT_OK.
        if (requestCode == 101 && resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (requestCode == 101 && resultCode == RESULT_OK) {
            CommonConstants.offline = false;
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key reports RESULT_OK to the caller, as the back button does, before the
            // default key handling runs.
            setResult(RESULT_OK);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.backBtn:
            setResult(RESULT_OK);
            finish();
            break;
        case R.id.btn_more:
            showMorePopup();
            break;
        case R.id.img_upload_progress:
            openUploadProgress();
            break;
        case R.id.tv_print:
            openPrintReport();
            break;
        default:
            break;
        }
    }

    @Override
    public void onUpdateMedicalRecords(MedicalLRecord record) {
        // Only logs; this callback triggers no refresh.
        Logger.debug(TAG, "onUpdateMedicalRecords");
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.grid);
        findViewById(R.id.backBtn).setOnClickListener(this);
        findViewById(R.id.img_upload_progress).setOnClickListener(this);
        findViewById(R.id.tv_print).setOnClickListener(this);
        findViewById(R.id.btn_more).setOnClickListener(this);
        TextView uploadNumberText = (TextView) findViewById(R.id.uoload_number_text);
        // The badge is attached to the upload number text and carries the count written by
        // updateUploadBadge.
        uploadBadge = new BadgeView(this, uploadNumberText);
        uploadBadge.setBadgeBackgroundColor(getResources().getColor(R.color.red_ff6d5e));
        uploadProgressView = (ImageView) findViewById(R.id.img_upload_progress);
        titleFamilyLayout = (RelativeLayout) findViewById(R.id.title_family_layout);
    }

    private void refreshUploadState() {
        // Local reports hide the print button. The upload indicator is shown only when
        // UploadManager's record id equals recordId, something is uploading or pending, and
        // isCurrentUpload matches time, hospital and department.
        if (!TextUtils.isEmpty(reportType) && reportType.equals(TYPE_LOCAL)) {
            findViewById(R.id.tv_print).setVisibility(View.GONE);
            int id = UploadManager.getInstance().getUploadRecordId();
            if (id == recordId && (UploadManager.getInstance().isUploading()
                    || !UploadManager.getInstance().getPendingList().isEmpty()) && isCurrentUpload()) {
                uploadProgressView.setVisibility(View.VISIBLE);
                uploadProgressView.setImageResource(R.drawable.anim_uploading);
                ((AnimationDrawable) uploadProgressView.getDrawable()).start();
                findViewById(R.id.uoload_number_text).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.img_upload_progress).setVisibility(View.GONE);
                findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
            }
        } else if (!TextUtils.isEmpty(reportType) && reportType.equals(TYPE_REMOTE)) {
            findViewById(R.id.img_upload_progress).setVisibility(View.GONE);
            findViewById(R.id.uoload_number_text).setVisibility(View.GONE);
        }
    }

    private void bindHeaderInfo() {

        String[] fields = getRecordFields();
        String checkTime = fields[0];
        String checkHospital = fields[1];
        String department = fields[2];

        TextView tvCheckTime = (TextView) findViewById(R.id.tv_chek_time);
        TextView tvDepartment = (TextView) findViewById(R.id.tv_department);
        TextView tvHospital = (TextView) findViewById(R.id.tv_hospital);
        // Shows checkTime from just after its first "-": "ab-cd-ef" becomes "cd-ef". With no "-",
        // indexOf gives -1, so the whole string is shown.
        tvCheckTime.setText(checkTime.substring(checkTime.indexOf("-") + 1, checkTime.length()));
        tvDepartment.setText(department);
        tvHospital.setText(checkHospital);

    }

    private void loadReportType() {
        String[] fields = getRecordFields();
        // Slot 5 holds the record's type, compared with TYPE_LOCAL and TYPE_REMOTE.
        reportType = fields[5];
    }

    private void refreshAttachList() {
        // The query and adapter work run in a runnable posted to handler4, so recordId,
        // reportType, qrcodeUrl and uploadType are updated only once it runs.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                final List<MedicalRecordAttach> attachList = queryAttachList(false);
                Logger.debug(TAG, " setAdapter size : " + attachList.size());
                MedicalDetailActivity.this.attachList = attachList;
                refreshUploadState();
                // The first run creates the adapter, makes it the item-click listener and sets
                // this activity to handle long clicks; later runs only hand it the new list.
                if (attachAdapter == null) {
                    Logger.debug(TAG, "setAdapter!!!");

                    attachAdapter = new AttachGridAdapter(MedicalDetailActivity.this, attachList);
                    gridView.setOnItemClickListener(attachAdapter);
                    gridView.setAdapter(attachAdapter);
                    gridView.setOnItemLongClickListener(MedicalDetailActivity.this);
                } else {
                    Logger.debug(TAG, "refreshAdapter!!!");

                    attachAdapter.updateData(attachList);
                }
            }
        });
    }

    private String[] getRecordFields() {
        // Slots: 0 checkTime, 1 hospital name, 2 department name, 3 rid, 4 mid, 5 type, 6
        // qrcodeUrl, 7 uploadType. All stay null without an intent. The "data" extra is a HashMap
        // whose "data" key holds the MedicalLRecord.
        final String[] fields = new String[8];
        Intent intent = getIntent();
        if (intent != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> bundle = (HashMap<String, Object>) intent
                    .getSerializableExtra("data");

            MedicalLRecord medicalRecord = (MedicalLRecord) bundle
                    .get("data");

            fields[0] = medicalRecord.checkTime;
            fields[1] = medicalRecord.checkhospitalname;
            fields[2] = medicalRecord.departmentname;
            fields[3] = medicalRecord.rid;
            fields[4] = medicalRecord.mid;
            fields[5] = medicalRecord.type;
            fields[6] = medicalRecord.qrcodeUrl;
            fields[7] = medicalRecord.uploadType;
        }
        return fields;

    }

    private String getMidExtra() {
        // Attachment id supplied by the caller; when present, it narrows the non-full attachment
        // query to that one attachment.
        return getIntent().getStringExtra("mid");
    }

    private List<MedicalRecordAttach> queryAttachList(boolean isFullQuery) {
        String[] fields = getRecordFields();
        String checkTime = fields[0];
        String checkHospital = fields[1];
        String department = fields[2];
        String rid = fields[3];
        String reportId = fields[4];
        // Every call refreshes these fields and recordId from the intent, as a side effect that
        // other methods depend on.
        reportType = fields[5];
        qrcodeUrl = fields[6];
        uploadType = fields[7];
        // rid must be a decimal integer; any other text throws NumberFormatException here.
        recordId = Integer.parseInt(rid);

        // Matches the record on seven columns, each value quoted and escaped through sqlLiteral.
        String selection = "checktime=" + sqlLiteral(checkTime) + " AND " + "checkhospitalname="
                + sqlLiteral(checkHospital) + " AND " + "departmentname="
                + sqlLiteral(department) + " AND " + "raid=" + sqlLiteral(rid) + " AND " + "reportId="
                + sqlLiteral(reportId) + " AND " + "reportType=" + sqlLiteral(reportType) + " AND " + "uploadType="
                + sqlLiteral(uploadType);

        // Only the non-full query lets a non-empty "mid" extra replace the whole selection.
        // onResponse passes true, so it counts every attachment of the record.
        if (!isFullQuery) {
            String mid = getMidExtra();
            if (!TextUtils.isEmpty(mid)) {
                selection = "mid=" + sqlLiteral(mid);
            }
        }

        List<MedicalRecordAttach> attachList = AttachDao.queryWhere(MedicalDetailActivity.this, selection, null, true);
        return attachList;
    }

    private void openUploadProgress() {
        Intent intent = new Intent(MedicalDetailActivity.this, UploadProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void openPrintReport() {
        Intent intent = new Intent(MedicalDetailActivity.this, PrintReportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // qr_url carries the qrcodeUrl stored by the last queryAttachList call.
        intent.putExtra("qr_url", qrcodeUrl);
        startActivity(intent);
    }

    private void openModifyInfo() {
        Intent intent = new Intent(MedicalDetailActivity.this, MedicalInfoActivity.class);
        String[] fields = getRecordFields();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("checkTime", fields[0]);
        intent.putExtra("checkhospitalname", fields[1]);
        intent.putExtra("departmentname", fields[2]);
        // Slot 3, the record's rid, is sent under the name familyId, as openAnalyze also does.
        intent.putExtra("familyId", fields[3]);
        intent.putExtra("reportId", fields[4]);
        intent.putExtra("reportType",fields[5]);
        startActivityForResult(intent, 1001);
    }

    private void openAnalyze() {
        Intent intent = new Intent(MedicalDetailActivity.this, AnalyzeReportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String[] fields = getRecordFields();
        intent.putExtra("reportId", fields[4]);
        intent.putExtra("familyId", fields[3]);
        startActivity(intent);
    }

    private void requestDelete(String mid) {
        showLoading(this);
        // recordId and the attachment's mid are the request arguments. This activity receives the
        // answer through onFailure or onResponse, and the Call is kept so onDestroy can cancel it.
        requestCall = apiService.requestReportDetail(this, this, recordId + "", mid);
    }

    private boolean isCurrentUpload() {
        boolean isCurrent = false;
        String[] fields = getRecordFields();
        String checkTime = fields[0];
        String checkHospital = fields[1];
        String department = fields[2];
        String uploadCheckTime = UploadManager.getInstance().getUploadCheckTime();
        String uploadCheckHospitalName = UploadManager.getInstance().getUploadHospitalName();
        String uploadDepartmentName = UploadManager.getInstance().getUploadDepartmentName();
        // All three of time, department and hospital must equal the values UploadManager is
        // uploading for this to count as the current upload.
        if (checkTime.equals(uploadCheckTime)
                && department.equals(uploadDepartmentName)
                && checkHospital.equals(uploadCheckHospitalName)) {
            isCurrent = true;
        }
        return isCurrent;
    }

    private Map<String, String> buildRequestParams() {
        // Builds the current user's uid and ticket, plus recordId as text under "riid".
        Map<String, String> params = new HashMap<>();
        UserInfo user = UserDao.getCurrentUser(this);
        String uid = user.getUid();
        String ticket = user.getTicket();
        params.put("uid", uid);
        params.put("ticket", ticket);
        params.put("riid", recordId + "");
        return params;
    }

    private void deleteLocalAttach(MedicalRecordAttach attach) {
        // Removes the attachment's AttachDao row by its record columns plus its mid; reportType is
        // taken from the activity field, not from the attachment.
        String selection = "checktime=" + sqlLiteral(attach.checkTime) + " AND "
                + "checkhospitalname=" + sqlLiteral(attach.checkhospitalname) + " AND "
                + "departmentname=" + sqlLiteral(attach.departmentname) + " AND "
                + "raid=" + sqlLiteral(attach.raid) + " AND " + "reportType=" + sqlLiteral(reportType) + " AND " + "uploadType="
                + sqlLiteral(attach.uploadType) + " AND " + "mid=" + sqlLiteral(attach.mid);
        AttachDao.deleteWhere(MedicalDetailActivity.this, selection);
    }

    private void deleteRemoteAttach(MedicalRecordAttach attach) {
        // Deletes the record row itself from MedicalRecordStore, matching rid against the
        // attachment's raid and type against its reportType.
        String selection = "checktime=" + sqlLiteral(attach.checkTime) + " AND "
                + "checkhospitalname=" + sqlLiteral(attach.checkhospitalname) + " AND "
                + "departmentname=" + sqlLiteral(attach.departmentname) + " AND "
                + "rid=" + sqlLiteral(attach.raid) + " AND " + "type=" + sqlLiteral(attach.reportType) + " AND " + "uploadType="
                + sqlLiteral(attach.uploadType);
        MedicalRecordStore.deleteWhere(MedicalDetailActivity.this, selection);
    }

    private static String sqlLiteral(Object value) {
        // Returns the value as an SQL string literal in single quotes with inner quotes doubled; a
        // null becomes the text 'null', not SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    private void deleteLocalRecordAttach(MedicalRecordAttach attach) {
        // Takes the user row with state=0 and removes that user's AttachRemoteDao row for this
        // attachment's mid.
        UserInfo user = UserDao.queryUser(MedicalDetailActivity.this, "state=0", null, false);
        String uid = user.uid;
        String selection = "uid=" + uid + " AND " + "mraid=" + sqlLiteral(attach.mid);
        AttachRemoteDao.deleteWhere(MedicalDetailActivity.this, selection);
    }

    private void registerDetailListener() {
        EventBus.getInstance().addDetailListener(this);
    }

    private void unregisterDetailListener() {
        EventBus.getInstance().removeDetailListener(this);
    }

    private void registerRecordListener() {
        EventBus.getInstance().addFamilyChangeListener(this);
    }

    private void unregisterAllListeners() {
        // Removes every listener this activity registered with EventBus, including the
        // family-change one; the detail listener is also removed separately in onDestroy.
        EventBus.getInstance().removeAllListeners(this);
    }

    private void showMorePopup() {
        // 1.获取屏幕实际可视面积 通过(status bar/ title bar)
        Rect frame = new Rect();
        // The status bar height is the top of the visible frame; adding the title bar height gives
        // the popup's vertical offset.
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int titleHeight = titleFamilyLayout.getHeight();

        int margin = DensityUtil.dip2px(this, 5.0f);
        int offsetY = statusBarHeight + titleHeight;

        View parent = titleFamilyLayout.findViewById(R.id.btn_more);
        View view = getLayoutInflater().inflate(R.layout.pup_dialog_medicaldetail, null);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the whole window to half opacity while the popup is open; the dismiss listener sets
        // it back to 1.0.
        params.alpha = 0.5f;
        getWindow().setAttributes(params);

        final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Bitmap bitmap = null;
        // A background drawable, here one with no bitmap, together with outside-touchable lets
        // taps outside the popup dismiss it.
        BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
        popupWindow.setBackgroundDrawable(bd);
        popupWindow.setOutsideTouchable(true);
        // popupWindow动画
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams wlBackground = getWindow().getAttributes();
                wlBackground.alpha = 1.0f;
                getWindow().setAttributes(wlBackground);
            }
        });
        // Anchors the popup at the top right: 5 dp in from the right edge and, via dip2pxOffset,
        // 20 dp below the title bar.
        popupWindow.showAtLocation(parent, Gravity.TOP | Gravity.RIGHT,
                margin, offsetY + DensityUtil.dip2pxOffset(this, 20.0f));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.btn_unscramble:
                    Logger.debug(TAG, " btn_unscramble ");
                    // Each action dismisses the popup first, which also restores the window alpha,
                    // and then opens the next screen.
                    popupWindow.dismiss();
                    openAnalyze();
                    break;
                case R.id.btn_modify:
                    Logger.debug(TAG, " btn_modify ");
                    popupWindow.dismiss();
                    openModifyInfo();
                    break;
                default:
                    break;

                }
            }
        };
        popupWindow.getContentView().findViewById(R.id.btn_unscramble)
                .setOnClickListener(listener);
        View modifyBtn = popupWindow.getContentView().findViewById(R.id.btn_modify);
        // Editing is offered only when uploadType is "1". uploadType is set by queryAttachList, so
        // the attachment query must already have run.
        if (uploadType.equals("1")) {
            modifyBtn.setVisibility(View.VISIBLE);
            modifyBtn.setOnClickListener(listener);
        } else {
            modifyBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFailure(Call httpCall, final IOException e) {
        // Only closes the loading indicator; no message is shown and no local rows are removed.
        hideLoading();
    }

    public void confirmDelete(final String mid) {
        // 加载对话框的样式
        final Dialog dialog = new Dialog(this, R.style.upload_dialog);
        // 给对话框设置宽度
        int w = StringUtils.getScreenWidth(MedicalDetailActivity.this);
        float rate = 0.75f;
        // The dialog width is three quarters of the screen width, rounded, e.g. 1080 px gives 810
        // px.
        w = Math.round(w * rate);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The back key may cancel the dialog, but taps outside it do not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // 加载布局文件
        View view = View.inflate(MedicalDetailActivity.this,
                R.layout.dialog_userout, null);
        // 将布局文件设置给dialog
        dialog.addContentView(view, layoutParams);
        TextView tip = (TextView) view.findViewById(R.id.tip);
        View sure = view.findViewById(R.id.userout_btn_sure);
        View cancel = view.findViewById(R.id.userout_btn_cancel);
        tip.setText(R.string.upload_alert_delte);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons close the dialog; only the confirm button sends the delete request.
                dialog.dismiss();
                switch (v.getId()) {
                case R.id.userout_btn_sure:
                    requestDelete(mid);
                    break;
                case R.id.userout_btn_cancel:
                    break;
                }
            }
        };
        sure.setOnClickListener(clickListener);
        cancel.setOnClickListener(clickListener);
        dialog.show();
    }


    // ----------------------http-------------------------//
    @Override
    public void onResponse(Call httpCall, final Response response) throws IOException {
        Logger.debug(TAG, " onResponse : " + response.toString());
        hideLoading();
        final String result = response.body().string();
        Logger.debug(TAG, " onResponse : " + result);

        // Success needs both an HTTP success code and an OK status in the body.
        if (response.isSuccessful()
                && JsonParseUtil.isStatusOk(result)) {
            // The full query ignores the "mid" extra, so it counts all attachments of the record.
            List<MedicalRecordAttach> currList = queryAttachList(true);
            // When the shown list and the whole record each hold one attachment, the one being
            // deleted is the last, so the record row is removed as well.
            if (attachList.size() == 1 && currList.size() == 1) {
                deleteRemoteAttach(attachList.get(0));
            }
            deleteLocalAttach(selectedAttach);
            deleteLocalRecordAttach(selectedAttach);
            showToast(MedicalDetailActivity.this, R.string.delele_success, true);
            // Tells listeners the record list changed; the screen itself is updated through its
            // own EventBus callbacks.
            EventBus.getInstance().notifyRecordsChanged(false, false);
        } else {
            // 状态为10004时仍按删除成功处理本地数据
            if (showCrowdedOfflineIfNeeded(result)) {
            } else {
                MessageUtils.showMessage(result, R.string.delele_faulure);
                JSONObject jsonObject = JsonParseUtil.parseObject(result);
                // The status is read as text, and an unparseable body gives an empty status. For
                // 10004, only the AttachDao row is removed: the remote-attach and record rows stay
                // and no change is broadcast.
                String status = jsonObject != null ? jsonObject.optString("status") : "";
                if (status.equals("10004")) {
                    deleteLocalAttach(selectedAttach);
                    showToast(MedicalDetailActivity.this, R.string.delele_success, true);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // position indexes attachList, the list the adapter was last given. The chosen item is
        // saved for onResponse.
        selectedAttach = attachList.get(position);
        Logger.debug(TAG, " mid : " + selectedAttach.mid + " id : "
                + selectedAttach.id);
        confirmDelete(selectedAttach.mid);
        // Returns true so the long click is consumed and no item click follows it.
        return true;
    }

    // -------------------------------callback------------------------------//

    @Override
    public void onDetailItemAdd() {
        Logger.debug(TAG, "onDetailItemAdd");
        // Refreshes only when the change belongs to the record UploadManager is uploading.
        int id = UploadManager.getInstance().getUploadRecordId();
        if (id == recordId) {
            refreshAttachList();
        }
    }

    @Override
    public void onDetailItemUpdate() {
        // Updates are handled exactly like additions.
        onDetailItemAdd();
    }

    @Override
    public void onDetailItemRemove() {
        Logger.debug(TAG, "onDetailItemRemove");
        // Queries right away rather than on handler4. An empty or null result closes the screen;
        // otherwise the grid is reloaded through another query.
        List<MedicalRecordAttach> currList = queryAttachList(false);
        attachList = currList;
        if (currList == null || currList.isEmpty()) {
            finish();
        } else {
            refreshAttachList();
        }
    }

    @Override
    public void onUpdateInfo() {
    }


}
