/*
 * Screen for changing the signed-in user's mobile number. It checks the phone, verification code
 * and password fields, asks the server for a code, and then submits the change through the USER
 * ApiService, with this activity as the callback for every call. Calls in flight are kept in
 * pendingCalls by request tag, and onResponse and onFailure route each result by comparing the
 * request URL with those tags. A successful code request starts a countdown on the verification
 * button, and a successful change refreshes and rewrites the local user before calling
 * updateUserState(1). onDestroy stops the countdown and cancels every pending call.
 */
package com.dalrolor.ui.activity.user;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.CountDownHelper;
import com.dalrolor.common.utils.Encryptor;
import com.dalrolor.common.utils.JsonParseUtil;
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

import org.json.JSONObject;

public class ModifyRegisterPhoneActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback
{
    private static final String TAG = "ModifyRegisterPhoneActivity";

    /**
     * Created with each activity instance; every request on this screen goes through it and
     * reports back to this activity.
     */
    private ApiService userApi = new RequestBuilder<ApiService>()
            .create(RequestBuilder.ApiType.USER);
    /**
     * The three tags are URL constants. Routing in onResponse and onFailure only matches when the
     * request URL string equals one of them exactly, and any other URL falls through every branch.
     */
    private static final String CODE_REQUEST_TAG = ApiUrls.getUpdateMobileCode;
    private static final String MODIFY_REQUEST_TAG = ApiUrls.updateUserMobile;
    private static final String CHECK_REQUEST_TAG = ApiUrls.logout;

    private EditText phoneEditText;
    private EditText verifyCodeEditText;
    private EditText passwordEditText;
    private Button confirmButton;
    private TextView verificationButton;

    /**
     * Keyed by request tag; put replaces an older Call under the same tag, so each tag holds at
     * most the latest call.
     */
    private Map<String, Call> pendingCalls = new HashMap<String, Call>();

    /**
     * Stays null until a code request succeeds; cancelCountDown checks for that.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acvitity_user_modifyregisterphone);
        StringUtils.initActivity(this);
        initViews();
    }

    private void initViews()
    {
        phoneEditText = (EditText) findViewById(R.id.txt_phone_num);
        verifyCodeEditText = (EditText) findViewById(R.id.txt_verificationCode);
        passwordEditText = (EditText) findViewById(R.id.txt_password);
        verificationButton = (TextView) findViewById(R.id.btn_verification);
        verificationButton.setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

    }

    /**
     * Expects onClick to have validated the fields. Only the password is passed through
     * PasswordEncoder.encode; the phone and code are sent as typed.
     */
    private void submitModifyPhone()
    {

        showLoading(this);
        // Removing the entry first means only an earlier modify call is cancelled here, not a
        // pending code request.
        Call call = pendingCalls.remove(MODIFY_REQUEST_TAG);
        if (call != null && !call.isCanceled())
        {
            call.cancel();
        }
        String phone = phoneEditText.getText().toString();
        String code = verifyCodeEditText.getText().toString();
        String password = PasswordEncoder
                .encode(passwordEditText.getText().toString());
        Call updateCall = userApi.updateMobile(this, phone, code, password,
                this);
        pendingCalls.put(MODIFY_REQUEST_TAG, updateCall);
    }

    /**
     * Cancels every pending call, a modify call included, before asking for a code. The phone is
     * encrypted by Encryptor and then URL-encoded as UTF-8. Any exception is printed and no code
     * call is stored.
     */
    private void requestVerificationCode()
    {
        try
        {
            // Cancelled calls stay in the map until a later put replaces them by tag.
            cancelPendingRequests();
            Logger.debug(TAG, " requestVerificationCode : ");
            String encryMobile = URLEncoder.encode(
                    Encryptor.encrypt(this.phoneEditText.getText().toString()), "utf-8");
            Call codeCall = userApi.getUpdateMobileCode(this, encryMobile,
                    this);
            pendingCalls.put(CODE_REQUEST_TAG, codeCall);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Its reply comes back through this activity's onResponse, like the other calls.
     */
    private void refreshUserInfo()
    {
        userApi.refreshUserInfo(this,
                this);
    }

    /**
     * The body check is left to JsonParseUtil.isStatusOk; onResponse passes the declared
     * IOException on.
     */
    private boolean isResponseSuccessful(String response) throws IOException
    {
        return JsonParseUtil.isStatusOk(response);
    }

    private void updateLocalUser()
    {
        UserDao.update(this, UserDao.getCurrentUser(this));
    }

    /**
     * onResponse treats a null result as having no message.
     */
    private JSONObject parseJson(String response)
    {
        return JsonParseUtil.parseObject(response);
    }

    private void cancelPendingRequests()
    {
        for (Call call : pendingCalls.values())
        {
            if (!call.isCanceled())
            {
                call.cancel();
            }
        }
    }

    private void cancelCountDown()
    {
        if (countDownTimer != null)
        {
            countDownTimer.cancel();
        }
    }

    /**
     * Stops the countdown and cancels in-flight calls before the base class tears the screen down.
     */
    @Override
    protected void onDestroy()
    {
        cancelCountDown();
        cancelPendingRequests();
        super.onDestroy();
    }

    /**
     * Confirm checks the phone, its format, the code, its format, the password and its format, in
     * that order, and stops at the first failure with a toast. Example: 13812345678 with code
     * 123456 and password abc_123 passes every check and reaches submitModifyPhone.
     */
    @Override
    public void onClick(View v)
    {
        Logger.debug(TAG, " view id : " + v.getId());
        String phone = phoneEditText.getText().toString();

        switch (v.getId())
        {

        case R.id.btn_confirm:
            String code = verifyCodeEditText.getText().toString();
            String password = passwordEditText.getText().toString();
            if (StringUtils.isEmpty(phone))
            {
                ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                return;
            }
            // Eleven digits: a 1, then 3 to 9, then nine more. Example: 13812345678 passes, while
            // 12812345678 fails on its second digit.
            if (!StringUtils.matches(phone,
                    "^1[3-9]\\d{9}$"))
            {
                ToastHelper.showTextRes(this, R.string.toast_phone_num_input_right,
                        Toast.LENGTH_SHORT);
                return;
            }
            if (StringUtils.isEmpty(code))
            {
                ToastHelper.showText(this, "输入验证码", Toast.LENGTH_SHORT);
                return;
            }
            // Four to sixteen digits. Example: 123 fails and 1234 passes.
            if (!StringUtils.matches(code, "^\\d{4,16}$"))
            {
                ToastHelper.showTextRes(this, R.string.input_right_common_valcode,
                        Toast.LENGTH_SHORT);
                return;
            }
            // The password must be 6 to 16 letters, digits, spaces, underscores or hyphens. The
            // check runs on the raw text, before PasswordEncoder.
            if (StringUtils.isEmpty(password))
            {
                ToastHelper.showText(this, "输入密码", Toast.LENGTH_SHORT);
                return;
            }
            else if (!StringUtils.matches(password, "^[A-Za-z0-9 _-]{6,16}$"))
            {
                ToastHelper.showText(this, "请输入6-16位字母数字", Toast.LENGTH_SHORT);
                return;
            }
            // checkNetwork only shows a toast; submitModifyPhone runs after it either way.
            checkNetwork();
            submitModifyPhone();
            break;
        // The code request validates only the phone, with the same two checks that confirm uses.
        case R.id.btn_verification:
            if (StringUtils.isEmpty(phone))
            {
                ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
                return;
            }
            if (!StringUtils.matches(phone,
                    "^1[3-9]\\d{9}$"))
            {
                ToastHelper.showTextRes(this, R.string.toast_phone_num_input_right,
                        Toast.LENGTH_SHORT);
                return;
            }
            Logger.debug(TAG, " view id : " + v.getId());
            // Loading is shown here, because requestVerificationCode does not show it itself.
            showLoading(
                    this);
            requestVerificationCode();
            break;
        }
    }

    private void checkNetwork()
    {
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            ToastHelper.showTextRes(this, R.string.toast_check_network,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Routes by request URL, as onResponse does. A failed CHECK call sends the user to the login
     * stack, the same as a successful one.
     */
    @Override
    public void onFailure(Call call, IOException e)
    {
        Logger.debug(TAG, " onFailure : " + call.toString());

        // Each known branch dismisses loading here. A failed update also shows an error.
        if (call.request().url().toString().equals(CODE_REQUEST_TAG))
        {
            hideLoading();
        }
        else if (call.request().url().toString().equals(MODIFY_REQUEST_TAG))
        {
            hideLoading();
            ToastHelper.showTextRes(this,
                    R.string.toast_modify_phone_num_error, Toast.LENGTH_SHORT);
        }
        else if (call.request().url().toString().equals(CHECK_REQUEST_TAG))
        {
            hideLoading();
            navigateToLoginStack(this);
        }

    }

    @Override
    public void onResponse(Call call, Response response)
            throws IOException
    {

        // Dismissed once for every response. The later hideLoading calls in the branches repeat
        // it.
        hideLoading();
        Logger.debug(TAG, " onResponse : " + response.toString());
        // The full request URL string, compared below with the tag constants.
        String tag = response.request().url().toString();
        // The body is read once into resp because an OkHttp body can only be consumed once. The
        // status check and the msg lookup both use this copy.
        String resp = response.body().string();

        // Either a false response.isSuccessful() or a body that JsonParseUtil.isStatusOk rejects takes the
        // failure path.
        if (!response.isSuccessful() || !isResponseSuccessful(resp))
        {
            // desc stays empty when the body does not parse or has no msg, since optString gives
            // an empty string for a missing key.
            JSONObject obj = parseJson(resp);
            String desc = "";
            if (obj != null)
            {
                desc = obj.optString("msg");
            }

            // A failed code request shows a built-in error text when there is no msg. Otherwise it
            // shows msg, unless showCrowdedOfflineIfNeeded has taken the body.
            if (tag.equals(CODE_REQUEST_TAG))
            {
                if (TextUtils.isEmpty(desc))
                {
                    ToastHelper.showTextRes(this,
                    		 R.string.toast_get_verication_code_error,
                            Toast.LENGTH_SHORT);
                }
                else
                {
                	// The server's "msg" is shown only when showCrowdedOfflineIfNeeded has not already
                	// handled this body.
                	if(!showCrowdedOfflineIfNeeded(resp))
                	{
                    showToast(
                            this,
                            desc);
                	}
                }
            }
            else if (tag.equals(MODIFY_REQUEST_TAG))
            {
                hideLoading();
                if (TextUtils.isEmpty(desc))
                {
                    ToastHelper.showTextRes(this,
                    		R.string.toast_modify_phone_num_error, Toast.LENGTH_SHORT);
                }
                else
                {
                	if(!showCrowdedOfflineIfNeeded(resp))
                	{
                    showToast(
                            this,
                            desc);
                	}
                }
            }
            else if (tag.equals(CHECK_REQUEST_TAG))
            {
                hideLoading();
                // This branch has no built-in fallback text, so an empty msg is passed to
                // showToast as it is.
                if(!showCrowdedOfflineIfNeeded(resp))
            	{
                showToast(this,
                        desc);
            	}
            }

            // Ends here so that no failure reaches the success handling below.
            return;
        }

        // success
        Logger.debug(TAG, " 返回实体为＝" + resp);
        if (tag.equals(CODE_REQUEST_TAG))
        {
            parseJson(resp);
            // Posted through handler4, so the countdown and its updates to verificationButton run
            // on that handler's thread rather than on the callback's. countDownTimer is assigned
            // there, and cancelCountDown reads it.
            handler4.post(new Runnable()
            {
                @Override
                public void run()
                {
                    countDownTimer = CountDownHelper
                            .start(verificationButton);
                }
            });

        }
        else if (tag.equals(MODIFY_REQUEST_TAG))
        {
            Logger.debug(TAG, "提交修改注册手机号码接口成功");
            hideLoading();
            ToastHelper.showTextRes(this,
            		R.string.toast_modify_phone_num_success, Toast.LENGTH_SHORT);
            // The server refresh is requested first, the local user row is rewritten next, then
            // updateUserState(1) runs. The refresh reply arrives later through onResponse.
            refreshUserInfo();
            updateLocalUser();
            // The change ends the session, so the local sign-in ends too, as after a password change.
            updateUserState(1);
        }
        else if (tag.equals(CHECK_REQUEST_TAG))
        {
            // A successful CHECK call also navigates to the login stack, as its failure does.
            navigateToLoginStack(this);
        }

    }

}
