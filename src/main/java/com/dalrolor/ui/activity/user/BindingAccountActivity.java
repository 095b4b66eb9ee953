/*
 * Verifies a phone number before a third-party account is bound. One click asks the server to send
 * a code to the encrypted number, and the other checks the number and code with
 * checkMobileRegistered. The entered number and code stay in public static fields that
 * BindingAccountRegisteredActivity reads later. Requests in flight are kept in pendingCalls, keyed
 * by their API URL constants, so each kind is replaced on a repeat click; onDestroy cancels them
 * all along with the countdown. Whether the number is registered is passed to the next screen as a
 * "true"/"false" flag.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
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

import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定账户：员绑定账户之前验证手机号码
 */
public class BindingAccountActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG12 = "BindingAccountActivity";

	private static final int REQUEST_CODE = 100;

	// 发送验证码、绑定手机号－检验
	private static final String SEND_CODE_KEY = ApiUrls.getBindThirdPartyICode;
	/**
	 * Both URL constants serve as keys into pendingCalls, one for each of the two requests.
	 */
	private static final String CONFIRM_KEY = ApiUrls.bindThirdPartyCheckMobile;

	// 手机号码
	private EditText phoneEdit;

	// 验证码
	private EditText codeEdit;

	private TextView sendCodeView;

	private Button confirmButton;

	/**
	 * Static so that BindingAccountRegisteredActivity can read the number without an intent extra.
	 * Both are assigned from the fields before validation runs.
	 */
	public static String phoneNumber;
	public static String verificationCode;

	private CountDownHelper countdown;

	/**
	 * Holds at most one call per key. cancelPendingCall removes and cancels the old entry before
	 * the new call is put.
	 */
	private Map<String, Call> pendingCalls = new HashMap<String,Call>();
	private ApiService userApi = new RequestBuilder<ApiService>().build(RequestBuilder.ApiType.USER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acvitity_user_bindingaccount);
		findViewById(R.id.backTV).setOnClickListener(this);
		
		bindViews();
	}

	private void bindViews() {
		phoneEdit = (EditText) findViewById(R.id.txt_phonenum);
		codeEdit = (EditText) findViewById(R.id.txt_verificationCode);
		sendCodeView = (TextView) findViewById(R.id.btn_verification);
		confirmButton = (Button) findViewById(R.id.btn_confirmRegister);
		sendCodeView.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
	}

	private void cancelPendingCall(String key){
		Call call = pendingCalls.remove(key);
		if(call!=null && !call.isCanceled()){
			call.cancel();
		}
	}

	/**
	 * Cancels every stored call but leaves the entries in the map; it is only called from
	 * onDestroy.
	 */
	private void cancelAllCalls(){
		Collection<Call> callCollection = pendingCalls.values();
		for(Call call : callCollection){
			if(!call.isCanceled()){
				call.cancel();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backTV:
				finish();
				break;
			case R.id.btn_verification:
				phoneNumber = phoneEdit.getText().toString();
				if (StringUtils.isEmpty(phoneNumber)) {
					ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
					return;
				}
				// Eleven digits, starting with 1 and then 3 to 9. "13812345678" passes, while
				// "12812345678" or a ten-digit number fails.
				if (!StringUtils.matches(phoneNumber, "^1[3-9]\\d{9}$")) {
					ToastHelper.showText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
					return;
				}
				//联网判断
				boolean isConnected = NetworkUtils.isNetworkAvailable(this);
				if (!isConnected) {
					ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
					return;
				}
				// If encryption, URL encoding or the send itself throws, the catch below only
				// prints the error, and no call is stored.
				try {
					String afterEn = Encryptor.encrypt(phoneNumber);
					String encodeMobile = URLEncoder.encode(afterEn, "utf-8");

					cancelPendingCall(SEND_CODE_KEY);
					Call sendCall = userApi.sendVerificationCode(encodeMobile, new HttpHelper.HttpCallback(){
						@Override
						public void onFailure(Call httpCall, IOException e) {
							Logger.info(TAG12, "请求失败＝ request : " + httpCall.toString());
							if (!httpCall.isCanceled()) {
								showToast(BindingAccountActivity.this, getString(R.string.toast_check_network));
							}
						}

						@Override
						public void onResponse(Call httpCall, Response httpResponse) throws IOException {
							String result = httpResponse.body().string();
							Logger.info(TAG12, "返回实体为＝" + result);


							JSONObject jsonObject = null;
							try {
								jsonObject = new JSONObject(result);
								String status = jsonObject.getString("status");
								if (status.equals("0")) {
									// The countdown on the send-code view starts only after the
									// server reports status "0", and it is started through
									// handler4 from this callback.
									handler4.post(new Runnable() {
										@Override
										public void run() {
											countdown = CountDownHelper.start(sendCodeView);
										}
									});
								} else {
									showToast(BindingAccountActivity.this, jsonObject.getString("msg"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					// Stored after the request is issued, so cancelAllCalls in onDestroy can reach
					// it.
					pendingCalls.put(SEND_CODE_KEY, sendCall);
				}

				catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_confirmRegister: {
				verificationCode = codeEdit.getText().toString();
				phoneNumber = phoneEdit.getText().toString();
				if (StringUtils.isEmpty(phoneNumber)) {
					ToastHelper.showText(this, "输入你的手机号", Toast.LENGTH_SHORT);
					return;
				}
				if (StringUtils.isEmpty(verificationCode)) {
					ToastHelper.showText(this, "输入验证码", Toast.LENGTH_SHORT);
					return;
				}
				if (!StringUtils.matches(phoneNumber, "^1[3-9]\\d{9}$")) {
					ToastHelper.showText(this, "手机号错误，请重新输入", Toast.LENGTH_SHORT);
					return;
				}
				// The code must be four to sixteen digits: "1234" passes, while "123" or "12a4"
				// fails.
				if (!StringUtils.matches(verificationCode, "^\\d{4,16}$")) {
					ToastHelper.showText(this, "请输入正确验证码", Toast.LENGTH_SHORT);
					return;
				}
				//联网判断
				boolean isConnected2 = NetworkUtils.isNetworkAvailable(this);
				// Named isConnected2 because the send-code case has no braces. Its isConnected is
				// still in scope here and could not be declared again.
				if (!isConnected2) {
					ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
					return;
				}

				Map<String, String> map = new HashMap<String, String>();
				map.put("mobile", phoneNumber);
				map.put("identifycode", verificationCode);

				cancelPendingCall(CONFIRM_KEY);
				Call checkCall = userApi.checkMobileRegistered(phoneNumber, verificationCode, new HttpHelper.HttpCallback(){
					@Override
					public void onFailure(Call httpCall, IOException e) {
						Logger.info(TAG12, "请求失败＝ request : " + httpCall.toString());
						if (!httpCall.isCanceled()) {
							showToast(BindingAccountActivity.this, getString(R.string.toast_check_network));
						}
					}

					@Override
					public void onResponse(Call httpCall, Response httpResponse) throws IOException {
						String result = httpResponse.body().string();
						Logger.info(TAG12, "返回实体为＝" + result);

						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							String status = jsonObject.getString("status");
							if (status.equals("0")) {
								// Any "data" other than the string "true" counts as not
								// registered, and the flag decides what the next screen shows.
								if(jsonObject.getString("data").equals("true")){
								openRegisteredScreen("true");
								}else{
								openRegisteredScreen("false");
								}
								
							} else {
								showToast(BindingAccountActivity.this, jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				pendingCalls.put(CONFIRM_KEY, checkCall);
				break;

			}
			default:
				break;
		}
	}

	private void openStep3() {
		handler4.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(BindingAccountActivity.this, BackPassStep3Activity.class);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}
	private void openRegisteredScreen(final String flag) {
		handler4.post(new Runnable() {


			@Override
			public void run() {
				Intent intent = new Intent(BindingAccountActivity.this, BindingAccountRegisteredActivity.class);
				intent.putExtra("flag", flag);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}	
	
	private void cancelCountdown(){
		// countdown stays null until a send succeeds, which is why this is checked first.
		if (countdown != null) {
			countdown.cancel();
		}
	}
	
	@Override protected void onDestroy() {
		cancelCountdown();
		cancelAllCalls();
		super.onDestroy();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When the bound-account screen ends with RESULT_OK, this screen closes and reports
		// RESULT_CANCELED to its own caller rather than passing OK on.
		if(resultCode == RESULT_OK){
			setResult(RESULT_CANCELED);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
