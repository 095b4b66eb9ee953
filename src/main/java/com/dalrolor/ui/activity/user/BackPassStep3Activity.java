/*
 * Final step of password recovery: it validates a new password, encodes it with PasswordEncoder
 * and sends it through resetPassword with the phone number and code from BackPassStep1Activity's
 * static fields. A success status leads to logoutToLogin, which opens the login screen and returns
 * RESULT_OK so that the step-two screen closes too. pendingCall holds the request in flight, and
 * it is cancelled before a resend and in onDestroy.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.crypto.PasswordEncoder;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置 密码
 * 
 */
public class BackPassStep3Activity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BackPassStep3Activity";

	private EditText passwordEdit;

	private Button confirmButton;

	private Call pendingCall;
	private ApiService userApi = new RequestBuilder<ApiService>().build(RequestBuilder.ApiType.USER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_resetpwd);

		bindViews();
	}

	private void bindViews() {
		passwordEdit = (EditText) findViewById(R.id.txt_setPassword);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	private void cancelPendingCall() {
		if(pendingCall!=null && !pendingCall.isCanceled()){
			pendingCall.cancel();
		}
	}

	@Override
	protected void onDestroy() {
		cancelPendingCall();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				finish();
				break;
			case R.id.btn_confirm: {
				String password = passwordEdit.getText().toString();
				if (StringUtils.isEmpty(password)) {
					ToastHelper.showText(this, "请输入新密码", Toast.LENGTH_SHORT);
					return;
				}
				// Six to sixteen characters from letters, digits, space, underscore and hyphen.
				// "abc_12" passes; "abc12" (five characters) fails.
				if (!StringUtils.matches(password, "^[A-Za-z0-9 _-]{6,16}$")) {
					ToastHelper.showText(this, "请输入6-16位字母数字", Toast.LENGTH_SHORT);
					return;
				}

				//联网判断
				boolean isConnected = NetworkUtils.isNetworkAvailable(this);
				if (!isConnected) {
					ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
					return;
				}

				//密码加密
				final String newPassword = PasswordEncoder.encode(password);

				cancelPendingCall();
				pendingCall = userApi.resetPassword(BackPassStep1Activity.phoneNumber, BackPassStep1Activity.verificationCode, newPassword,  new HttpHelper.HttpCallback(){
					@Override
					public void onFailure(Call httpCall, IOException e) {
						Logger.info(TAG, "请求失败＝ request : " + httpCall.toString());
					}

					@Override
					public void onResponse(Call httpCall, Response httpResponse) throws IOException {
						// A response that arrives after its call was cancelled is dropped before
						// its body is read.
						if (httpCall.isCanceled()) {
							return;
						}
						String result = httpResponse.body().string();
						Logger.info(TAG, "返回实体为＝" + result);

						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							String status = jsonObject.getString("status");
							// Any status other than "0" shows the server's msg. A reply that is
							// not JSON or lacks status is only printed.
							if (status.equals("0")) {
								Logger.debug(TAG, "-----找回请求第3步成功");

								// logoutToLogin posts only its toast to handler4; the navigation
								// in it runs inside this callback.
								logoutToLogin();
								
							} else {
								showToast(BackPassStep3Activity.this, jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Overrides BaseActivity's logoutToLogin to show the reset message. It opens LoginActivity
	 * with FLAG_ACTIVITY_BROUGHT_TO_FRONT, and its RESULT_OK is what BackPassStep2Activity waits
	 * for before finishing itself.
	 */
	@Override
	protected void logoutToLogin() {
		StringUtils.showToastOnHandler(BackPassStep3Activity.this, handler4, "重新设置密码成功,请重新登录");
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}
}
