/*
 * Second binding screen, started with a "flag" extra that says whether the verified number is
 * already registered. It takes a password and an optional recommend code, then calls bindAccount
 * with the social-login openId and BindingAccountActivity.phoneNumber. On success the returned
 * user is saved through UserDao with the encoded password, MainActivity opens and RESULT_OK is
 * returned. The recommend code can be typed or filled from a QR scan through CaptureActivity,
 * whose result arrives in onActivityResult. A forgot-password link switches to
 * BackPassStep1Activity instead.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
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
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.SocialLoginHelper;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;
import com.google.zxing.CaptureActivity;

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定界面：员2绑定账户
 */
public class BindingAccountRegisteredActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "BindingAccountRegisteredActivity";

	private static final int REQUEST_CODE = 100;

	// 密码
	private EditText passwordEdit;

	private Button confirmButton;

	// 推荐码
	private EditText recommendCodeEdit;

	private Call pendingCall;
	private ApiService userApi = new RequestBuilder<ApiService>().build(RequestBuilder.ApiType.USER);
	
	//推荐码（默认为空）
	private String recommendCode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_bindingaccountregistered);
		findViewById(R.id.backTV).setOnClickListener(this);
		bindViews();
	}

	
	private void bindViews() {
		passwordEdit = (EditText) findViewById(R.id.txt_setPassword);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		
		confirmButton.setOnClickListener(this);
		TextView registeredOrUnregister = (TextView) findViewById(R.id.tv_registeredOrUnregistered);
		String isRegistered=getIntent().getStringExtra("flag");
		//忘记密码
		TextView tvForgetPass = (TextView) findViewById(R.id.tv_forgetPass);
		tvForgetPass.setOnClickListener(this);
		//二维码
		findViewById(R.id.iv_twocode).setOnClickListener(this);
		
		recommendCodeEdit = (EditText) findViewById(R.id.txt_RecommendCode);
		
		LinearLayout tvReComCode = (LinearLayout) findViewById(R.id.ll_RecommendCode);
		
		// Registered numbers hide the recommend-code row, and unregistered ones hide the
		// forgot-password link. Any flag other than "true" counts as unregistered.
		if(isRegistered.equals("true")){
			registeredOrUnregister.setText("手机号已注册,请直接登录");
			tvReComCode.setVisibility(View.GONE);
		}else{
			registeredOrUnregister.setText("手机号未注册,请设置登录密码绑定");
			tvForgetPass.setVisibility(View.GONE);

		}
		
	}
	
	private void cancelPendingCall(){
		if(pendingCall!=null && !pendingCall.isCanceled()){
			pendingCall.cancel();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backTV:
				finish();
				break;
			case R.id.btn_confirm: {
				String password = passwordEdit.getText().toString();
				if (StringUtils.isEmpty(password)) {
					ToastHelper.showText(this, "请输入密码", Toast.LENGTH_SHORT);
					return;
				}
				// Same rule as the reset screen: 6 to 16 letters, digits, spaces, underscores or
				// hyphens. "abc_12" passes, "abc12" fails.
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
				String recommendNum = recommendCodeEdit.getText().toString();
				// A non-empty field wins. An empty field keeps whatever recommendCode already
				// holds, such as a scanned code or a value from an earlier confirm.
				if(!StringUtils.isEmpty(recommendNum)){
					recommendCode=recommendNum;
				}
				pendingCall = userApi.bindAccount(SocialLoginHelper.openId.toString(), BindingAccountActivity.phoneNumber, newPassword, recommendCode, new HttpHelper.HttpCallback(){
					@Override
					public void onFailure(Call httpCall, IOException e) {
						Logger.info(TAG, "请求失败＝ request : " + httpCall.toString());
						if (!httpCall.isCanceled()) {
							showToast(BindingAccountRegisteredActivity.this, "请求失败,请稍后重试");
						}
					}

					@Override
					public void onResponse(Call httpCall, Response httpResponse) throws IOException {
						String result = httpResponse.body().string();
						Logger.info(TAG, "返回实体为＝" + result);

						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							// "data" is read before status with optString, so a response without
							// "data" still reaches the msg toast.
							String userResult = jsonObject.optString("data");
							String status = jsonObject.getString("status");
							if (status.equals("0")) {
								Logger.debug(TAG, "-----找回请求第3步成功");

								// The data string is parsed as a JSON object of its own. If it is
								// missing or not an object, the constructor throws, and the catch
								// below only prints it without navigating.
								UserInfo user = JsonParseUtil.parseUserInfo(new JSONObject(userResult));
								// The saved user carries the encoded password that was sent in
								// this request, not the raw text.
								user.password = newPassword;
								String mobile = user.mobile;
								UserDao.saveUser(BindingAccountRegisteredActivity.this, user);
							
								handler4.post(new Runnable() {
									@Override
									public void run() {
										
										Intent intent = new Intent(BindingAccountRegisteredActivity.this, MainActivity.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
										startActivity(intent);
										// RESULT_OK makes BindingAccountActivity close as well.
										setResult(RESULT_OK);
										finish();
									}
								});
								
							} else {
								showToast(BindingAccountRegisteredActivity.this, jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				break;
			}
			
			case R.id.iv_twocode:
				// Opens the scanner with request code 100; the "result" extra it returns fills the
				// recommend code.
				launchForResult(CaptureActivity.class, REQUEST_CODE);

				break;
				
			case R.id.tv_forgetPass:
				//忘记密码跳转
				Intent intent = new Intent(this, BackPassStep1Activity.class);
				// Replaces this screen with password recovery, since finish follows the start.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				
				break;
			default:
				break;
		}
	}

	/**
	 * Overrides BaseActivity's logoutToLogin: it shows a reset-password toast through handler4,
	 * opens LoginActivity brought to front, returns RESULT_OK and finishes.
	 */
	@Override
	protected void logoutToLogin() {
		StringUtils.showToastOnHandler(
				BindingAccountRegisteredActivity.this, handler4, "重新设置密码成功,请重新登录");
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		setResult(RESULT_OK);
		finish();
	}

	protected void launchForResult(Class<?> cls, int requestCode) {
		Intent intent = new Intent(this, cls);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Every screen launched through this method gets the "register" extra set to "1".
		intent.putExtra("register", "1");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the scan request is handled, and resultCode is not checked. A non-empty "result"
		// fills the field, an empty or absent one resets recommendCode to "", and a null intent
		// leaves it unchanged.
		if(requestCode==REQUEST_CODE){//扫二维码返场
			if(data!=null){
				recommendCode = data.getStringExtra("result");
				if(!StringUtils.isEmpty(recommendCode)){
					recommendCodeEdit.setText(recommendCode);
				}else{
					recommendCode = "";
				}
			}
			
		}
	}
}
