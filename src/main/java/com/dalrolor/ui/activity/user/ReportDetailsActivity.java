/*
 * Loads one report's analysed results and handles its PDF. onCreate reads the personId and mraid
 * extras and calls loadDetail, whose callback parses both result lists with parseList, then posts
 * showDetail, the pdfUrl field and the auto-download check through handler4. pdfFile derives the
 * PDF path from mraid, and a copy counts as stored only when PdfStorage holds a record for the
 * signed-in uid and the file exists, which isPdfStored checks before each open. downloadPdf writes
 * the file, replaces the record and, when asked, posts openPdf; call holds only the detail
 * request, so onDestroy cancels that but not a download.
 */
package com.dalrolor.ui.activity.user;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.constants.AppConfig;
import com.dalrolor.common.dialog.PdfStorage;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.ExceptionIndexAbnormal;
import com.dalrolor.entities.ExceptionIndexNormal;
import com.dalrolor.entities.PdfModel;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.ExceptionAbnormalAdapter;
import com.dalrolor.ui.adapter.ExceptionNormalAdapter;
import com.dalrolor.ui.base.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The analysed results of one report ("mraid") of a family member ("personId"): hospital,
 * department and date, then the abnormal results and the normal ones, from
 * ApiClient.queryReportDetail. The report's PDF is downloaded once (at once when
 * shouldAutoDownloadPdf allows, else on a tap), kept under AppConfig.pdfDir and recorded through
 * PdfStorage for the signed-in user; later taps open the stored file.
 */
public class ReportDetailsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ReportDetailsActivity";

    private TextView summaryText;
    private TextView abnormalTitle;
    private TextView normalTitle;
    private ListView abnormalList;
    private ListView normalList;
    private TextView pdfText;
    /**
     * Set from the reply's pdfurl once the detail is shown; downloadPdf requests this URL.
     */
    private String pdfUrl;
    /**
     * The detail request only; PDF downloads are not kept here.
     */
    private Call call;
    private ApiClient api = new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_report_details);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_report_details);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        summaryText = (TextView) findViewById(R.id.tv_report_summary);
        abnormalTitle = (TextView) findViewById(R.id.tv_abnormal_title);
        normalTitle = (TextView) findViewById(R.id.tv_normal_title);
        abnormalList = (ListView) findViewById(R.id.list_abnormal);
        normalList = (ListView) findViewById(R.id.list_normal);
        pdfText = (TextView) findViewById(R.id.tv_pdf);
        pdfText.setOnClickListener(this);
        // Both ids come from the launching intent; mraid is read again by pdfFile to name the
        // stored PDF.
        loadDetail(getIntent().getStringExtra("personId"), getIntent().getStringExtra("mraid"));
    }

    private void loadDetail(String personId, String reportId) {
        showLoading(this);
        call = api.queryReportDetail(this, personId, reportId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(TAG, "report detail failed: " + e);
                // On failure only the spinner is hidden; the views keep their layout defaults.
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                String json = response.body().string();
                Logger.info(TAG, "report detail: " + json);
                // Parsed once and reused: the success branch needs data and the error branch needs
                // msg.
                JSONObject object = JsonParseUtil.parseObject(json);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json) && object != null) {
                    final JSONObject data = object.optJSONObject("data");
                    // A successful status without a data object shows nothing more; the spinner is
                    // already hidden.
                    if (data == null) {
                        return;
                    }
                    // exItemList holds the abnormal results and itemList the normal ones; a
                    // missing array becomes an empty list, so its section title shows 0.
                    final List<ExceptionIndexAbnormal> abnormal = parseList(data.optJSONArray("exItemList"),
                            new TypeToken<ArrayList<ExceptionIndexAbnormal>>() {
                            });
                    final List<ExceptionIndexNormal> normal = parseList(data.optJSONArray("itemList"),
                            new TypeToken<ArrayList<ExceptionIndexNormal>>() {
                            });
                    // The lists are parsed before posting, so the posted runnable only binds
                    // views.
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            showDetail(data, abnormal, normal);
                            pdfUrl = data.optString("pdfurl");
                            pdfText.setVisibility(TextUtils.isEmpty(pdfUrl) ? View.GONE : View.VISIBLE);
                            // Auto-download needs a URL, no stored copy and shouldAutoDownloadPdf;
                            // it passes open=false, so the file is fetched without opening and a
                            // later tap opens it.
                            if (!TextUtils.isEmpty(pdfUrl) && !isPdfStored() && shouldAutoDownloadPdf()) {
                                downloadPdf(false);
                            }
                        }
                    });
                } else if (!showCrowdedOfflineIfNeeded(json)) {
                    // Only when showCrowdedOfflineIfNeeded did not handle the reply: the server's
                    // msg if there is one, else the generic obtain-info error toast.
                    String msg = object != null ? object.optString("msg") : "";
                    if (TextUtils.isEmpty(msg)) {
                        showToast(ReportDetailsActivity.this, R.string.toast_obtain_info_message_error, true);
                    } else {
                        showToast(ReportDetailsActivity.this, msg, true);
                    }
                }
            }
        });
    }

    /**
     * The TypeToken subclass carries the ArrayList<T> type for Gson; a null array gives an empty
     * ArrayList, and so does a null Gson result, so callers never receive null.
     */
    private static <T> List<T> parseList(JSONArray array, TypeToken<ArrayList<T>> type) {
        if (array == null) {
            return new ArrayList<T>();
        }
        List<T> list = new Gson().fromJson(array.toString(), type.getType());
        return list == null ? new ArrayList<T>() : list;
    }

    private void showDetail(JSONObject data, List<ExceptionIndexAbnormal> abnormal,
                            List<ExceptionIndexNormal> normal) {
        // Two lines: hospital and department joined by two spaces, e.g. "H  D", then the date
        // underneath.
        summaryText.setText(data.optString("hospitalName") + "  " + data.optString("deptName") + "\n"
                + data.optString("date"));
        // The list sizes fill the section title strings, e.g. three abnormal results format the
        // abnormal title with 3.
        abnormalTitle.setText(getString(R.string.ui_act_abnormal_items, abnormal.size()));
        normalTitle.setText(getString(R.string.ui_act_normal_items, normal.size()));
        abnormalList.setAdapter(new ExceptionAbnormalAdapter(this, abnormal));
        normalList.setAdapter(new ExceptionNormalAdapter(this, normal));
    }

    private File pdfFile() {
        // One file per report: mraid A1 maps to report_A1.pdf in AppConfig.pdfDir; the name has no
        // user part, and the per-user link is the PdfStorage record keyed by userFlag.
        return new File(AppConfig.pdfDir, "report_" + getIntent().getStringExtra("mraid") + ".pdf");
    }

    private String userFlag() {
        // The signed-in user's uid, used as the key of the PdfStorage records.
        return UserDao.getUser(this).getUid();
    }

    private boolean isPdfStored() {
        // Both checks must pass: a record without the file, or a file without a record for this
        // uid, counts as not stored and leads to a new download.
        return !TextUtils.isEmpty(PdfStorage.loadJiaMi(pdfFile().getName(), userFlag())) && pdfFile().exists();
    }

    /** Fetches the PDF with the session, stores it and records it; open shows it afterwards. */
    private void downloadPdf(final boolean open) {
        UserInfo user = UserDao.getUser(this);
        Map<String, String> params = new HashMap<String, String>();
        // The session's uid and ticket are sent as request parameters with the PDF request.
        params.put("uid", user.getUid());
        params.put("ticket", user.getTicket());
        showLoading(this);
        HttpHelper.get(pdfUrl, params, null, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                hideLoading();
                showToast(ReportDetailsActivity.this, R.string.toast_check_network, true);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                // A non-success status shows a toast and writes no file and no record.
                if (!response.isSuccessful()) {
                    showToast(ReportDetailsActivity.this, "PDF报告下载失败", true);
                    return;
                }
                File file = pdfFile();
                // Creates AppConfig.pdfDir on first use; an existing file with the same name is
                // overwritten.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // The whole body is read into memory and then written; the finally closes the
                    // stream even when writing throws.
                    out.write(response.body().bytes());
                } finally {
                    out.close();
                }
                // Deleting before saving leaves one record per file name and uid, even after a
                // re-download.
                PdfStorage.deletePdf(file.getName(), userFlag());
                PdfStorage.savePdf(new PdfModel(file.getName(), "0", userFlag()));
                if (open) {
                    // openPdf runs from the posted runnable, after both the file and its record
                    // are in place.
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            openPdf();
                        }
                    });
                }
            }
        });
    }

    private void openPdf() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the PDF MIME type lets an installed PDF viewer take it; if none exists,
        // the ActivityNotFoundException branch shows a toast instead.
        intent.setDataAndType(Uri.fromFile(pdfFile()), "application/pdf");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(this, "没有可以打开PDF的应用", true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        } else if (v.getId() == R.id.tv_pdf) {
            // A stored copy opens at once; otherwise the tap downloads with open=true, so the
            // viewer follows the download.
            if (isPdfStored()) {
                openPdf();
            } else {
                downloadPdf(true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending detail request; a download started by downloadPdf is not held here
        // and continues.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        super.onDestroy();
    }
}
