/*
 * Lists the articles the user collected and opens one on tap. onCreate wires the shared list-page
 * layout and runs loadCollects once; its callback parses the reply and posts both the collects
 * field and a new MyCollectAdapter through handler4, keeping the field in step with the rows that
 * onItemClick indexes. The request is held in call so onDestroy can cancel it. Nothing reloads the
 * list after an article has been viewed.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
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
import com.dalrolor.entities.MyCollectEntity;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.adapter.MyCollectAdapter;
import com.dalrolor.ui.base.BaseActivity;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The articles the user collected, from ApiClient.getMyCollects, shown with MyCollectAdapter. A
 * row opens the article in InfoMessageDetailActivity.
 */
public class MyCollectActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final String TAG = "MyCollectActivity";

    private ListView listView;
    private List<MyCollectEntity> collects = new ArrayList<MyCollectEntity>();
    /**
     * The only request this screen makes; loadCollects runs once from onCreate, so there is no
     * earlier call to cancel.
     */
    private Call call;
    private ApiClient api = new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_list_page);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_my_collect);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView emptyText = (TextView) findViewById(R.id.tv_empty);
        emptyText.setText(R.string.ui_act_no_collect);
        listView = (ListView) findViewById(R.id.list_items);
        // The no-collect text stays up until an adapter with rows is set, so an empty or failed
        // reply leaves it showing.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(this);
        loadCollects();
    }

    private void loadCollects() {
        showLoading(this);
        call = api.getMyCollects(this, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.info(TAG, "collect list failed: " + e);
                // Failure logs and hides the spinner only; no toast is shown.
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                hideLoading();
                String json = response.body().string();
                Logger.info(TAG, "collect list: " + json);
                // Both the HTTP status and the JSON status must pass; anything else falls to the
                // error branch.
                if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
                    final List<MyCollectEntity> list = GsonHelper.parseMyCollects(json);
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            collects = list;
                            // The field and adapter change together so the position in onItemClick
                            // matches the row shown.
                            listView.setAdapter(new MyCollectAdapter(MyCollectActivity.this, collects));
                        }
                    });
                } else if (!showCrowdedOfflineIfNeeded(json)) {
                    // Runs only when showCrowdedOfflineIfNeeded returned false; the msg is toasted
                    // only when non-empty, and a body that is not a JSON object shows nothing.
                    JSONObject object = JsonParseUtil.parseObject(json);
                    String msg = object != null ? object.optString("msg") : "";
                    if (!TextUtils.isEmpty(msg)) {
                        showToast(MyCollectActivity.this, msg, true);
                    }
                }
            }
        });
    }

    /** GsonHelper.parseMyCollects keeps the article's server id in uid. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MyCollectEntity collect = collects.get(position);
        Intent intent = new Intent(this, InfoMessageDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("infoid", collect.uid);
        // The detail screen takes the article file as h5path plus the agree and share counts;
        // MyInfoMessageActivity sends the same four extras.
        intent.putExtra("h5path", collect.bsFileName);
        intent.putExtra("agreecount", collect.bsCountOfAgree);
        intent.putExtra("sharecount", collect.bsCountOfShare);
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
        // Cancels a list reply still pending when the screen closes.
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
        super.onDestroy();
    }
}
