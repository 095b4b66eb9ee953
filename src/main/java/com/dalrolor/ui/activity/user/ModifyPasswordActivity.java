/*
 * Changes the signed-in user's password. A click on the submit button validates both fields
 * locally. submitPasswordChange then cancels any earlier request, encodes both passwords with
 * PasswordEncoder, records the user's mobile in shared preferences and sends the change, with this
 * activity as the callback. A successful response updates the user state and sends the user back
 * to the login flow; otherwise a server message or default error text is shown. onDestroy cancels
 * any pending request.
 */
package com.dalrolor.ui.activity.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 修改密码页面
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener, HttpHelper.HttpCallback { 

	private static final String TAG = "ModifyPasswordActivity";
	private static final String updateUserInfoUrl = ApiUrls.updateUserInfo;
	private ApiService api = (ApiService) new RequestBuilder<>().build(RequestBuilder.ApiType.USER);
	private Call submitCall;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_modifypwd);
		initViews();
	}
	
	private void initViews(){
		oldPasswordEdit = (EditText) findViewById(R.id.et_oldpass);
	    newPasswordEdit = (EditText) findViewById(R.id.et_newpass);
	    
	    //点击进行修改密码
	    findViewById(R.id.btn_login).setOnClickListener(this);
	    //取消并关闭页面
	    findViewById(R.id.tv_cancel).setOnClickListener(this);
	}
	
	private void submitPasswordChange(){
		showLoading(ModifyPasswordActivity.this);
		// Cancelling first keeps only one change request pending, so a second tap replaces the
		// earlier call.
		cancelRequest();
    	String oldPassword = PasswordEncoder.encode(oldPasswordEdit.getText().toString());
    	String newPassword = PasswordEncoder.encode(newPasswordEdit.getText().toString());
    	UserInfo user = UserDao.getCurrent(this);
    	// The mobile is saved before the request is sent, so it is written whatever the outcome.
    	SharedPreferences sharedPrefers = getSharedPreferences("medical_current_loginuser", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefers.edit();
        editor.putString("mobile", user.mobile);
        editor.apply();
    	// The network check only warns. The request is sent regardless, and an offline attempt
    	// ends in onFailure.
    	checkNetwork();
    	submitCall = api.changePassword(ModifyPasswordActivity.this, oldPassword, newPassword, ModifyPasswordActivity.this);
	}
	/**
	 * 检查网络连接
	 */
	private void checkNetwork() {
		if(!NetworkUtils.isNetworkAvailable(ModifyPasswordActivity.this)) {
			ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
		}
	}
	/**
	 * 取消网络请求
	 */
	private void cancelRequest() {
    	if(submitCall != null && !submitCall.isCanceled()) {
    		submitCall.cancel();
    	}
	}
	/**
	 * 返回结果是否成功
	 */
	private boolean isSuccess(String json) throws IOException {
		return JsonParseUtil.isStatusOk(json);
	}
	/**
	 * 解析JSON
	 */
	private JSONObject parseResponse(String json) {
		return JsonParseUtil.parseObject(json);
	}
	
	
	@Override
	protected void onDestroy() {
		cancelRequest(); //取消网络请求
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.tv_cancel) {//点击右上角cancel按钮，finish
			ModifyPasswordActivity.this.finish();
		}
		
		if (view.getId() == R.id.btn_login) {//点击提交按钮
			String oldPassword = oldPasswordEdit.getText().toString();
	    	String newPassword = newPasswordEdit.getText().toString();
			if (StringUtils.isEmpty(oldPassword)) {
	            ToastHelper.showTextRes(this, R.string.mark_oldpassword, Toast.LENGTH_SHORT);
	            return;
	        }
			if (StringUtils.isEmpty(newPassword)) {
	            ToastHelper.showTextRes(this, R.string.mark_newpassword, Toast.LENGTH_SHORT);
	            return;
	        }
			// Both passwords must be 6 to 16 characters drawn from letters, digits, space,
			// underscore or hyphen: abc12 is rejected as too short, while abc_123 passes.
			if (!StringUtils.matches(oldPassword, "^[A-Za-z0-9 _-]{6,16}$")) {
	            ToastHelper.showTextRes(this, R.string.mark_oldpassworderror, Toast.LENGTH_SHORT);
	            return;
	        }
			if (!StringUtils.matches(newPassword, "^[A-Za-z0-9 _-]{6,16}$")) {
	            ToastHelper.showTextRes(this, R.string.mark_newpassworderror, Toast.LENGTH_SHORT);
	            return;
	        }
			//现在修改的密码与原密码是否是一致
			if (oldPassword.equals(newPassword)) {
	            ToastHelper.showTextRes(this, R.string.original_password_isnot_oldpassword, Toast.LENGTH_SHORT);
	            return;
	        }
			submitPasswordChange();
		}
		
	}
	@Override
	public void onFailure(Call call, IOException failure) {
		Logger.info(TAG, " onFailure : " + call.toString());
		hideLoading();
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		hideLoading();

		Logger.info(TAG, " onResponse : " + response.toString());
		String json = response.body().string();
		
		// Success needs a 2xx response and an ok status in the body. The success message asks the
		// user to log in again, so updateUserState(1) runs before navigateToLoginStack.
		if (response.isSuccessful() && isSuccess(json)) {
			ToastHelper.showTextRes(this, R.string.modify_password_sucess_relogin, Toast.LENGTH_SHORT);
			updateUserState(1);
			navigateToLoginStack(this);
		} else { 
			if (!showCrowdedOfflineIfNeeded(json)) {
				JSONObject obj = parseResponse(json);
				// The server's msg field is preferred; when it is missing or empty, or the body
				// does not parse as JSON, the default failure text is shown.
				String msg = (obj != null) ? obj.optString("msg") : "";
				if (TextUtils.isEmpty(msg)) {
					ToastHelper.showTextRes(this, R.string.modify_password_fail, Toast.LENGTH_SHORT);
				} else {
					showToast(this, msg);
				}
			}
		}
	}
}
