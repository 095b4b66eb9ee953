/*
 * Collects feedback text and keeps a live character count beside it. On submit it checks that the
 * content is not empty and that a network is available, then sends the text through the user API.
 * The one pending request is held in submitCall, so a new submit or the screen's destruction
 * cancels it. A successful answer closes the screen with a toast; otherwise the user sees
 * showCrowdedOfflineIfNeeded's notice, the server's msg or a generic failure toast.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Feedback: up to 200 characters of text sent through ApiService.submitFeedback; the screen closes
 * once the server accepts it.
 */
public class UserCommitActivity extends BaseActivity implements View.OnClickListener, TextWatcher,
        HttpHelper.HttpCallback {

    private static final String TAG = "UserCommitActivity";
    /**
     * Used here only as the counter's denominator; for example, 37 typed characters show "37/200".
     */
    private static final int MAX_LENGTH = 200;

    private EditText contentInput;
    private TextView countText;
    private Call submitCall;
    private ApiService api = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_act_feedback);
        ((TextView) findViewById(R.id.textView2)).setText(R.string.ui_act_title_feedback);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        TextView submitText = (TextView) findViewById(R.id.tv_complete);
        submitText.setText(R.string.ui_act_submit);
        submitText.setVisibility(View.VISIBLE);
        submitText.setOnClickListener(this);
        contentInput = (EditText) findViewById(R.id.edt_feedback);
        countText = (TextView) findViewById(R.id.tv_count);
        contentInput.addTextChangedListener(this);
        // Calls the watcher once by hand so the counter shows the current length, e.g. "0/200",
        // before any typing; the listener alone fires only on change.
        afterTextChanged(contentInput.getText());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                // The text is trimmed before the emptiness check, so input of only spaces counts
                // as empty, and the trimmed text is what gets sent.
                String content = contentInput.getText().toString().trim();
                if (TextUtils.isEmpty(content)) {
                    ToastHelper.showTextRes(this, R.string.ui_act_feedback_empty, Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                showLoading(this);
                // Drops any earlier submission still pending, so submitCall always refers to the
                // latest request.
                cancelRequest();
                submitCall = api.submitFeedback(this, content, this);
                break;
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Logs and clears loading, then reports a network problem whatever the exception was.
        Logger.info(TAG, "submit feedback failed: " + e);
        hideLoading();
        showToast(this, R.string.toast_check_network, true);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        hideLoading();
        // body().string() reads the whole body once; the same JSON string then serves the status
        // check, the crowded/offline check and the msg lookup.
        String json = response.body().string();
        Logger.info(TAG, "submit feedback: " + json);
        // Success needs both a successful HTTP code and an ok status in the JSON body; if either
        // is missing, the response falls through to the error handling.
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(json)) {
            showToast(this, R.string.ui_act_feedback_done, true);
            finish();
        } else if (!showCrowdedOfflineIfNeeded(json)) {
            JSONObject object = JsonParseUtil.parseObject(json);
            // A body that does not parse to an object leaves object null, which is treated like a
            // missing msg and gives the generic failure toast.
            String msg = object != null ? object.optString("msg") : "";
            if (TextUtils.isEmpty(msg)) {
                showToast(this, R.string.ui_act_feedback_failed, true);
            } else {
                showToast(this, msg, true);
            }
        }
    }

    private void cancelRequest() {
        if (submitCall != null && !submitCall.isCanceled()) {
            submitCall.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a submission still pending when the screen goes away.
        cancelRequest();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        countText.setText(s.length() + "/" + MAX_LENGTH);
    }
}
