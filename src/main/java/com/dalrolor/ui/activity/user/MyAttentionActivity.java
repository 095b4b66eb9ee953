/*
 * Lists the doctors the user follows and keeps that list current. onCreate wires the shared
 * list-page layout and starts loadDoctors, whose callback parses the reply and posts the new list
 * and a fresh DoctorAdapter through handler4, so the doctors field always matches the adapter that
 * onItemClick indexes. Tapping a row starts DoctorDetailActivity for a result, and any return from
 * it, whatever the result code, triggers another load. The one pending Call is kept in call so a
 * reload or onDestroy can cancel it.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolor.R;
import com.dalrolor.common.dialog.GsonHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.MyAttentionEntity;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.activity.registration.DoctorDetailActivity;
import com.dalrolor.ui.base.BaseActivity;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The doctors the user follows, from ApiClient.getMyAttentions. A row opens DoctorDetailActivity,
 * where the doctor can be unfollowed; the list reloads when that screen closes.
 */
public class MyAttentionActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "MyAttentionActivity";
    /**
     * Request code that onActivityResult matches; only this screen's detail launches use it.
     */
    private static final int REQUEST_DOCTOR = 1;

    private ListView listView;
    private List<MyAttentionEntity> doctors = new ArrayList<MyAttentionEntity>();
    /**
     * The one pending list request, replaced on each load.
     */
    private Call call;
    private ApiClient api = new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_list_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_my_attention);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(R.string.ui_act_no_attention);
        listView = (ListView) findViewById(R.id.list_items);
        // The no-attention text shows while the list has no adapter or an empty one, so it is
        // visible before the first reply and after an empty or failed one.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
        loadDoctors();
    }

    private void loadDoctors() {
        showLoading(this);
        // Cancel the older request first so a reload started from onActivityResult cannot race an
        // earlier reply that would overwrite the newer list.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        call = api.getMyAttentions(this, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure only logs and hides the spinner; the list already shown stays as it was.
                Logger.info(TAG, "attention list failed: " + e);
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                // The body can be read only once, so it is kept in json for both the success check
                // and the error message.
                String json = response.body().string();
                Logger.info(TAG, "attention list: " + json);
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    final List<MyAttentionEntity> list = GsonHelper.parseMyAttentions(json);
                    // The field and the adapter are replaced together in the posted runnable, so a
                    // position passed to onItemClick always indexes the list the user sees.
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            doctors = list;
                            listView.setAdapter(new DoctorAdapter(doctors));
                        }
                    });
                } else if (!showCrowdedOfflineIfNeeded(json)) {
                    // Reached only when showCrowdedOfflineIfNeeded returned false; the server's
                    // msg is toasted when non-empty, and a body that is not a JSON object or has
                    // no msg shows nothing.
                    JSONObject object = JsonParseUtil.parseObject(json);
                    String msg = object != null ? object.optString("msg") : "";
                    if (!TextUtils.isEmpty(msg)) {
                        showToast(MyAttentionActivity.this, msg, true);
                    }
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyAttentionEntity doctor = doctors.get(position);
        Intent intent = new Intent(this, DoctorDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // doctorid is a String that must hold a decimal number, since the detail screen receives a
        // long; any other text makes Long.parseLong throw NumberFormatException.
        intent.putExtra("doctorId", Long.parseLong(doctor.doctorid));
        startActivityForResult(intent, REQUEST_DOCTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads whether or not the doctor was unfollowed, because the detail screen's result
        // code is not checked.
        if (requestCode == REQUEST_DOCTOR) {
            loadDoctors();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the pending list request when the screen goes away.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        super.onDestroy();
    }

    /** Doctor name and rank over hospital and department. */
    private class DoctorAdapter extends ArrayAdapter<MyAttentionEntity> {

        DoctorAdapter(List<MyAttentionEntity> items) {
            // The two-line system layout; super.getView first fills text1 with the entity's
            // toString, which getView then overwrites.
            super(MyAttentionActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Top line is name and rank, bottom line hospital and department, each pair joined by
            // two spaces, e.g. name N and rank R show as "N  R".
            MyAttentionEntity doctor = getItem(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(doctor.doctorname + "  " + doctor.doctorrank);
            ((TextView) view.findViewById(android.R.id.text2)).setText(doctor.hospitalname + "  "
                    + doctor.departmentname);
            return view;
        }
    }
}
