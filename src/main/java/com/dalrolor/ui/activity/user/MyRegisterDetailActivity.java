/*
 * Shows one reservation's details and lets the user cancel it on the server. onCreate calls
 * bindViews, readIntentExtras and updateViews in that order: the views must exist and status and
 * isExpert must be read before updateViews uses them. The tv_complete button opens a confirm
 * dialog, which calls cancelRegister. When the server returns flag 1, the button is relabelled,
 * the stored row for reserveId gets status 1, and EventBus notifies registered refresh listeners
 * such as the reservation list screen. Both exits, the tv_cancel view and the back key, return
 * RESULT_OK before finishing.
 */
package com.dalrolor.ui.activity.user;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolor.R;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.dao.MyRegisterDao;
import com.dalrolor.entities.MyRegisterHospitalEntity;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.CustomDialog;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.IOException;

import org.json.JSONObject;

/**
* 
* @ClassName: MyRegisterDetailActivity
* @Description:我的预约详情
 */
public class MyRegisterDetailActivity extends BaseActivity implements View.OnClickListener{
	private static String TAG= MyRegisterDetailActivity.class.getSimpleName();

	/** 预约流水号 */
	private String reserveId;
	/** 真实姓名 */
	private String realName;
	private String password;
	/** 医院名称 */
	private String hospitalName;
	/** 科室名称*/
	private String departmentName;
	/** 出诊医生 */
	private String doctorName;
	/** 医生职称 */
	private String doctorRank;
	/** 就诊日期 */
	private String regDate;
	/** 就诊时间段 */
	private String regTime;
	/** 是否是专家 */
	private String isExpert;
	/** 就诊流水号 */
	private String regHistoryId;
	/**
	 * Passed unchanged to TreatmentNoticeActivity when the ll_treatmentNotice row is tapped.
	 */
	private String  treatmentNotice;
	/**
	 * Status code as text from the "status" extra; updateViews maps "0" to "5" onto button labels,
	 * and only "0" leaves the button enabled for cancelling.
	 */
	private String status;
	/**
	 * Holds the last dialog built by showCustomDialog, so a later call can close it before opening
	 * a new one.
	 */
	private CustomDialog customDialog;
	/**
	 * Client built once per activity with ApiType.NONE; only cancelRegister uses it.
	 */
	private ApiClient httpClient = (ApiClient) new RequestBuilder<>().build(RequestBuilder.ApiType.NONE);
	/**
	 * Sent together with reserveId in the cancel request.
	 */
	private String hospitalId;

	/**
	 * The same view serves as the cancel button and as the status label that updateViews writes.
	 */
	TextView completeButton;
	private LinearLayout treatmentNoticeLayout;
	TextView  reserveIdText;
	TextView  realNameText;
	TextView  passwordText;
	TextView  hospitalNameText;
	TextView  departmentNameText;
	TextView  doctorNameText ;
	TextView doctorRankText ;
	TextView  regDateText ;
	TextView  regTimeText ;
	TextView isExpertText;
	/**
	 * Width in pixels; showCancelDialog sizes its dialog to 75% of this value.
	 */
	public static int getScreenWidth(Context context) {
	return  context.getResources().getDisplayMetrics().widthPixels;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Inflating comes first because bindViews looks up views in this layout.
		setContentView(R.layout.activity_myregister_detail);
		bindViews();
		readIntentExtras();
		updateViews();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaves with RESULT_OK, just as the back key does in onKeyUp.
		case R.id.tv_cancel:
			this.setResult(RESULT_OK);
			finish();
			break;
		// A disabled view receives no clicks, so the dialog can only open while status is "0".
		case R.id.tv_complete:
			showCancelDialog();
			break;
		case R.id.ll_treatmentNotice:
			openTreatmentNotice();
			break;


		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Closes a loading indicator that may still be open if the activity ends before the cancel
		// response arrives.
		hideLoading();
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back is handled on key-up: the result is set, the activity finishes, and true marks the
		// event as consumed; other keys go to the superclass.
		case KeyEvent.KEYCODE_BACK:
			this.setResult(RESULT_OK);
			finish();
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;

		}
		return result;
	}

	private void openTreatmentNotice() {
		Intent intent = new Intent(this, TreatmentNoticeActivity.class);
		// setFlags replaces any flags already set; SINGLE_TOP reuses a TreatmentNoticeActivity
		// already at the top of the stack instead of stacking another one.
		intent.setFlags(intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("treatmentNotice",  treatmentNotice);
		Logger.debug(TAG, "--------treatmentNotice--" +  treatmentNotice);
		this.startActivity(intent);

	}

	public void updateViews() {
		// Only the button state is posted through handler4; the text fields below are set
		// directly. For example, status "1" gives "已退号" and a disabled button. A value outside "0"
		// to "5" leaves the button as the layout defines it.
		handler4.post(new Runnable() {

			@Override
			public void run() {
				if (status.equals("0")) {
					completeButton.setText("取消预约");
					completeButton.setEnabled(true);
				}else if (status.equals("1")){
					completeButton.setText("已退号");
					completeButton.setEnabled(false);
				}else if (status.equals("2")){
					completeButton.setText("爽约");
					completeButton.setEnabled(false);
				}else if (status.equals("4")){
					completeButton.setText("已取号");
					completeButton.setEnabled(false);
				}else if (status.equals("5")){
					completeButton.setText("停诊");
					completeButton.setEnabled(false);
				}else if (status.equals("3")){
					completeButton.setText("已就诊");
					completeButton.setEnabled(false);
				}

			}
		});
		reserveIdText.setText(reserveId);
		realNameText.setText(realName);
		passwordText.setText(password);
		hospitalNameText.setText(hospitalName);
		departmentNameText.setText(departmentName);
		doctorNameText.setText(doctorName);
		doctorRankText.setText(doctorRank);
		regDateText.setText(regDate);
		regTimeText.setText(regTime);
		// "1" shows the expert clinic label; any other value, including the "" set by
		// readIntentExtras, shows the general clinic label.
		isExpertText.setText(isExpert.equals("1") ? "专家门诊" : "普通门诊");

	}

	public void readIntentExtras() {
		Intent intent = getIntent();
		// These keys must match the ones MyRegisterHospitalActivity.onItemClick puts into the
		// bundle; a missing key leaves the field null.
		hospitalId= intent.getStringExtra( "hospitalid" );
		reserveId= intent.getStringExtra( "reserveid" );
		treatmentNotice = intent.getStringExtra( "treatmentnotice" );
		String string = intent.getStringExtra( "isexpert" );
		// isExpert is turned into "" when empty or absent, so the equals call in updateViews never
		// receives null; the other fields are not treated this way.
		isExpert = TextUtils.isEmpty(string) ? "" : string;
		regHistoryId = intent.getStringExtra( "reghistoryid" );
		Logger.debug(TAG, "-----医院ID-hospitalid----" + hospitalId + "----预约单号--reserveid---" + reserveId
				+"----就诊须知--treatmentnotice---" + treatmentNotice
				+"-----门诊类型-isexpert---" + string);
		status = intent.getStringExtra( "status" );
		realName= intent.getStringExtra( "realname" );
		password= intent.getStringExtra( "password" );
		hospitalName= intent.getStringExtra( "hospitalname" );
		departmentName= intent.getStringExtra( "departmentname" );
		doctorName= intent.getStringExtra( "doctorname" );
		doctorRank= intent.getStringExtra( "doctorrank" );
		regDate= intent.getStringExtra( "regdate" );
		regTime= intent.getStringExtra( "regtime" );

	}

	public void bindViews() {
		// This activity is the single click listener for the three views wired here, and onClick
		// tells them apart by id.
		completeButton = (TextView) findViewById(R.id.tv_complete);
		treatmentNoticeLayout = (LinearLayout) findViewById(R.id.ll_treatmentNotice);
		treatmentNoticeLayout.setOnClickListener(this);
		findViewById(R.id.tv_cancel).setOnClickListener(this);
		completeButton.setOnClickListener(this);
		reserveIdText = (TextView) findViewById(R.id.tv_reserveid);
		realNameText = (TextView) findViewById(R.id.tv_realname);
		passwordText =  (TextView) findViewById(R.id.tv_password) ;
		hospitalNameText = (TextView) findViewById(R.id.tv_hospitalName);
		departmentNameText =  (TextView) findViewById(R.id.tv_departmentName);
		doctorNameText = (TextView) findViewById(R.id.tv_doctorName);
		doctorRankText = (TextView) findViewById(R.id.tv_doctorRank);
		regDateText =(TextView) findViewById(R.id.tv_regDate);
		regTimeText = (TextView) findViewById(R.id.tv_regTime);
		isExpertText = (TextView) findViewById(R.id.tv_isExpert);

	}


	public void showCancelDialog() {
		final Dialog dialog = new Dialog(this, R.style.upload_dialog);
		float widthScale = 0.75f;
		// Dialog width is 75% of the screen width, rounded; for example, 1080 px gives 810.
		int width = Math.round(getScreenWidth(this) * widthScale);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Back or a touch outside closes the dialog and leaves the reservation unchanged.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		View contentView = View.inflate(this, R.layout.dialog_cancelregister, null);
		dialog.addContentView(contentView, layoutParams);
		final View sureBut = contentView.findViewById(R.id.userout_btn_sure);
		final View cancelBut  = contentView.findViewById(R.id.userout_btn_cancel);
		View.OnClickListener listener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog closes for either button; only the confirm button shows loading and
				// sends the cancel request, and the cancel button does nothing more.
				dialog.dismiss();
				if (v.getId() == R.id.userout_btn_sure) {
					showLoading(MyRegisterDetailActivity.this);
					cancelRegister(hospitalId,reserveId);
				} else if (v.getId() == R.id.userout_btn_cancel) {

				}
			}
		};

		sureBut.setOnClickListener(listener);
		cancelBut.setOnClickListener(listener);
		dialog.show();
	}

	/**
	* 取消预约
	* @param hospitalId
	* @param reserveId
	*/
	public void cancelRegister(String hospitalId,final String reserveId){
		  // hideLoading runs on both failure and response, so the indicator from the confirm
		  // button is always closed.
		  httpClient.cancelReserve(this,hospitalId,reserveId, new HttpHelper.HttpCallback() {

			  @Override
			  public void onFailure(Call request, IOException e) {
				  hideLoading();
			  }

			  @Override
			  public void onResponse(Call request, Response response) throws IOException {
				  hideLoading();
				  // The body can be read only once, so the text is kept in result for logging and
				  // parsing.
				  final String result = response.body().string();
					Logger.info(TAG, "-----挂号详情中取消预约返回---- " + result);
					JSONObject json = JsonParseUtil.parseObject(result);
					// If the body is not JSON, data stays null and msg becomes "", which sends any
					// non-OK reply to the stock toast.
					JSONObject data = json == null ? null : json.optJSONObject("data");
					String msg = json == null ? "" : json.optString("msg");
				  // Success needs response.isSuccessful() and an OK status in the JSON body; otherwise the
				  // server msg is toasted, or a stock string when msg is empty.
				  if (response.isSuccessful() && JsonParseUtil.isStatusOk(result)) {
						// The "flag" value in data picks the outcome: 1 means cancelled, 2 shows
						// the server msg in a dialog, and any other number shows nothing.
						String value = data.optString("flag");
						Logger.debug(TAG, "--ss-----" + value);
						if (Integer.parseInt(value)==1) {
							ToastHelper.showText(MyRegisterDetailActivity.this, "取消预约成功", Toast.LENGTH_SHORT);
							// Button and database changes are posted through handler4. The local
							// row is set to status 1, matching the "已退号" label, and then listeners
							// reload, so the list screen shows the change.
							handler4.post(new Runnable() {
								@Override
								public void run() {

									completeButton.setText("已退号");
									completeButton.setEnabled(false);
									MyRegisterHospitalEntity entity = MyRegisterDao.findOne(
											MyRegisterDetailActivity.this, "reserveid='" + String.valueOf(reserveId).replace("'", "''") + "'", null, false);
									if(entity!=null) {
										entity.status = 1;
										MyRegisterDao.update(MyRegisterDetailActivity.this, entity, "status");
									}
									EventBus.getInstance().notifyDataRefresh();
								}
							});
						}else if (Integer.parseInt(value)==2) {
							showCustomDialog(msg);
						}
				  }else{
					  // A failed reply without a server message falls back to the
					  // toast_cancel_order string resource.
					  if (TextUtils.isEmpty(msg)) {
						  ToastHelper.showTextRes(MyRegisterDetailActivity.this, R.string.toast_cancel_order, Toast.LENGTH_SHORT);
					  }else{
						  ToastHelper.showText(MyRegisterDetailActivity.this, msg, Toast.LENGTH_SHORT);
					  }

				  }

			  }
		  });

	}
	
	private void showCustomDialog( final String message) {
		// An open dialog is closed right away; the new one is built inside the posted runnable.
		if (customDialog != null && customDialog.isShowing()) {
			customDialog.cancel();
			customDialog.dismiss();
		}
		handler4.post(new Runnable() {
			@Override
			public void run() {
				// Loading is hidden again here because this dialog can be reached from the cancel
				// response path.
				hideLoading();
				customDialog = StringUtils.createCustomDialog(MyRegisterDetailActivity.this, true,message, "关闭",
						R.layout.custom_dialog_cancelregister,
						new  CustomDialog.DialogClickListener() {
					@Override
					public void onClick(View v) {
						Logger.debug(TAG, "-------customdialog-------进来了");
						// Both the helper and a direct cancel/dismiss close the dialog; the
						// isShowing check skips the second step once it is closed.
						StringUtils.dismissDialog(customDialog);
						if (customDialog != null && customDialog.isShowing()) {
							customDialog.cancel();
							customDialog.dismiss();
						}

					}
					},
					 new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {

						}
					});
			}
		});
	}
}
