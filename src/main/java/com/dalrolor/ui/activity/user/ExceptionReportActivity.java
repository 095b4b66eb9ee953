/*
 * Shows one family member's abnormal reports in two passes. First come the rows cached locally for
 * the signed-in user and that member, then the list fetched from the server, which replaces them.
 * The server callback builds the rows and hands them to showReports through handler4 instead of
 * calling it directly. reports always points at the list the adapter shows, so onItemClick maps a
 * position to the right report. The pending call is kept so onDestroy can cancel it.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.dao.AttachRemoteDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.ExceptionReport;
import com.dalrolor.entities.HealthyDocExceptionReport;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.ExceptionReportAdapter;
import com.dalrolor.ui.base.BaseActivity;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * All reports with abnormal results of one family member ("faimyId" extra). The reports the health
 * archive cached show first; the full list then comes from the server. A row opens
 * ReportDetailsActivity.
 */
public class ExceptionReportActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "ExceptionReportActivity";

    private String personId;
    private ListView listView;
    private List<HealthyDocExceptionReport> reports = new ArrayList<HealthyDocExceptionReport>();
    private Call call;
    private ApiClient api = new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_list_page);
        // The extra key is spelled "faimyId", and callers must use that exact key; a missing extra
        // leaves personId null.
        personId = getIntent().getStringExtra("faimyId");
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_exception_report);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(R.string.ui_act_no_exception_report);
        listView = (ListView) findViewById(R.id.list_items);
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);

        UserInfo user = UserDao.getCurrentUser(this);
        if (user != null) {
            // Both values are quoted with sqlEscapeString. A null personId becomes the text "null"
            // through String.valueOf, so the query then looks for rows whose personId is that
            // text.
            String where = "uid=" + DatabaseUtils.sqlEscapeString(String.valueOf(user.getUid()))
                    + " AND personId=" + DatabaseUtils.sqlEscapeString(String.valueOf(personId));
            // Cached rows show at once, before the network answers. With no signed-in user this
            // step is skipped and the list stays empty until the server replies.
            showReports(AttachRemoteDao.query(this, where, null, false));
        }
        // Runs whether or not a user is signed in.
        loadReports();
    }

    private void showReports(List<HealthyDocExceptionReport> list) {
        // A null list becomes an empty one, so neither reports nor the adapter ever holds null.
        reports = list == null ? new ArrayList<HealthyDocExceptionReport>() : list;
        listView.setAdapter(new ExceptionReportAdapter(this, reports));
    }

    private void loadReports() {
        showLoading(this);
        // The returned Call is kept so onDestroy can cancel it.
        call = api.queryExceptionReportList(this, personId, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(TAG, "exception report list failed: " + e);
                // On failure the cached rows stay as they are; only the loading indicator is
                // hidden.
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                // The body can be read only once, so it is kept in json for both the log and the
                // parsing.
                String json = response.body().string();
                Logger.info(TAG, "exception report list: " + json);
                // Both the HTTP status and the status inside the JSON must pass before the list is
                // replaced.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    final List<HealthyDocExceptionReport> list = new ArrayList<HealthyDocExceptionReport>();
                    // Only mraid, date, hospitalName and deptName carry over from each server
                    // report. personId is filled from this screen, so each row can pass it to
                    // ReportDetailsActivity.
                    for (ExceptionReport report : GsonHelper.parseExceptionReports(json)) {
                        HealthyDocExceptionReport item = new HealthyDocExceptionReport();
                        item.mraid = report.mraid;
                        item.date = report.date;
                        item.hospitalName = report.hospitalName;
                        item.deptName = report.deptName;
                        item.personId = personId;
                        list.add(item);
                    }
                    // The finished list goes to showReports through handler4. An empty server list
                    // clears the cached rows.
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            showReports(list);
                        }
                    });
                } else if (!showCrowdedOfflineIfNeeded(json)) {
                    // Reached when the HTTP or JSON status failed and showCrowdedOfflineIfNeeded
                    // did not handle the reply. The server's msg is toasted when present; a body
                    // that does not parse shows nothing.
                    JSONObject object = JsonParseUtil.parseObject(json);
                    String msg = object != null ? object.optString("msg") : "";
                    if (!TextUtils.isEmpty(msg)) {
                        showToast(ExceptionReportActivity.this, msg, true);
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HealthyDocExceptionReport report = reports.get(position);
        Intent intent = new Intent(this, ReportDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The detail screen gets the report's mraid and this member's personId.
        intent.putExtra("mraid", report.mraid);
        intent.putExtra("personId", personId);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a request that is still running when the screen is destroyed.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        super.onDestroy();
    }
}
