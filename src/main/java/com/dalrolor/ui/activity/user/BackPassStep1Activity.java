/*
 * First step of password recovery: the user enters a phone number, requests a code, then submits
 * phone and code for checking. Sending encrypts and URL-encodes the number, remembers it in the
 * "forgetpass_phone" preferences and, on success, starts a countdown on the send button; checking
 * opens step 2 or step 3 depending on the reply's data. Each request is tracked in pendingRequests
 * under its API key so a repeat tap or onDestroy can cancel it. When a later step finishes with OK
 * this page finishes too.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.CountDownHelper;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackPassStep1Activity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "BackPassStep1Activity";
    /**
     * Static, so the last phone and code entered outlive this instance and are readable by any
     * class in the app.
     */
    public static String phoneNumber;
    public static String verificationCode;
    private static final int REQUEST_CODE = 100;
    /**
     * Map keys for the two request kinds; their values come from ApiUrls.
     */
    private static final String KEY_SEND_CODE = ApiUrls.getFindPwdCode;
    private static final String KEY_CHECK_CODE = ApiUrls.validateMobileInfo;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private Button confirmButton;
    /**
     * Set only when a send succeeds and null until then, which cancelCountDown allows for.
     */
    private CountDownHelper countDownHelper;
    private ApiService userService = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);
    /**
     * Holds at most one call per key; a new request of the same kind cancels the old one first.
     */
    private Map<String, Call> pendingRequests = new HashMap<String, Call>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_forgetpass);
        initViews();
    }

    private void initViews() {
        phoneInput = (EditText) findViewById(R.id.txt_phonenum);
        // Prefills the last number for which a code was requested, with the cursor at the end;
        // mode 0 is MODE_PRIVATE, the same file written when a code is sent.
        SharedPreferences settings = getSharedPreferences("forgetpass_phone", 0);
        if (settings != null && !StringUtils.isEmpty(settings.getString("mobile", null))) {
            String phone = settings.getString("mobile", "");
            phoneInput.setText(phone);
            phoneInput.setSelection(phone.length());
        }
        codeInput = (EditText) findViewById(R.id.txt_verificationCode);
        sendCodeButton = (TextView) findViewById(R.id.btn_verification);
        confirmButton = (Button) findViewById(R.id.btn_confirmRegister);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    private void cancelPendingRequest(String key) {
        // Removes the entry as well as cancelling it, so the map does not keep old calls under
        // that key.
        Call pendingCall = pendingRequests.remove(key);
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }
    }

    private void cancelAllRequests() {
        // Cancels without clearing the map; it is called only from onDestroy.
        for (Call pendingCall : pendingRequests.values()) {
            if (!pendingCall.isCanceled()) {
                pendingCall.cancel();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.btn_verification:
                phoneNumber = phoneInput.getText().toString();
                // Checks empty input, then format, then network, and sends only if all three pass.
                if (StringUtils.isEmpty(phoneNumber)) {
                    ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                } else if (!StringUtils.matches(phoneNumber,
                        "^1[3-9]\\d{9}$")) {
                    ToastHelper.showText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                } else if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network,
                            Toast.LENGTH_SHORT);
                } else {
                    try {
                        // Encryptor's output is URL-encoded as UTF-8; any exception from these
                        // steps is caught below and no request is made.
                        String phone = URLEncoder.encode(
                                Encryptor.encrypt(phoneNumber), "utf-8");
                        cancelPendingRequest(KEY_SEND_CODE);
                        SharedPreferences settings = getSharedPreferences("forgetpass_phone", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // The number is saved before the request, so it is remembered even if
                        // sending fails.
                        editor.putString("mobile", phoneNumber);
                        editor.apply();
                        showLoading(this);
                        Call sendCodeCall = userService.sendFindPasswordCode(phone, new HttpHelper.HttpCallback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Logger.log(TAG, "请求失败＝ request : "
                                        + call.toString());
                                hideLoading();
                                // A cancelled call also ends here; the check keeps cancellations
                                // from a repeat tap or onDestroy silent.
                                if (!call.isCanceled()) {
                                    showToast(BackPassStep1Activity.this, getString(R.string.toast_check_network));
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                hideLoading();
                                String json = response.body().string();
                                Logger.log(TAG, "返回实体为＝" + json);
                                try {
                                    final JSONObject jsonObject = new JSONObject(json);
                                    String status = jsonObject.getString("status");
                                    // Status "0" starts the resend countdown on the send button,
                                    // posted through handler; the helper is kept so onDestroy can
                                    // stop it.
                                    if (status.equals("0")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                countDownHelper = CountDownHelper
                                                        .start(sendCodeButton);
                                            }
                                        });
                                    } else if (status.equals("10002")) {
                                        // Status "10002" shows the server message and opens
                                        // RegisterActivity; status "1" only shows the message; any
                                        // other status does nothing visible.
                                        showToast(BackPassStep1Activity.this,
                                                jsonObject.getString("msg"));
                                        Intent intent = new Intent(
                                                BackPassStep1Activity.this,
                                                RegisterActivity.class);
                                        startActivity(intent);
                                    } else if (status.equals("1")) {
                                        showToast(BackPassStep1Activity.this,
                                                jsonObject.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        );
                        pendingRequests.put(KEY_SEND_CODE, sendCodeCall);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.btn_confirmRegister:
                // Checks run in order and the first failure stops with its toast: empty phone,
                // empty code, phone format, code format, then network.
                verificationCode = codeInput.getText().toString();
                phoneNumber = phoneInput.getText().toString();
                if (StringUtils.isEmpty(phoneNumber)) {
                    ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                    break;
                }
                if (StringUtils.isEmpty(verificationCode)) {
                    ToastHelper.showText(this, "输入验证码", Toast.LENGTH_SHORT);
                    break;
                }
                // The phone needs 11 digits starting with 1 and then 3 to 9: 13812345678 passes,
                // 12812345678 and 1381234567 fail. The code must be 4 to 16 digits.
                if (!StringUtils.matches(phoneNumber,
                        "^1[3-9]\\d{9}$")) {
                    ToastHelper.showText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    break;
                }
                if (!StringUtils.matches(verificationCode,
                        "^\\d{4,16}$")) {
                    ToastHelper.showText(this, "请输入正确验证码", Toast.LENGTH_SHORT);
                    break;
                }
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network,
                            Toast.LENGTH_SHORT);
                    break;
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("mobile", phoneNumber);
                params.put("identifycode", verificationCode);
                // Cancels an earlier check before starting this one; the new call is then stored
                // under the same key.
                cancelPendingRequest(KEY_CHECK_CODE);
                Call checkCodeCall = userService.validateMobileCode(phoneNumber,
                        verificationCode,
                        new HttpHelper.HttpCallback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                Logger.log(TAG, "请求失败＝ request : "
                                        + call.toString());
                                // Cancelled calls stay silent here as in the send request.
                                if (!call.isCanceled()) {
                                    showToast(BackPassStep1Activity.this, getString(R.string.toast_check_network));
                                }
                            }

                            @Override
                            public void onResponse(Call call, Response response)
                                    throws IOException {
                                String json = response.body().string();
                                Logger.log(TAG, "返回实体为＝" + json);
                                try {
                                    JSONObject jsonObject = new JSONObject(json);
                                    String status = jsonObject.getString("status");
                                    if (status.equals("0")) {
                                        // With status "0", a data value of "1" leads to step 3 and
                                        // any other value to step 2; both open for result with
                                        // REQUEST_CODE.
                                        if (jsonObject.getString("data").equals("1")) {
                                            goToStep3();
                                        } else {
                                            goToStep2();
                                        }
                                    } else {
                                        // Any other status shows the server msg and stays on this
                                        // page.
                                        showToast(BackPassStep1Activity.this,
                                                jsonObject.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                pendingRequests.put(KEY_CHECK_CODE, checkCodeCall);
                break;
        }
    }

    private void goToStep3() {
        // Posted through handler so the next page is started there rather than inside the HTTP
        // callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(
                        BackPassStep1Activity.this,
                        BackPassStep3Activity.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    private void goToStep2() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(
                        BackPassStep1Activity.this,
                        BackPassStep2Activity.class);
                startActivityForResult(intent, REQUEST_CODE);
            }
        });

    }

    private void cancelCountDown() {
        if (countDownHelper != null) {
            countDownHelper.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and cancels both kinds of request before the page goes away.
        cancelCountDown();
        cancelAllRequests();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any later step returning OK closes this page as well, reporting RESULT_CANCELED to its
        // own caller; other result codes leave it open.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
