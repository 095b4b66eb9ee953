/*
 * Runs the second step of password recovery: it checks the real name the user enters and, once the
 * server accepts it, opens step three. The watcher on the name field filters input as it is typed.
 * The confirm click then applies a stricter pattern and calls checkRealName with the phone number
 * and code held in BackPassStep1Activity's static fields. Only one check is kept in pendingCall,
 * and a new click or onDestroy cancels it. A RESULT_OK from step three is passed on, so this
 * screen closes too.
 */
package com.dalrolor.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrolor.R;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BackPassStep2Activity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CODE = 100;

	private static final String TAG11 = "BackPassStep2Activity";

	// 真实姓名
	private EditText nameEdit;

	private Button confirmButton;

	/**
	 * Filter used while typing: one or more CJK ideographs, ASCII letters, digits or the middle
	 * dot. The click-time check is stricter, so text such as "Tom1" passes here but is rejected on
	 * confirm.
	 */
	private Pattern namePattern = Pattern.compile("^[\\u4e00-\\u9fa5a-zA-Z0-9\\·]+$");

	/**
	 * Set just before the watcher calls setText itself, so the nested change that setText fires is
	 * neither recorded nor checked. The nested onTextChanged clears the flag again.
	 */
	private boolean suppressTextChange;

	private int previousSelection;

	private String previousText;

	private Call pendingCall;
	private ApiService userApi = new RequestBuilder<ApiService>().build(RequestBuilder.ApiType.USER);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acvitity_user_authenticateuser);

		findViewById(R.id.tv_cancel).setOnClickListener(this);

		nameEdit = (EditText) findViewById(R.id.et_realName);
		// Restores the previous text when the input contains characters outside the allowed set
		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!suppressTextChange) {
					// Snapshot taken before each user edit, which onTextChanged restores if the
					// edit is rejected.
					previousSelection = nameEdit.getSelectionEnd();
					previousText = s.toString();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!suppressTextChange) {
					// Only edits that insert characters are checked, and deletions (count 0) are
					// kept. Clearing the field to empty is therefore allowed even though the
					// pattern needs at least one character.
					if (count >= 1) {
						Matcher m = namePattern.matcher(s.toString());
						if (!m.matches()) {
							suppressTextChange = true;
							nameEdit.setText(previousText);
							nameEdit.invalidate();
						}
					}
				} else {
					suppressTextChange = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every change, a rollback included, so the cursor always ends at the
				// end of the text.
				nameEdit.setSelection(nameEdit.getText().length());
			}
		});
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		confirmButton.setOnClickListener(this);
	}

	private void cancelPendingCall() {
		if(pendingCall!=null && !pendingCall.isCanceled()){
			pendingCall.cancel();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				finish();
				break;
			case R.id.btn_confirm: {
				String name = nameEdit.getText().toString();
				if (StringUtils.isEmpty(name)) {
					ToastHelper.showText(this, "请输入真实姓名", Toast.LENGTH_SHORT);
					return;
				}
				// Two to five CJK ideographs, optionally followed by further two-to-five groups
				// each joined by a middle dot. "张三" passes, while "张" or "张三·李" (a one-character
				// group) fails.
				if (!StringUtils.matches(name, "^[\u4e00-\u9fa5]{2,5}(?:·[\u4e00-\u9fa5]{2,5})*$")) {
					ToastHelper.showText(this, "请输入正确的姓名", Toast.LENGTH_SHORT);
					return;
				}
				//联网判断
				boolean isConnected = NetworkUtils.isNetworkAvailable(this);
				if (!isConnected) {
					ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
					return;
				}

				// Drops any earlier check still in flight, so only the latest name's answer can
				// open step three.
				cancelPendingCall();
				pendingCall = userApi.checkRealName(BackPassStep1Activity.phoneNumber, BackPassStep1Activity.verificationCode, name, new HttpHelper.HttpCallback(){
					@Override
					public void onFailure(Call httpCall, IOException e) {
						Logger.info(TAG11, "请求失败＝ request : " + httpCall.toString());
						// A call cancelled by a repeat click or onDestroy also ends here, and
						// skipping the toast keeps that silent.
						if (!httpCall.isCanceled()) {
							showToast(BackPassStep2Activity.this, getString(R.string.toast_check_network));
						}
					}

					@Override
					public void onResponse(Call httpCall, Response httpResponse) throws IOException {
						String result = httpResponse.body().string();
						Logger.info(TAG11, "返回实体为＝" + result);

						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(result);
							String status = jsonObject.getString("status");
							// Status "0" is success. Any other status shows the server's msg. A
							// missing key throws JSONException, which is printed and shown to the
							// user as a failed request.
							if (status.equals("0")) {
								openStep3();
							} else {
								showToast(BackPassStep2Activity.this, jsonObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showToast(BackPassStep2Activity.this, "请求失败，请稍后重试");
						}
					}
				});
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
				Intent intent = new Intent(BackPassStep2Activity.this, BackPassStep3Activity.class);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}

	@Override protected void onDestroy() {
		cancelPendingCall();
		super.onDestroy();
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Step three returns RESULT_OK once the password is reset, and forwarding it closes this
		// screen as well. Any other result leaves this screen open for another try, and
		// requestCode is not checked.
		if(resultCode == RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
