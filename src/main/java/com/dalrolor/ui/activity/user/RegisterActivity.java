/*
 * Registers a new account with a phone number, SMS verification code, password and an optional
 * recommend code, which can be typed or filled in by scanning a QR code, and it also starts
 * third-party login through SocialLoginHelper. onClick checks the input and sends each request
 * through apiClient. Each Call is stored in pendingRequests under a tag, so a repeated click
 * cancels the earlier call and onDestroy cancels all of them. A successful registration saves the
 * user through UserDao and opens MainActivity. Third-party login results come back through the
 * LoginCallback methods, and loginInProgress stops a second login from starting while one runs.
 * The last phone number that passed the get-code checks is kept in the "register_phone"
 * preferences and filled in again the next time the screen opens.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.RelationDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.LoginHelper;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.common.utils.SocialLoginHelper;
import com.dalrolor.common.utils.SocialLoginHelper.LoginCallback;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.CountDownHelper;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.HttpHelper.HttpCallback;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.RelationShip;
import com.google.zxing.CaptureActivity;
import com.umeng.socialize.controller.UMSocialService;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册activity
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, LoginCallback {

    /**
     * Tag passed to every Logger call in this class.
     */
    public static final String TAG = "RegisterActivity";

    /**
     * Request code for the QR scanner; onActivityResult matches it to read the scanned text.
     */
    protected static final int SCAN_REQUEST_CODE = 100;

    private TextView getCodeButton;        //获取手机验证码按钮
    private ImageView qrCodeView;        //二维码扫码按钮
    private EditText phoneInput;        //手机号码
    private EditText passwordInput;        //密码输入框
    private EditText verificationCodeInput;        //验证码输入框

    private String password;
    /**
     * Static, so a single value is shared by every instance and outlives this one; each confirm or
     * get-code click overwrites it with the current input.
     */
    public static String phone;
    /**
     * Set from the recommend-code input on confirm, or from a non-empty scan result, and sent with
     * the register request.
     */
    private String barcode = "";        //二维码内容
    /**
     * Stays null until a code request succeeds, so cancelCountDown has to check for null.
     */
    private CountDownHelper countDown;        //计时器
    private EditText recommendCodeInput;        //推荐码输入框
    private LoginHelper shareListener;        //第三方登录监听
    private UMSocialService shareController;

    /**
     * Filled by loadDepartments and then written to DepartmentDao.
     */
    List<Department> departments = new ArrayList<Department>();

    /**
     * Set when a login button starts a login; cleared in onResume, onLoginSuccess and
     * onLoginFailed.
     */
    private boolean loginInProgress;        //第三方登录进度设置

    /**
     * Endpoint constant used only as the pendingRequests key for the code request.
     */
    private String phoneCodeTag = ApiUrls.getRegisterCode;

    /**
     * Endpoint constant used only as the pendingRequests key for the register request.
     */
    private String registerTag = ApiUrls.register;

    private ApiService apiClient = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER);

    /**
     * Holds the latest Call for each tag; put after a request starts and removed by cancelRequest.
     */
    private Map<String, Call> pendingRequests = new HashMap<>();

    private SocialLoginHelper thirdPartyLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later findViewById call depends on this layout being set first.
        setContentView(R.layout.acvitity_user_register_main);
        findViewById(R.id.backTV).setOnClickListener(this);
        initViews();
    }

    private void initViews() {
        TextView tv_agreementLabel = (TextView) findViewById(R.id.tv_agreementLabel);
        TextView tv_agreementLabel_green = (TextView) findViewById(R.id.tv_agreementLabel_green);

        tv_agreementLabel.setOnClickListener(this);
        tv_agreementLabel_green.setOnClickListener(this);

        findViewById(R.id.register_QQLogin_ll).setOnClickListener(this);        //QQ登录
        findViewById(R.id.register_WeiXinLogin_ll).setOnClickListener(this);        //微信登录
        findViewById(R.id.register_XinLangLogin_ll).setOnClickListener(this);        //新浪微博登录

        // Registers this activity as the login listener, so the social login results arrive in the
        // LoginCallback methods below.
        initThirdPartyLogin();
        shareListener = new LoginHelper();

        recommendCodeInput = (EditText) findViewById(R.id.txt_RecommendCode);        //推荐码输入框
        qrCodeView = (ImageView) findViewById(R.id.iv_twocode);        //二维码图片
        qrCodeView.setOnClickListener(this);

        phoneInput = (EditText) findViewById(R.id.txt_phonenum);        //手机号码输入框
        // Fills in the phone number saved by an earlier get-code click. The cursor is then moved
        // to the end, for example to position 11 for "13812345678".
        SharedPreferences preferences = getSharedPreferences("register_phone", Context.MODE_PRIVATE);
        if (preferences != null && !StringUtils.isEmpty(preferences.getString("mobile", null))) {
            String phone = preferences.getString("mobile", "");
            phoneInput.setText(phone);
            phoneInput.setSelection(phone.length());
        }

        verificationCodeInput = (EditText) findViewById(R.id.txt_verificationCode);        //验证码
        passwordInput = (EditText) findViewById(R.id.txt_setPassword);        //密码输入框
        getCodeButton = (TextView) findViewById(R.id.btn_getPhoneCode);        //获取手机验证码按钮
        Button confirmButton = (Button) findViewById(R.id.btn_confirmRegister);        //确认注册
        getCodeButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        // Clearing the flag on every resume lets the login buttons work again after returning from
        // a login that never called back.
        loginInProgress = false;
        super.onResume();
    }

    /**
     * Removes the tag's entry and cancels the call if it is still live; an unknown tag does
     * nothing.
     */
    private void cancelRequest(String tag) {
        Call call = pendingRequests.remove(tag);
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    /**
     * Cancels every stored call that is not already cancelled; only onDestroy calls this.
     */
    private void cancelAllRequests() {
        for (Call call : pendingRequests.values()) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * Creates the social login helper and keeps its service in shareController, which the WeChat
     * check and onActivityResult use later.
     */
    private void initThirdPartyLogin() {
        thirdPartyLogin = new SocialLoginHelper(this);
        shareController = thirdPartyLogin.getSocialService();
        shareController.c().a(new com.umeng.socialize.sso.c_2());
        thirdPartyLogin.setListener(this);
    }

    /**
     * Starts the target with SINGLE_TOP and the extra "register"="1"; its result comes back to
     * onActivityResult under requestCode.
     */
    protected void startSingleTopActivityForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("register", "1");
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onPermissionGranted(String permission) {
        startSingleTopActivityForResult(CaptureActivity.class, SCAN_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 110 passes the first requested permission to onPermissionGranted once it is
            // granted; any other code goes to the base class.
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[0]);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_agreementLabel:        //用户协议链接
            case R.id.tv_agreementLabel_green:
                Intent intent = new Intent(this, UserAgreementActivity.class);
                startActivity(intent);
                break;

            case R.id.backTV:
                finish();
                break;

            case R.id.iv_twocode:        //二维码扫描
                // Nothing happens here beyond the request; the scanner opens only once
                // onPermissionGranted is called.
                requestPermission("android.permission.CAMERA");
                break;

            case R.id.btn_confirmRegister:        //确认注册
                // barcode and password are stored in fields because the response callback reads
                // them after this method has returned.
                String code = verificationCodeInput.getText().toString();
                barcode = recommendCodeInput.getText().toString();
                password = passwordInput.getText().toString();
                phone = phoneInput.getText().toString();

                // Checks run in a fixed order: empty fields, then formats, then the network. The
                // first failure shows a toast and returns before any request is sent.
                if (StringUtils.isEmpty(phone)) {
                    ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                    return;
                } else if (StringUtils.isEmpty(code)) {
                    ToastHelper.showText(this, "请输入验证码", Toast.LENGTH_SHORT);
                    return;
                } else if (StringUtils.isEmpty(password)) {
                    ToastHelper.showText(this, "输入你的密码", Toast.LENGTH_SHORT);
                    return;
                }

                // Eleven digits starting with 1 followed by 3–9: "13812345678" passes, while
                // "12812345678" and "1381234567" fail.
                if (!StringUtils.matches(phone, "^1[3-9]\\d{9}$")) {
                    ToastHelper.showText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    return;
                }
                // Accepts 4 to 16 digits only, so "123" and "12a4" are both rejected.
                if (!StringUtils.matches(code, "^\\d{4,16}$")) {
                    ToastHelper.showText(this, "验证码错误，请重新输入", Toast.LENGTH_SHORT);
                    return;
                }
                // Accepts 6 to 16 characters from letters, digits, space, underscore and hyphen,
                // so "abc12" (5 characters) and "abc12!" fail.
                if (!StringUtils.matches(password, "^[A-Za-z0-9 _-]{6,16}$")) {
                    ToastHelper.showText(this, "请输入6-16位字母数字", Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                // The server gets the encoded password, never the text as typed.
                String encodedPassword = PasswordEncoder.encode(password);
                Logger.d(TAG, "barcode的值：" + barcode);
                // Cancels any earlier register call, so a double click leaves only the newest
                // request in flight.
                cancelRequest(registerTag);
                Call registerCall = apiClient.register(phone, code, encodedPassword, barcode, new HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Logger.d(TAG, "请求失败＝ request : " + call.toString());
                        // Calls cancelled through cancelRequest or onDestroy fail silently and
                        // show no network toast.
                        if (!call.isCanceled()) {
                            showToast(RegisterActivity.this, getString(R.string.toast_check_network));
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body can be read only once, so the string is kept in result for both
                        // parsing and showCrowdedOfflineIfNeeded.
                        String result = response.body().string();
                        Logger.d(TAG, "onResponse():::barcode的值：" + barcode);
                        JSONObject json;
                        try {
                            json = new JSONObject(result);
                            // "data" is read before "status" is checked; a response without
                            // "data" yields an empty string, so the status still decides.
                            String objString = json.optString("data");
                            // Status "0" means success; any other status shows the server's "msg".
                            if (json.getString("status").equals("0")) {
                                JSONObject objectString = new JSONObject(objString);
                                UserInfo userInfo = new UserInfo();
                                // getString throws JSONException when a key is missing. That
                                // exception is caught below, so in that case nothing is saved and
                                // no navigation happens.
                                userInfo.setUid(objectString.getString("uid"));
                                // Encoded again from the password field, so the stored value
                                // matches the one sent at registration.
                                userInfo.setPassword(PasswordEncoder.encode(password));
                                userInfo.setToken(objectString.getString("token"));
                                userInfo.setDeviceNum(objectString.getString("devicenum"));
                                userInfo.setMobile(objectString.getString("mobile"));
                                userInfo.setNickname(objectString.getString("nickname"));
                                userInfo.setHeadShotUrl(objectString.getString("headshoturl"));
                                userInfo.setRecommend(objectString.getString("is_recommend"));
                                userInfo.setRecommendNumber(objectString.getString("recommend_number"));
                                userInfo.setRecommendQrCodeUrl(objectString.getString("recommend_qr_code_url"));
                                UserDao.save(RegisterActivity.this, userInfo);
                                // The screen change goes through handler4 rather than running
                                // directly inside the HTTP callback.
                                handler4.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent i = new Intent(RegisterActivity.this, MainActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });

                            } else {
                                showToast(RegisterActivity.this, json.getString("msg"));
                                // Receives the raw response text, so it can act on the failure
                                // body as well.
                                showCrowdedOfflineIfNeeded(result);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Recorded so that a later confirm click or onDestroy can cancel this call.
                pendingRequests.put(registerTag, registerCall);
                break;

            case R.id.btn_getPhoneCode:        //点击获取验证码
                phone = phoneInput.getText().toString();
                if (StringUtils.isEmpty(phone)) {
                    ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                    return;
                }
                if (!StringUtils.matches(phone, "^1[3-9]\\d{9}$")) {
                    ToastHelper.showText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
                    return;
                }
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    return;
                }
                try {
                    // The phone number is encrypted and then URL-encoded, so it can be sent as a
                    // request parameter.
                    String phone_en = Encryptor.encrypt(phone);
                    phone_en = URLEncoder.encode(phone_en, "utf-8");
                    // Cancels any earlier code request before the new one starts.
                    cancelRequest(phoneCodeTag);

                    // The number is saved before the request is sent, so it is filled in again
                    // next time even if the request fails; apply writes it in the background.
                    SharedPreferences preferences = getSharedPreferences("register_phone", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.putString("mobile", phone);
                    edit.apply();

                    // Both callbacks hide this loading indicator.
                    showLoading(this);
                    Call call = apiClient.getRegisterCode(phone_en, new HttpCallback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed code request only hides loading and logs; the user sees no
                            // toast.
                            hideLoading();
                            Logger.d(TAG, "请求失败＝ request : " + call.toString());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            hideLoading();
                            String result = response.body().string();
                            Logger.d(TAG, "返回实体为2＝" + result);
                            JSONObject json;
                            try {
                                json = new JSONObject(result);
                                if (json.getString("status").equals("0")) {        //请求成功
                                    handler4.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Starts the countdown on the get-code button and
                                            // keeps a handle to it, so onDestroy can cancel it.
                                            countDown = CountDownHelper.start(getCodeButton);
                                        }
                                    });
                                } else {
                                    // The server message is shown only when
                                    // showCrowdedOfflineIfNeeded returns false for the result.
                                    if (!showCrowdedOfflineIfNeeded(result)) {
                                        showToast(RegisterActivity.this, json.getString("msg"), true);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    pendingRequests.put(phoneCodeTag, call);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.register_QQLogin_ll:        //QQ登录
                // All three platforms share one flag, so while any login runs, a tap on any login
                // button is ignored. Each platform passes its own code string.
                if (!loginInProgress) {
                    thirdPartyLogin.login(this, "0", com.umeng.socialize.bean.h.QQ, shareListener, handler4);
                    loginInProgress = true;
                }
                break;
            case R.id.register_WeiXinLogin_ll:        //微信登录
                if (!loginInProgress) {
                    boolean wxIsInstalled = shareController.c().a(10086).e();
                    Logger.d(TAG, "wxIsInstalled=" + wxIsInstalled);
                    // When the check is false, a toast asks the user to install WeChat and returns
                    // without setting loginInProgress, so another try is possible.
                    if (!wxIsInstalled) {
                        ToastHelper.showText(this, "您未安装微信应用程序，请先安装微信", Toast.LENGTH_SHORT);
                        return;
                    }
                    thirdPartyLogin.login(this, "1", com.umeng.socialize.bean.h.WEIXIN, shareListener, handler4);
                    loginInProgress = true;
                }
                break;

            case R.id.register_XinLangLogin_ll:            //新浪微博登录
                if (!loginInProgress) {
                    thirdPartyLogin.login(this, "2", com.umeng.socialize.bean.h.SINA, shareListener, handler4);
                    loginInProgress = true;
                }
                break;
            default:
                break;
        }
    }

    private void cancelCountDown() {
        // countDown is null if no code request has succeeded yet.
        if (countDown != null)
            countDown.cancel();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown and cancels outstanding calls, so their callbacks do not show toasts
        // or open screens for a finished activity.
        cancelCountDown();
        cancelAllRequests();
        super.onDestroy();
    }

    //让用户等待
    @Override
    public void onAuthSuccess() {
        // Only shows loading; a later callback hides it.
        Logger.d(TAG, "让用户等待");
        showLoading(this);
    }

    @Override
    public void onSessionExpired() {
        Logger.d(TAG, "授权绑定成功");
        handler4.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Intent intent = new Intent(RegisterActivity.this, BindingAccountActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                setResult(Activity.RESULT_OK);

            }
        });
    }

    @Override
    public void onLoginSuccess() {
        // Clears the flag and posts the navigation to MainActivity. Because the navigation is only
        // posted, loadDepartments starts its request in this same call.
        Logger.d(TAG, "授权回调成功");
        loginInProgress = false;
        goToMainAfterLogin();
        loadDepartments();
    }

    @Override
    public void onLoginFailed() {
        Logger.d(TAG, "授权回调失败");
        // Resetting the flag lets the user try another login; hideLoading ends any loading started
        // by onAuthSuccess or onActivityResult.
        loginInProgress = false;
        hideLoading();
    }

    /**
     * Unlike the register path, only SINGLE_TOP is set on this intent; the activity finishes after
     * reporting RESULT_OK.
     */
    private void goToMainAfterLogin() {
        handler4.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For any RESULT_OK result, the request code is first looked up through shareController.
        // If a handler comes back, loading is shown and the result is passed to it.
        if (resultCode == Activity.RESULT_OK) {        //确认获取第三方个人信息
            com.umeng.socialize.sso.e_2 ssoHandler = shareController.c().a(requestCode);
            if (ssoHandler != null) {
                showLoading(this);
                ssoHandler.a(requestCode, resultCode, intent);
            }
        }
        // The scanner returns its text in the "result" extra. An empty value still overwrites
        // barcode but leaves the input unchanged.
        if (requestCode == SCAN_REQUEST_CODE && intent != null) {
            barcode = intent.getStringExtra("result");        //获取扫码内容
            if (!TextUtils.isEmpty(barcode)) {
                recommendCodeInput.setText(barcode);
            }
        }
        // super runs last, after both checks above.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 加载科室
     */
    private void loadDepartments() {
        // Sent without a pendingRequests entry, so cancelAllRequests does not reach this call.
        apiClient.getAsync(this, ApiUrls.getAllDepartment, new HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.d(TAG, "请求失败＝ request : " + call.toString());
                hideLoading();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                Logger.d(TAG, "获取全部科室返回实体为＝" + result);
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    if (json.getString("status").equals("0")) {
                        hideLoading();
                        // Each element is parsed and appended in order; for example, a 3-element
                        // "data" array adds 3 entries to departments.
                        JSONArray array = json.getJSONArray("data");
                        int l = array.length();
                        for (int i = 0; i < l; i++) {
                            Department department = JsonParseUtil.parseDepartment(array.optJSONObject(i));
                            departments.add(department);
                        }
                        // Clears the stored departments before saving, so the saved set is
                        // replaced instead of merged.
                        DepartmentDao.clear(RegisterActivity.this);
                        DepartmentDao.save(RegisterActivity.this, departments);
                    } else {
                        if (!showCrowdedOfflineIfNeeded(result)) {
                            showToast(RegisterActivity.this, json.getString("msg"), true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after every response, including JSON errors and failed statuses, so
                    // loading never stays on after a response.
                    hideLoading();
                }
            }
        });
    }

    /**
     * 加载联系人关系
     */
    private void loadRelationShips() {
        cancelRequest(ApiUrls.getRelationship);
        Call call = HttpHelper.getAsync(ApiUrls.getRelationship, null, null,
                new HttpCallback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        hideLoading();
                        if (call.request().url().toString().equals(ApiUrls.getRelationship))
                            Logger.d(TAG, "获取亲友关系请求失败＝ request : " + call.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Logger.d(TAG, " onResponse : " + response.toString());
                        hideLoading();
                        String result = response.body().string();
                        Logger.d(TAG, " onResponse : " + result);
                        JSONObject resultJson;
                        String url = response.request().url().toString();
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
                            if (url.equals(ApiUrls.getRelationship)) {
                                Logger.d(TAG, "获取亲友关系返回实体为＝" + result);
                                List<RelationShip> relationShips = new ArrayList<>();
                                try {
                                    resultJson = new JSONObject(result);
                                    if (resultJson.getString("status").equals("0")) {
                                        JSONArray array = resultJson.optJSONArray("data");
                                        int l = array.length();
                                        for (int i = 0; i < l; i++) {
                                            String name = array.optJSONObject(i).optString("name");
                                            relationShips.add(new RelationShip(name));
                                        }
                                        RelationDao.clear(RegisterActivity.this);
                                        RelationDao.save(RegisterActivity.this, relationShips);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            if (showCrowdedOfflineIfNeeded(result)) {
                                return;
                            }
                        }
                    }
                });
        pendingRequests.put(ApiUrls.getRelationship, call);
    }
}
