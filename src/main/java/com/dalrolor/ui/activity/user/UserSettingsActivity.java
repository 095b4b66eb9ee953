/*
 * Settings screen that sends each button to its sub-screen, logs the user out over the network and
 * checks for a newer app version. Logout runs from a confirmation dialog through logout(), and its
 * reply comes back to this activity's own onResponse and onFailure. The version check uses its own
 * anonymous callback, which can open an accept/reject dialog that starts a download. The field
 * updating and the static AppFlags.cacheFlag are set and cleared together. They are set when a
 * check starts and cleared on the up-to-date, already-downloaded, server-error, JSON-error,
 * failure and offline paths, on reject or plain dismissal of the dialog, and in onDestroy.
 */
package com.dalrolor.ui.activity.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.constants.AppConfig;
import com.dalrolor.common.constants.AppFlags;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.helper.LoginManager;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.common.utils.UpdateManager;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.base.BaseActivity;
import com.dalrolor.ui.view.CustomDialog;
import com.dalrolor.ui.view.ToastHelper;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置
 */
public class UserSettingsActivity extends BaseActivity implements OnClickListener,HttpHelper.HttpCallback {
	private static final String serverUrl = ApiUrls.logout;
	private static final String TAG22 = "UserSettingsActivity";
	/**
	 * The update prompt currently shown; handleUpdateInfo cancels a still-showing one before
	 * building a new one.
	 */
	private CustomDialog updateDialog;
	private String updateExplain;
	private ImageView warnIcon;
	private RelativeLayout checkUpdateLayout;
	private Button btnLogout,btnNews,btnWifi,btnGesture;
	private Button btnBack;
	/**
	 * The in-flight logout call, kept so cancelRequest can stop it before a new logout and in
	 * onDestroy.
	 */
	private Call requestCall;
	/**
	 * Read from the "flag" extra: 2 shows the warning icon, 1 hides it; it is handed back as
	 * "flag2" when the back button is pressed.
	 */
	private int sourceFlag;
	/**
	 * One user-type ApiService instance serves both the logout and the version-check requests.
	 */
	private ApiService currentUser = (ApiService) new RequestBuilder().create(RequestBuilder.ApiType.USER);
	/**
	 * Set to true by either dialog button; onDismiss reads it to tell a button choice apart from a
	 * dismissal with no choice.
	 */
	private boolean updateCancelled = false;		//是否已在升级对话框中做出选择
	private boolean updating = false; 		//是否正在更新app
	
	/**
	 * Width in pixels from the context's display metrics; showLogoutDialog sizes its dialog from
	 * it.
	 */
	public static int getScreenWidth(Context context){
		  DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
		  return  metrics.widthPixels;
	  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings_main);
		initViews(); 
		requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent intent = getIntent();
		// A missing extra gives 0, so neither branch runs and warnIcon keeps the visibility set in
		// the layout.
		sourceFlag = intent.getIntExtra("flag", 0);  // 0为默认值
		if(sourceFlag == 2){
			warnIcon.setVisibility(View.VISIBLE);
		}else if(sourceFlag == 1){
			warnIcon.setVisibility(View.GONE);
		} 
	}

   	@Override
	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.backBtn:
			// The back button returns sourceFlag under "flag2" with RESULT_OK, then closes this
			// screen.
			i = new Intent();
			i.putExtra("flag2", sourceFlag);
			setResult(RESULT_OK,i);
			finish();
			break;
		case R.id.btn_user_news:
			// 跳转到我的消息页面
			i = new Intent(this,MyInfoMessageActivity.class);
			startActivity(i);
			break;
		case R.id.btn_user_wifi:	
			i = new Intent(this, UserSetDownlodeWifi.class);
			startActivity(i);
			break;
		case R.id.modify_btn_user_gesture:
			i = new Intent(this, ModifyUserGestureActivity.class);
			startActivity(i);
			break;
		case R.id.btn_user_out:
			showLogoutDialog();
			break;
		// Tapping the warning icon or the row starts the same version check.
		case R.id.my_ic_warn_bottom2:
		case R.id.btn_checkUpdate:
			// The red dot sits on the check's row. One check at a time: the reply, or the choice
			// in the update dialog, clears the flag.
			if (!isUpdating()) {
				// The guard above reads only the static flag, so setting it here blocks any second
				// check while this one is pending.
				updating = true;
				setUpdating(true);
				showLoading(this);
				checkUpdate();
			}
			break;
		default:
			break;
		}
	}

   /**
    * Reads the static AppFlags.cacheFlag, not the instance field updating.
    */
   private boolean isUpdating(){
	  return AppFlags.cacheFlag;
   }
   private void setUpdating(boolean flag){
	   AppFlags.cacheFlag = flag;
   }
   	/**
   	 * 初始化控件
   	 */
	public  void initViews() { 
		// Must run after setContentView so the lookups find the layout's views; this activity
		// becomes the click listener for all seven of them.
		btnNews = (Button) findViewById(R.id.btn_user_news);
		btnWifi = (Button) findViewById(R.id.btn_user_wifi);
		btnGesture = (Button) findViewById(R.id.modify_btn_user_gesture);
		btnLogout = (Button) findViewById(R.id.btn_user_out);
		checkUpdateLayout = (RelativeLayout)findViewById(R.id.btn_checkUpdate);
		warnIcon = (ImageView) findViewById(R.id.my_ic_warn_bottom2);
		btnBack = (Button) findViewById(R.id.backBtn);
		btnBack.setOnClickListener(this);
		warnIcon.setOnClickListener(this);
		btnWifi.setOnClickListener(this);
		btnNews.setOnClickListener(this);
		btnLogout.setOnClickListener(this);
		btnGesture.setOnClickListener(this);
		checkUpdateLayout.setOnClickListener(this);
	
	} 
   	
 
   	
   	/*
   	 * 
   	 * 显示退出对话框
   	 */
   	public void showLogoutDialog(){
		final Dialog dialog = new Dialog(this, R.style.upload_dialog);
		
		// Example: on a 1080-pixel-wide screen the dialog is round(810.0) = 810 pixels wide, and
		// its height wraps the content.
		int width = Math.round(getScreenWidth(this) * 0.75f); 
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true); 
		dialog.setCanceledOnTouchOutside(true);
 		View view = View.inflate(this, R.layout.dialog_userout, null);
 
 		dialog.addContentView(view,param);
		
		final View sure = view.findViewById(R.id.userout_btn_sure);
		View cancel = view.findViewById(R.id.userout_btn_cancel);
		
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Either button dismisses the dialog first; the cancel button does nothing more.
				dialog.dismiss();
				if(v.getId() == R.id.userout_btn_sure){
					// checkNetwork only shows a toast when offline, so connectivity is tested
					// again and logout runs only while connected.
					checkNetwork();
					if (NetworkUtils.isConnected(UserSettingsActivity.this)) {
						logout();
					}
				}else if(v.getId() == R.id.userout_btn_cancel){
  
				}
			}
		};
		sure.setOnClickListener(listener);
		cancel.setOnClickListener(listener);
		
		dialog.show();
   	}
   	
   	/**
   	 * 检查网络
   	 */
   	private void checkNetwork(){
		if (!NetworkUtils.isConnected(this)) {
			ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
		}
   	}
   	
   	/*
   	 * 前往登录
   	 */
   	public void goToLogin(){
		// CLEAR_TOP brings an existing LoginActivity forward, and ActivityManager2.finishAll is
		// then called with this activity.
		Intent i = new Intent(this, LoginActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		ActivityManager2.finishAll(this);
   	}
   	
   	/**
   	 * build request params
   	 */
    private Map<String, String> buildAuthParams() {
        // Reads the current user from UserDao and saves its mobile in the
        // "medical_current_loginuser" preferences; apply writes in the background. It returns uid
        // and ticket, where ticket is the user's token.
        Map<String, String> map = new HashMap<>();
        UserInfo user = UserDao.getCurrentUser(this);
        SharedPreferences preferences = getSharedPreferences("medical_current_loginuser", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mobile", user.mobile);
        editor.apply();
        map.put("uid", user.getUserId());
        map.put("ticket", user.token);
        return map;
    }
   	
   	/*
   	 * 用户退出
   	 */
   	private void logout(){
		// Shows loading and cancels any earlier call before sending; the reply arrives in
		// onResponse or onFailure below, since this activity is passed as the callback.
		showLoading( this);
   		cancelRequest();
   		Map<String, String> map = buildAuthParams();
   		requestCall = currentUser.logout(this, this);
   	}
   	
   	/*
   	 * 取消请求
   	 */
   	private void cancelRequest(){
   		// Cancels only when a call exists and has not already been cancelled.
   		if(requestCall != null && !requestCall.isCanceled())
			requestCall.cancel();
   	}
    
   /**
    * 是否是成功的response
    * @param result  成功的response
    * @return
    * @throws IOException 
    */
   	private boolean  isSuccessResponse(String result) throws IOException{
        return JsonParseUtil.isStatusOk(result);
	}
   	
   /**
    * 解析json数据
    *
    * @param result
    * @return
    */
   private JSONObject parseJson(String result) {
      return JsonParseUtil.parseObject(result);
   }
   	
   	/**
   	 * 安装新版本app
   	 */
   	private void installApk(){
   		
   		String path = AppConfig.apkPath;
   		
   		File apk = new File(path);
        if (apk.exists()) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + apk.toString()),"application/vnd.android.package-archive");
			startActivity(i);
        }
   		
   	}
   
	@Override
	protected void onStop() {
		// The loading indicator is hidden whenever the screen leaves the foreground.
		hideLoading();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Clearing both flags here means a pending check cannot keep later checks blocked after
		// this screen is gone.
		cancelRequest();
		hideLoading(); 
		updating = false;
		setUpdating(false);
		super.onDestroy();
	}
	@Override
	public void onFailure(Call request, IOException e) {// failed
		// Handles a failed logout request: hides loading and shows the logout-failed toast.
		Logger.debug(TAG22, " onFailure : " + request.toString());
		hideLoading();
		ToastHelper.showTextRes(this, R.string.user_out_fail, Toast.LENGTH_SHORT);
	}

	@Override
	public void onResponse(Call request, Response response) throws IOException {
 
		hideLoading(); 
		Logger.debug(TAG22, " 2onResponse : "+  response.toString());
		
		// The response body can be consumed only once, so it is read into a string for both
		// logging and parsing.
		String result = response.body().string();
		
		Logger.info(TAG22, "-----退出返回信息---- "+result);
		
		// Success needs both an HTTP 2xx status and JsonParseUtil.isStatusOk. The login data is
		// cleared and notifications cancelled before navigating to the main screen and finishing.
		if (response.isSuccessful() && isSuccessResponse(result)) {
			showToast(this,R.string.user_out_success, true);
			clearLoginInfo();
			MyApplication.cancelAllNotifications();
			updateUserState(1);
			goToMain(this);
			setResult(RESULT_OK);
			finish();
		} else {
			/**
			 * 其他错误信息
			 */
			if (!showCrowdedOfflineIfNeeded(result)) {
				JSONObject jsonObject = parseJson(result);
				String message = "";
				if (jsonObject != null) {
					message = jsonObject.optString("msg");
				}
				if (TextUtils.isEmpty(message)) {
					ToastHelper.showTextRes(this, R.string.user_out_fail, Toast.LENGTH_SHORT);
				} else {
					showToast(this, message, true);
				}
			}
		}
 	}

	/**
	 * Starts MainActivity with CLEAR_TOP, calls ActivityManager2.finishAll, then finishes this
	 * screen too.
	 */
	private void goToMain(Context context) {
		Intent i = new Intent(context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		ActivityManager2.finishAll(this);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 101 with a cancelled result closes this screen.
		if(requestCode == 101 && resultCode == RESULT_CANCELED){
			finish();
		}
 	}
	
	private void checkUpdate(){
		// When offline, no request is sent: the flags are cleared and a network toast is shown.
		boolean connected = NetworkUtils.isConnected( this);
		if(connected){
			String version = StringUtils.getVersionName(this);
			currentUser.checkVersion(version,new HttpHelper.HttpCallback() {
				
				@Override
				public void onResponse(Call request, Response response)throws IOException {
					String jsonbody = response.body().string();
					Logger.debug(TAG22, "检测新版本返回实体为＝" + jsonbody);

					try {
						JSONObject json;
						json = new JSONObject(jsonbody);
						Logger.debug(TAG22, "data为＝" + json.getString("data"));
						String dataJson = json.getString("data");
						
						// getString throws JSONException when "data" or "status" is missing; the
						// catch below then clears both flags.
						if (json.getString("status").equals("0")) {
							 hideLoading();
							 JSONObject jsonobj = JsonParseUtil.parseObject(dataJson);
							 // A missing "isnewversion" reads as 0 and is treated as already up to
							 // date.
							 int isNew = jsonobj.optInt("isnewversion");
							 if (isNew == 0) {//已是最新版本不需要更新
								 updating = false;
								 setUpdating(false);
								 showToast(UserSettingsActivity.this, "已经是最新版本");
								 return;
							 }else if(isNew == 1){ // 1:有新版本
								 String version = jsonobj.optString("releaseversion");				
								 String savedVersion = UpdateManager.getInstance().getDownloadedVersion(UserSettingsActivity.this);
								 // Example: releaseversion "2.1" with saved "2.1" installs the
								 // file already downloaded. With saved "2.0" or null, the old apk
								 // is deleted and the prompt is shown.
								 if (savedVersion != null && savedVersion.equals(version)) {
									 updating = false;
									 setUpdating(false);
									  installApk();
									  return;
								 }	
								 String path = AppConfig.apkPath;
								 File apk = new File(path);
								 // The stale apk is removed before prompting, so an accepted
								 // download starts from no file.
								 if (apk.exists()) {
									 boolean deleted = apk.delete();
									 Logger.debug(TAG22, " the old apk has delete : "+deleted);
								 } 
								 
								 handleUpdateInfo(jsonobj);
							 }
						} else {
							updating = false;
							setUpdating(false);
							Logger.warn(TAG22, "-----检测版本失败");
							if (!showCrowdedOfflineIfNeeded(jsonbody)) {
								showToast(UserSettingsActivity.this, "检测版本失败", true);
							}
						}
					} catch (JSONException e) {
						updating = false;
						setUpdating(false);
						e.printStackTrace();
					}finally{
						// Runs on every path, including the early returns above, so loading never
						// stays visible after a reply.
						hideLoading();
					}
				}
				
				@Override
				public void onFailure(Call request, IOException e) {
					Logger.debug(TAG22,"请求失败＝ request : " + request.toString());
					updating = false;
					setUpdating(false);
					hideLoading();
				}
			});
		}else{
			updating = false;
			setUpdating(false);
			ToastHelper.showTextRes(this, R.string.toast_check_network, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 处理版本更新信息
	 */
	private void handleUpdateInfo(@NonNull final JSONObject jsonobjs){
		 // Takes the explanation text and the download URL from the version data, then posts the
		 // dialog's creation to handler4.
		 updateExplain = jsonobjs.optString("updateexplain");
		 final String path = jsonobjs.optString("download");
		 Logger.debug(TAG22, "新版本APK的path＝"+path);
		if(StringUtils.isEmpty(updateExplain)){
		}
		if(updateDialog != null && updateDialog.isShowing()){
			updateDialog.cancel();
			updateDialog.dismiss();
		}
		handler4.post(new Runnable() {
			
			@Override
			public void run() {
				// Reset before each dialog, so onDismiss only sees a choice made in this dialog.
				updateCancelled = false;
				updateDialog = StringUtils.showCustomDialog(UserSettingsActivity.this, true, updateExplain, "接受", "拒绝",
					 R.layout.custom_dialog_update, new CustomDialog.DialogClickListener() {
							
							@Override
							public void onClick(View v) {
								// Reject clears both flags. Accept keeps them set while
								// downloading and stores the URL in UpdateManager.downloadUrl
								// before startDownload(0) runs.
								if(v.getId() == R.id.cancelBtn){
									updateCancelled = true;
									updating = false;
									warnIcon.setVisibility(View.GONE);
									setUpdating(false);
								}else{
									updateCancelled = true;
									updating = true;
									setUpdating(true);
									warnIcon.setVisibility(View.GONE);
									if(updateDialog != null && updateDialog.isShowing()){
										StringUtils.dismissDialog(updateDialog);
										updateDialog.cancel();
									}
									Logger.warn(TAG22, "开始下载" + path);
								   	UpdateManager.downloadUrl = path;
									UpdateManager.getInstance().startDownload(0);
									
								}
							}
						}, new DialogInterface.OnDismissListener() {
	
							@Override
							public void onDismiss(DialogInterface dialog) {
								// A dismissal with no button tapped hides the icon and clears both
								// flags so another check can start.
								if(!updateCancelled){
									warnIcon.setVisibility(View.GONE);
									updating = false;
									setUpdating(false);
								}
							}
						});
				
			}
		});
 	}
	
	public void clearLoginInfo(){
		// Logging out relies on LoginManager to remove the saved login.
		LoginManager.clearLogin(this);
	}

	@Override
	protected void onPermissionGranted(String permission) {
		if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 110 is handled here; a first result of granted passes the first
		// permission to onPermissionGranted, and other codes go to the superclass.
		switch (requestCode) {
			case 110: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					onPermissionGranted(permissions[0]);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
}
