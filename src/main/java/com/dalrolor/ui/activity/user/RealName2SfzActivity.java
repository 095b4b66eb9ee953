/*
 * Lets the user confirm one family member's real name by entering an 18-character ID card number,
 * prefilled with the member's name and stored number from the local family table. Tapping complete
 * runs a length check and then IdCardValidator, and submitVerification sends the number. On
 * success it calls updateIdCard to copy the server record into local storage, and it returns an OK
 * result carrying fid, position, the number and isrealname. readExtras must run before initViews,
 * because the local lookup uses the familyId it sets.
 */
package com.dalrolor.ui.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.IdCardValidator;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.CacheInfoDao2;
import com.dalrolor.dao.FamilyDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.CacheInfo;
import com.dalrolor.entities.Family;
import com.dalrolor.net.FamilyApi;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份证实名认证
 */
public class RealName2SfzActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener {
	private static final String logTag = "RealName2SfzActivity";

	private TextView nameView;
	private EditText cidInput;
	private Button confirmButton;
	private Intent intent;
	private int familyId;
	private int position;
	private Call call;
	private ImageButton clearButton;

	/**
	 * API client for the verification request; updateIdCard builds its own instance instead of
	 * using this one.
	 */
	private FamilyApi familyApi = new RequestBuilder<FamilyApi>()
			.create(RequestBuilder.ApiType.FAMILY);
	
	/**
	 * Only a result that returns with this code, 1001, and RESULT_OK fills the ID field, using the
	 * "result" extra.
	 */
	private int requestCode = 1001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.real_name2sfz);
		// Sets familyId and position; a missing extra falls back to 10000, so the lookup in
		// initViews becomes "familyid=10000".
		readExtras();
		initViews();
		super.onCreate(savedInstanceState);
	}

	public void initViews() {
		Family famliy = FamilyDao.queryFamily(this, "familyid="+ familyId, null, false);
		nameView = (TextView) findViewById(R.id.edt_name);
		nameView.setText(famliy.name);
		cidInput = (EditText) findViewById(R.id.edt_cid);
		confirmButton = (Button) findViewById(R.id.btn_confirm);
		clearButton = (ImageButton) findViewById(R.id.ib_clear);
		findViewById(R.id.tv_complete).setOnClickListener(this);

		clearButton.setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		cidInput.setText(famliy.cid);
		cidInput.setSelection(cidInput.getText().length()); // 把光标放到最后。
		// The listener is added after the stored number is set, so that first setText does not run
		// afterTextChanged, and the clear button keeps its layout visibility until the first edit.
		cidInput.addTextChangedListener(this);
		confirmButton.setOnClickListener(this);
	}

	public void readExtras() {
		Intent intent = getIntent();
		intent.getStringExtra("name");	
		familyId = intent.getIntExtra("fid", 10000);
		position=intent.getIntExtra("id", 10000);
	}

	@Override
	public void onClick(View v) {
		String name = null;
		String cid = null;
		switch (v.getId()) {
		case R.id.tv_cancel:
			this.finish();
			break;
		case R.id.tv_complete:
			
			name =nameView.getText().toString();
			cid = cidInput.getText().toString();
			
			// The checks run in order: empty, then length, then IdCardValidator. For example, a
			// 15-character number stops at the length check and never reaches the validator.
			if (StringUtils.isEmpty(cid)) {
				ToastHelper.showTextRes(this, R.string.nocid, Toast.LENGTH_SHORT);
			} else if (cid.length() != 18) {
				ToastHelper.showText(this, "身份证号码填写错误，请重新输入", Toast.LENGTH_SHORT);
			} else {
				IdCardValidator idCardValidator = new IdCardValidator();
				if (idCardValidator.isValid(cid)) {
					ToastHelper.showText(this, "身份证号码正确", Toast.LENGTH_SHORT);
					Logger.debug(logTag, "-----验证亲友实名认证---- "+familyId
							+"----"+cid);
					submitVerification("" + familyId, cid); // 提交参数 亲友的id，身份证号码
					// Leaves the switch straight after submitting; the failure branch resets the
					// validator before it shows its toast.
					break;
				} else {
					idCardValidator.reset();
					ToastHelper.showText(this, "认证失败，请输入真实合法的身份证号码。", Toast.LENGTH_SHORT);
				}

			}
			break;

		case R.id.ib_clear:
			cidInput.setText("");
			break;
		default:
			break;
		}

	}

	public void submitVerification(final String fid, final String cid) {
		
		showLoading(this);
		cancelCall();

		familyApi.verifyRealName(this, fid, cid, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException ex) {
				hideLoading();
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				hideLoading();

				// The body is read once into a string, because an OkHttp response body can be
				// consumed only once; both branches below parse this copy.
				String body = response.body().string();
				Logger.debug(logTag, "-----验证亲友实名认证---- " + body);

				// Success needs both a 2xx response and a status that JsonParseUtil accepts.
				// Otherwise, unless showCrowdedOfflineIfNeeded handles the body, the server's
				// "msg" is shown, or empty text when the body does not parse as an object.
				if (response.isSuccessful() && JsonParseUtil.isStatusOk(body)) {
					updateIdCard(fid, cid);
					ToastHelper.showText(RealName2SfzActivity.this, "成功实名验证",
							Toast.LENGTH_SHORT);
					// Reuses the launching intent and adds fid as a String, the row position and
					// the entered number, so the caller can update its list entry.
					Intent intent = getIntent();
					intent.putExtra("fid", fid);
					intent.putExtra("position", position);
					intent.putExtra("shenfenzhengid", cidInput.getText().toString());
					intent.putExtra("isrealname", true);
					setResult(Activity.RESULT_OK, intent);
					RealName2SfzActivity.this.finish();
				} else if (!showCrowdedOfflineIfNeeded(body)) {
					JSONObject statusMsgJson = JsonParseUtil
							.parseObject(body);

					String msg = statusMsgJson != null ? statusMsgJson
							.optString("msg") : "";
					ToastHelper.showText(RealName2SfzActivity.this, msg,
							Toast.LENGTH_SHORT);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == this.requestCode && resultCode == RESULT_OK) {
			cidInput.setText(data.getStringExtra("result"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		cancelCall();
		hideLoading();
		super.onDestroy();
	}

	/**
	 * Cancels the held call only when one is set and not already cancelled, so a second call does
	 * nothing more.
	 */
	private void cancelCall() {
		if (call != null && !call.isCanceled()) {
			call.cancel();
		}
	}

	public void updateIdCard(final String fid, final String cid) {
		FamilyApi familyApi = new RequestBuilder<FamilyApi>()
				.create(RequestBuilder.ApiType.FAMILY);

		familyApi.updateIdCard(this, fid, cid, new HttpHelper.HttpCallback() {
			@Override
			public void onFailure(Call call, IOException ex) {
				Logger.info(logTag, "请求失败＝ request : " + call.toString());
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				String body = response.body().string();
				Logger.info(logTag, "修改身份证返回实体为＝" + body);

				try {
					JSONObject object = new JSONObject(body);
					// Success means "status" equals the string "0"; a missing "status" or a
					// non-JSON body throws JSONException, which is only printed.
					boolean status = object.getString("status").equals("0");

					if (status) {
						Family family = FamilyDao.queryFamily(
								RealName2SfzActivity.this, "familyid='"
										+ fid + "'", null, false);

						// The server's copy of the member gets the localId of the existing local
						// row, found by fid, so updateFamily writes over that row.
						Family jsonObj = JsonParseUtil.parseFamilyMember(object.optJSONObject("data")); 

						jsonObj.localId = family.localId;
						FamilyDao.updateFamily(RealName2SfzActivity.this,  jsonObj, new String[] {});
						EventBus.getInstance().postFamilyUpdate(true, jsonObj); // 发送监听，到界面会有刷新

						// 刷新历史数据表里的cid
						String where2 = "uid="
								+ UserDao.getCurrentUser(RealName2SfzActivity.this).uid
								+ " AND subjection='" + getString(R.string.report_sfz_card)
								+ "' AND personId='" + fid + "'";
						Logger.info(logTag, "where="+where2);
						// Matches the current user's cached record whose subjection is the
						// report_sfz_card string and whose personId is fid; with no match, no
						// cache row changes.
						CacheInfo info = CacheInfoDao2.queryCacheInfo(
								RealName2SfzActivity.this, where2, null, false);

						if (info != null) {
							info.cid = cid;
							CacheInfoDao2.updateCacheInfo(RealName2SfzActivity.this, info);
						}
					} else if (showCrowdedOfflineIfNeeded(body)) {
						
					} else {
						// Reached only when status is not "0" and showCrowdedOfflineIfNeeded did
						// not handle the body; a missing "msg" also throws JSONException.
						showToast(RealName2SfzActivity.this, object.getString("msg"), true);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before,
			int count) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable editable) {
		// The clear button shows only while the ID field holds text; tapping it empties the field,
		// and this method then hides the button again.
		if (StringUtils.isEmpty(cidInput.getText())) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}
}
