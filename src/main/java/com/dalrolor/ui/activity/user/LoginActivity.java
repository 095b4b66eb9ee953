/*
 * Drives the login screen. A phone-and-password tap validates the input, keeps the mobile and
 * encoded password in fields, and asks the user API for the account's online status. A status of 0
 * sends the login request at once, while 1 shows a dialog whose confirm button sends the same
 * login. Social logins go through SocialLoginHelper, and the busy flag ignores repeat taps until a
 * callback or onResume clears it. Both paths end in onLoginSuccess2, which opens MainActivity
 * through handler4 and finishes with RESULT_OK, and a successful return from registration also
 * finishes with RESULT_OK.
 */
package com.dalrolor.ui.activity.user;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.dialog.DialogHelper;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.LoginHelper;
import com.dalrolor.common.utils.LoginStore;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.SocialLoginHelper;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.umeng.socialize.bean.h;
import com.umeng.socialize.controller.UMSocialService;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity
        implements View.OnClickListener, SocialLoginHelper.LoginCallback, HttpHelper.HttpCallback {
    private static final String TAG = "LoginActivity";

    // view
    private EditText phoneEdit, passwordEdit;

    // dialog
    private Dialog dialog;

    // 防止点击登录界面后多次进入
    private boolean busy;

    // data
    private String mobile, encryptedPassword;

    /**
     * Request code for RegisterActivity; onActivityResult finishes this screen when that request
     * returns RESULT_OK, and passes any other OK result to the SSO handling.
     */
    private static final int REQUEST_REGISTER = 1000;

    // sso
    private UMSocialService umengService;
    /**
     * Created in initShare with this activity as its listener, so its logins report back through
     * the LoginCallback methods below; onDestroy cancels it.
     */
    private SocialLoginHelper shareManager;
    /**
     * The same instance is passed to each of the three social login calls.
     */
    private LoginHelper loginHelper;

    // api
    private Call loginCall;
    /**
     * Each call made on it takes this activity as the HttpCallback, so every reply comes back
     * through onResponse or onFailure.
     */
    private ApiService userApi;

    List<Department> departments = new ArrayList<Department>();

    public LoginActivity() {
        // Built in the constructor, so it is ready before onCreate runs and before any click can
        // use it.
        userApi = new RequestBuilder<ApiService>().build(RequestBuilder.ApiType.USER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_main);
        initViews();
    }

    /**
     * 初始化布局控件
     */
    private void initViews() {
        LinearLayout qqLinearLayout = (LinearLayout) findViewById(R.id.QQLogin_ll);
        LinearLayout weixinLinearLayout = (LinearLayout) findViewById(R.id.WeiXinLogin_ll);
        LinearLayout xinLangLinearLayout = (LinearLayout) findViewById(R.id.XinLangLogin_ll);
        View cancelView = findViewById(R.id.tv_cancel);

        cancelView.setOnClickListener(this);

        qqLinearLayout.setOnClickListener(this);
        weixinLinearLayout.setOnClickListener(this);
        xinLangLinearLayout.setOnClickListener(this);
        // 初始化第三方sdk
        initShare();

        loginHelper = new LoginHelper();

        findViewById(R.id.btn_share).setOnClickListener(this);

        Button loginButton = (Button) findViewById(R.id.btn_login);
        TextView notRegisterTextView = (TextView) findViewById(R.id.tv_notRegister);
        TextView forgetPasswordTextView = (TextView) findViewById(R.id.tv_forgetPass);

        loginButton.setOnClickListener(this);
        notRegisterTextView.setOnClickListener(this);
        forgetPasswordTextView.setOnClickListener(this);

        phoneEdit = (EditText) findViewById(R.id.txt_phone_num);
        // Fills the phone field with the mobile stored under this preferences file and puts the
        // cursor at its end; with no stored mobile the null default fails the check and the field
        // stays empty.
        SharedPreferences sp = this.getSharedPreferences("medical_current_loginuser", MODE_PRIVATE);
        if (sp != null && !StringUtils.isEmpty(sp.getString("mobile", null))) {
            String oldMobile = sp.getString("mobile", "");
            phoneEdit.setText(oldMobile);
            phoneEdit.setSelection(oldMobile.length());
        }
        passwordEdit = (EditText) findViewById(R.id.txt_password);
    }

    @Override
    protected void onResume() {
        // Clears the social-login guard each time the screen comes back to the foreground, so the
        // social buttons respond again even if no login callback has reset it.
        busy = false;
        super.onResume();
    }

    /**
     * Drops any request still in flight, so only the newest status or login request sends its
     * reply to this activity.
     */
    private void cancelLoginCall() {
        if (loginCall != null && !loginCall.isCanceled()) {
            loginCall.cancel();
        }
    }

    /**
     * 初始化第三方
     */
    private void initShare() {
        // The helper gets this activity as its listener before its SDKs are set up, so no callback
        // arrives without a listener.
        shareManager = new SocialLoginHelper(this);
        umengService = shareManager.getSocialService();
        shareManager.setListener(this);
        umengService.c().a(new com.umeng.socialize.sso.c_2());
        shareManager.initSdks(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Finishes and also kills the process, while tv_cancel only finishes.
            case R.id.backBtn: // back
                finish();
                killAppProcess();
                break;

            case R.id.tv_cancel: // cancel
                finish();
                break;

            case R.id.btn_login: // login
                // Checks run in this order: empty mobile, mobile format, empty password, password
                // format, network. Each failure shows a toast and breaks before any loading view
                // or request.
                String mobile_ = phoneEdit.getText().toString();
                String pass_ = passwordEdit.getText().toString();

                if (StringUtils.isEmpty(mobile_)) {
                    ToastHelper.showText(this, "\u8f93\u5165\u4f60\u7684\u624b\u673a\u53f7", Toast.LENGTH_SHORT);
                    break;
                }

                // Needs exactly 11 digits, starting with 1 and then a digit from 3 to 9;
                // 13812345678 passes and 12812345678 fails.
                if (!StringUtils.matches(mobile_, "^1[3-9]\\d{9}$")) {
                    ToastHelper.showText(this, "\u624b\u673a\u53f7\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165", Toast.LENGTH_SHORT);
                    break;
                }

                if (StringUtils.isEmpty(pass_)) {
                    ToastHelper.showText(this, "\u8f93\u5165\u4f60\u7684\u5bc6\u7801", Toast.LENGTH_SHORT);
                    break;
                }

                // Needs 6 to 16 letters, digits, spaces, underscores or hyphens; "abc12" (5 chars)
                // fails and "abc_123" passes.
                if (!StringUtils.matches(pass_, "^[A-Za-z0-9 _-]{6,16}$")) {
                    ToastHelper.showText(this, "\u8bf7\u8f93\u51656-16\u4f4d\u5b57\u6bcd\u6570\u5b57", Toast.LENGTH_SHORT);
                    break;
                }

                if (!NetworkUtils.isNetworkAvailable(this)) {
                    ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                    break;
                }

                showLoading(this);

                // encrypt password
                String encyptedPass = PasswordEncoder.encode(pass_);

                // store temp value
                mobile = mobile_;
                // Stored in fields because the login request is sent later, from onResponse or
                // from the dialog's confirm button, and not here.
                encryptedPassword = encyptedPass;

                // Empty string when no stored user has this mobile; the value is sent along with
                // the status query.
                String id = getIdByMobile(mobile_);

                // cancel current call
                cancelLoginCall();

                // Only asks for the online status; onResponse decides whether to log in at once or
                // to show the dialog first.
                loginCall = userApi.getLoginStatus(mobile_, id, this);
                break;

            case R.id.tv_forgetPass: // forget password
                Intent intent = new Intent(this, BackPassStep1Activity.class);
                startActivity(intent);
                break;

            // Dismissing here sends nothing; the login waits for a new tap.
            case R.id.userout_btn_cancel: // cancel dialog btn
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                break;

            case R.id.userout_btn_sure: // sure dialog btn
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }

                showLoading(this);

                // Uses the mobile and encoded password kept by the most recent login tap.
                loginCall = userApi.login(mobile, encryptedPassword, this);
                break;

            case R.id.tv_notRegister: // not register
                // A RESULT_OK from registration comes back under REQUEST_REGISTER and closes this
                // screen too.
                startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_REGISTER);
                break;

            case R.id.QQLogin_ll: // QQ login
                // busy stays true after the SDK call until onLoginSuccess, onLoginFailed or
                // onResume resets it. A failed network check leaves it false.
                if (!busy) {
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                        break;
                    }
                    // Each platform passes its own code string ("0", "1", "2") along with its
                    // platform constant.
                    shareManager.login(this, "0", h.QQ, loginHelper, handler4);
                    busy = true;
                }
                break;

            case R.id.WeiXinLogin_ll: // WX login
                if (!busy) {
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                        break;
                    }
                    boolean wxIsInstalled = umengService.c().a(10086).e();

                    Logger.info(TAG, "wxIsInstalled=" + wxIsInstalled);
                    // When the check fails, a toast is shown and no login starts, so busy stays
                    // false.
                    if (!wxIsInstalled) {
                        ToastHelper.showText(this, "\u60a8\u672a\u5b89\u88c5\u5fae\u4fe1\u5e94\u7528\u7a0b\u5e8f\uff0c\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1", Toast.LENGTH_SHORT);
                        break;
                    }
                    shareManager.login(this, "1", h.WEIXIN, loginHelper, handler4);
                    busy = true;
                }
                break;

            case R.id.XinLangLogin_ll: // Sina login
                if (!busy) {
                    if (!NetworkUtils.isNetworkAvailable(this)) {
                        ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
                        break;
                    }
                    shareManager.login(this, "2", h.SINA, loginHelper, handler4);
                    busy = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 登录成功，进入主页面
     */
    private void onLoginSuccess2() {
        // Posted to handler4 so the screen change runs through that handler even when an HTTP or
        // SDK callback calls this method.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                LoginActivity.this.hideLoading();
                Intent intent1 = new Intent(LoginActivity.this, MainActivity.class);
                intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent1);
                // Tells the caller that login succeeded before this screen closes.
                LoginActivity.this.setResult(RESULT_OK);
                LoginActivity.this.finish();
            }
        });
    }

    /**
     * 将其他手机号用户的状态置为1，返回该手机号对应用户的uid，不存在时返回-1
     */
    private int getStateIndex(String phone) {
        // Walks every stored user: each one with a different mobile gets state 1, and a match sets
        // the result from its uid. All users are then written back, updating only the state
        // column. For users A (uid 5) and B, a call with A's mobile marks B and returns 5. With no
        // match the result is -1, and if two users share the mobile the later one's uid wins. A
        // non-numeric uid makes parseInt throw.
        List<UserInfo> dbusers = UserDao.queryAllUsers(this);
        int currentUid = -1;

        for (UserInfo user : dbusers) {
            if (!user.getMobile().equals(phone)) {
                user.setState(1);
            } else {
                currentUid = Integer.parseInt(user.getUid());
            }
        }
        UserDao.updateUsers(this, dbusers, "state");
        return currentUid;
    }

    /**
     * get id by mobile
     */
    private String getIdByMobile(String mobile) {
        // Returns the uid of the first user found for this mobile, or an empty string when none
        // exists.
        UserInfo user = UserDao.queryUser(this, "mobile='" + mobile + "'", null, false);
        return user != null ? user.uid : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /** 使用SSO授权必须添加如下代码 **/
        if (resultCode == RESULT_OK && requestCode == REQUEST_REGISTER) {
            // Registration succeeded, so RESULT_OK is passed up and the login screen closes as
            // well.
            setResult(RESULT_OK);
            finish();

        } else if (resultCode == RESULT_OK) {
            // Any other OK result goes to the SSO handler returned for this request code. When one
            // exists, the loading view is shown while it finishes the authorization.
            com.umeng.socialize.sso.e_2 ssoHandler = umengService.c().a(requestCode);
            if (ssoHandler != null) {
                showLoading(this);
                ssoHandler.a(requestCode, resultCode, data);
            }
        }

        // Runs for every result, including ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order so that no dialog, social callback or HTTP reply reaches the
        // activity after it is destroyed.
        hideLoading();
        shareManager.cancel();
        cancelLoginCall();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            killAppProcess();
        }
        return super.onKeyUp(keyCode, event);
    }

    // share login callback
    @Override
    public void onAuthSuccess() {
        Logger.info(TAG, "\u8ba9\u7528\u6237\u7b49\u5f85");
        // Shows the loading view while the helper completes the login after authorization.
        showLoading(LoginActivity.this);
    }

    @Override
    public void onSessionExpired() {
        Logger.info(TAG, "\u6388\u6743\u7ed1\u5b9a\u6210\u529f");
        // Opens the binding screen over this one without finishing it, and sets RESULT_OK for the
        // caller.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                hideLoading();
                Intent intent = new Intent(LoginActivity.this, BindingAccountActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                setResult(RESULT_OK);
            }
        });
    }

    @Override
    public void onLoginSuccess() {
        Logger.info(TAG, "\u6388\u6743\u56de\u8c03\u6210\u529f");
        // Re-enables the social buttons before moving on to the main screen.
        busy = false;
        onLoginSuccess2();
    }

    @Override
    public void onLoginFailed() {
        Logger.info(TAG, "\u6388\u6743\u56de\u8c03\u5931\u8d25");
        busy = false;
        // Only resets the guard and hides the loading view; no message is shown to the user.
        hideLoading();
    }

    /**
     * Is valid response json
     */
    private boolean isValidResponse(String json) {
        return JsonParseUtil.isStatusOk(json);
    }

    protected JSONObject parseResponse(String json) {
        return JsonParseUtil.parseObject(json);
    }

    @Override
    public void onFailure(Call call, IOException ex) {
        // Only hides the loading view and logs; the user sees no message.
        hideLoading();
        Logger.error(TAG, "on failure : " + call.toString() + " ex: " + ex.toString());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        hideLoading();
        // The body can be read only once, so the string is kept and reused by every branch below.
        String responseString = response.body().string();
        Logger.info(TAG, " onResponse : " + responseString);
        // Replies are told apart by comparing the full request URL with the ApiUrls constants, so
        // a URL that matches neither constant is ignored.
        String url = response.request().url().toString();
        // Requires both HTTP success and an OK status inside the JSON reply; anything else falls
        // through to the error branch.
        if (response.isSuccessful() && isValidResponse(responseString)) {
            if (url.equals(ApiUrls.login)) {
                try {
                    JSONObject resObj = JsonParseUtil.parseObject(responseString);
                    Logger.info(TAG, "data\u4e3a\uff1d" + resObj.getString("data"));
                    String mData = resObj.getString("data");
                    // Login counts as done only when status is "0" and data is not the text
                    // "null". In that case the raw reply and the encoded password are saved before
                    // navigation.
                    if (resObj.getString("status").equals("0") && !mData.equals("null")) {
                        LoginStore.saveLoginInfo(this, responseString, encryptedPassword);
                        onLoginSuccess2();
                    } else {
                        // When showCrowdedOfflineIfNeeded takes the reply, no msg is shown. The finally
                        // block still runs.
                        if (showCrowdedOfflineIfNeeded(responseString)) {
                            return;
                        }
                        showToast(this, resObj.getString("msg"), true);
                    }
                } catch (JSONException e) {
                    // A missing key ends handling here with only a stack trace; the user sees no
                    // message.
                    e.printStackTrace();
                } finally {
                    hideLoading();
                }

            } else if (url.equals(ApiUrls.getLoginStatus)) {
                JSONObject obj = JsonParseUtil.parseObject(responseString);
                // optInt gives 0 when data is missing or not a number, so such a reply goes
                // straight to login. Any value other than 0 or 1, such as 2, leads to nothing, and
                // the loading view has already been hidden.
                int isOnline = obj.optInt("data");
                if (isOnline == 0) {
                    loginCall = userApi.login(mobile, encryptedPassword, this);
                } else if (isOnline == 1) {
                    // Built through handler4; the dialog is kept in the field that the userout_btn
                    // cases dismiss.
                    handler4.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog = DialogHelper.createOnlineDialog(LoginActivity.this, LoginActivity.this);
                        }
                    });
                }
            }
        } else {
            JSONObject obj = parseResponse(responseString);
            // msg falls back to an empty string when the reply cannot be parsed. Only a failed
            // login shows it; a failed status query stays silent.
            String msg = obj != null ? obj.optString("msg") : "";

            if (url.equals(ApiUrls.login)) {
                showToast(this, msg, true);
            } else if (url.equals(ApiUrls.getLoginStatus)) {
            }
        }
    }
}
