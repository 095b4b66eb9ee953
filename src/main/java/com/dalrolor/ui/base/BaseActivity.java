/*
 * Base activity that locks screens to portrait, reports resume and pause to StatService, and gives
 * subclasses helpers for the loading dialog, toasts, dialogs, permissions and navigation to login.
 * The loading, toast, offline-dialog and login helpers post a Runnable to handler4, so callers on
 * other threads can use them. onStop records in CommonConstants.lastSyncTime when the app leaves
 * the foreground. isLockTimedOut turns an absence of over five minutes into
 * CommonConstants.offline, which checkGestureLock then reads. On ACTION_DOWN, a touch outside the
 * focused EditText hides the soft keyboard before normal dispatch.
 */
package com.dalrolor.ui.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.R;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.CommonConstants;
import com.dalrolor.common.dialog.DialogHelper;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.activity.user.LoginActivity;
import com.dalrolor.ui.view.LoadingDialog;
import com.dalrolor.ui.view.ToastHelper;
import com.tencent.stat.StatService;

import java.util.List;

import org.json.JSONObject;

public class BaseActivity extends BaseActivity2 {

    private static final String ACTIVITY_TAG = "BaseActivity";
    // Fragment Tag - 过滤器
    protected static final String FILTER_KEY = "filter";

    protected static final int REQUEST_CODE_SECONDARY = 101;

    protected static final int MSG_OTHER = 1001;

    protected static final int MSG_SHOW_GESTURE_LOCK = 1002;

    /**
     * Cleared by finish so that an activity which is finishing does not overwrite lastSyncTime in
     * its onStop.
     */
    protected boolean shouldRecordStopTime = true;

    /**
     * Created lazily by showLoading and reused afterwards. onDestroy dismisses it if it is still
     * showing.
     */
    protected LoadingDialog loadingDialog2 = null;

    /**
     * Request code for each requestPermissions call that requestPermission makes.
     */
    protected static final int PERMISSION_REQUEST_CODE = 110;

    /**
     * Created on the activity's construction thread, the main thread, so the Runnables posted by
     * the helpers run there.
     */
    @SuppressLint("HandlerLeak")
    protected Handler handler4 = new Handler() {
        public void handleMessage(Message msg) {
            // Both named cases fall through to default, so every message, whatever its what value,
            // reaches handleServerMessage.
            switch (msg.what) {
            case MSG_SHOW_GESTURE_LOCK:
            case MSG_OTHER:

            default:
                handleServerMessage(msg);
                break;
            }

        }

    };

    protected void handleServerMessage(Message msg) {
        // msg.obj must be a JSONObject or null, or this cast throws. A null or empty object hides
        // the loading dialog, and any other object is only logged.
        JSONObject json = (JSONObject) msg.obj;
        Logger.warn(ACTIVITY_TAG, "msg.obj=" + json);
        if (json == null || 0 == json.length()) {

            hideLoading();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the StatService call in onPause, so keep both or neither.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    protected void onStop() {
        // When the app is leaving the foreground, this stamps the time for isLockTimedOut. When
        // another of its own activities is on top, it writes 0, which isLockTimedOut treats as no
        // absence.
        if (shouldRecordStopTime) {
            if (!isAppOnTop()) {
                CommonConstants.lastSyncTime = System.currentTimeMillis();
            } else {
                CommonConstants.lastSyncTime = 0;
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (loadingDialog2 != null && loadingDialog2.isShowing()) {
            loadingDialog2.dismiss();
        }
        hideLoading();
        super.onDestroy();
    }

    public void finish() {
        // Skips the lastSyncTime update in the onStop that follows finishing.
        shouldRecordStopTime = false;
        super.finish();
    }

    @Override
    protected void showLoading(final Context context) {
        // 需要在主线程中弹出对话框
        handler4.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is built from the first context given and kept. Later calls with
                // another context reuse it.
                if (null == loadingDialog2) {
                    loadingDialog2 = new LoadingDialog(context);
                }
                if (context == null) {
                    return;
                }
                // context must be an Activity. A finishing activity, or a dialog already visible,
                // gets no second show.
                if (!((Activity) context).isFinishing() && !loadingDialog2.isShowing()) {
                    loadingDialog2.show();
                }

            }
        });
    }

    @Override
    protected void hideLoading() {
        handler4.post(new Runnable() {

            @Override
            public void run() {
                // Dismisses the loading dialog if it is still showing.
                if (loadingDialog2 != null && loadingDialog2.isShowing()) {
                    loadingDialog2.dismiss();
                }
            }
        });
    }

    @Override
    protected void showToast(final Context context, final int strRes, boolean isLong) {
        // Posted to handler4 so the toast is shown on the main thread even when called from a
        // network callback.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showTextRes(context, strRes, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    protected void showToast(final Context context, final String msg, boolean isLong) {
        handler4.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showText(context, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    protected void showToast(final Context context, final String msg) {
        handler4.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showText(context, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    protected boolean isLoggedIn() {
        // Logged in means a current user exists and its state is 0. Any other state, such as the 1
        // set from the offline dialog, counts as logged out.
        UserInfo userInfo = UserDao.getCurrentUser(this);
        boolean isLoggedIn = (userInfo != null);
        if (userInfo != null) {
            // 状态不是已登录
            if (userInfo.getState() != 0) {
                isLoggedIn = false;
            }
        }
        return isLoggedIn;
    }

    /**
     * 显示软键盘
     * 
     * @param v
     */
    protected void showSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, for example by
        // hideSoftInput.
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    protected void hideSoftInput(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    protected boolean shouldAutoDownloadPdf() {
        // 1.连接的是wifi；2.设置"自动下载PDF"
        boolean shouldAutoDownload = false;
        // "auto_download_pdf" is the settings' "only over Wi-Fi" switch (default true). On Wi-Fi
        // this returns true whatever it says; off Wi-Fi, only when the switch is off.
        boolean autoDownload = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "auto_download_pdf", true);
        if (NetworkUtils.isWifiConnected(this)) {
            shouldAutoDownload = true;
        } else if (!autoDownload) {
            shouldAutoDownload = true;
        }

        return shouldAutoDownload;
    }

    @Override
    protected boolean isAppOnTop() {
        String mainPackageName =getPackageName();
        ActivityManager mActivityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE); //获得当前运行的任务
        // Asks for only the single topmost task. The app counts as on top when that task's top
        // activity name contains this package name, and as not on top when the list is null or
        // empty.
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
        boolean isAppOnTop = false;
        if (tasks != null && tasks.size() > 0) {
            String runningActivity = tasks.get(0).topActivity.toString(); //得到当前运行的activity的名字
            if (runningActivity.contains(mainPackageName)) {
                isAppOnTop = true;
            }
        }

        return isAppOnTop;
    }

    @Override
    protected boolean isLockTimedOut() {
        // 离开超过一定时间才显示，否则不显示
        boolean shouldShowLock = false;
        long lastTime = CommonConstants.lastSyncTime;
        long moreTime = System.currentTimeMillis() - lastTime;
        // Example: onStop stamped lastSyncTime and the user returns six minutes later. moreTime is
        // 360000, which is greater than 300000, so this returns true, sets offline and resets
        // lastSyncTime to 0. The next call then returns false until onStop stamps the time again.
        if (lastTime != 0 && moreTime > 300000L) {
            // 多于5分钟后的显示手势解锁
            shouldShowLock = true;
            CommonConstants.offline = true;
            // 重置
            CommonConstants.lastSyncTime = 0;
        }

        return shouldShowLock;
    }

    @Override
    protected void checkGestureLock() {
        // Does nothing unless offline has been set. hasGestureLock is true whenever a user with
        // state 0 exists, so startGestureLock, which is empty here, runs in that case. Otherwise
        // the tip message is sent at most once per account.
        if (CommonConstants.offline) {
            if (checkGestureSet()) {
                startGestureLock(true);
            } else {
                if (!checkGestureTipShown()) {
                    handler4.sendEmptyMessage(MSG_SHOW_GESTURE_LOCK);
                }
            }
        }
    }

    @Override
    protected boolean checkGestureSet() {
        boolean gestureSet = false;
        // 手势解锁
        if (hasGestureLock()) {
            // Besides reporting the lock, this sets pushEnabled and offline on CommonConstants as
            // side effects.
            gestureSet = true;
            CommonConstants.pushEnabled = true;
            CommonConstants.offline = true;
        }
        return gestureSet;
    }

    @Override
    protected boolean hasGestureLock() {
        boolean hasLock = false;
        // Looks up a user whose state column is 0, the same logged-in state that isLoggedIn
        // checks.
        UserInfo mUserInfo = UserDao.query(this, "state=0", null, false);
        if (mUserInfo != null) {
            String userId = mUserInfo.uid;
            PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "gesture_lock_FLAG" + userId, false);
            // 有已登录用户即返回true，不看设置值
            hasLock = true;
        }
        return hasLock;
    }

    @Override
    protected void startGestureLock(boolean withAnim) {
        // 当前不显示手势锁屏
    }

    protected boolean checkGestureTipShown() {
        // Without a current user it returns true and records nothing. The first call per account
        // records the tip and returns false, and later calls return true.
        UserInfo userInfo = UserDao.getCurrentUser(this);
        if (userInfo == null) {
            return true;
        }
        // Keyed by account, so each account keeps its own flag. commit writes synchronously before
        // the method returns.
        boolean isTipped = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "is_gesture_tipped" + userInfo.getAccount(), false);
        if (!isTipped) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("is_gesture_tipped" + userInfo.getAccount(), true).commit();
        }
        return isTipped;
    }

    @Override
    protected Dialog createDialog(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, null);
        // Builds a full-width dialog anchored at the bottom: y is set to the display height, width
        // to MATCH_PARENT, and the menu animation style is applied. Tapping outside cancels it.
        Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = window.getWindowManager().getDefaultDisplay().getHeight();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    protected void updateUserState(int state) {
        UserInfo userInfo = UserDao.getCurrentUser(this);
        if (userInfo != null) {
            // With no current user nothing changes. Otherwise the new state is written back to the
            // database through UserDao.update.
            userInfo.setState(state);
            // 更新数据库
            UserDao.update(this, userInfo, new String[0]);
        }
    }

    protected void navigateToLoginStack(final Context context) {
        // 在主线程中跳转
        handler4.post(new Runnable() {
            @Override
            public void run() {
                // startActivities stacks the intents in array order, so LoginActivity opens on top
                // of MainActivity and Back from login lands on the main screen.
                Intent loginIntent = new Intent(context, LoginActivity.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Intent[] intentARR = { mainIntent, loginIntent };
                context.startActivities(intentARR);
            }
        });
    }

    @Override
    protected boolean showCrowdedOfflineIfNeeded(String json) {
        boolean crowdedOffline = false;
        // Acts only on a relogin status, returning true so the caller can skip its own error
        // display. The dialog button sets the user state to 1, which isLoggedIn reads as logged
        // out, then opens the login stack and closes the dialog.
        if (JsonParseUtil.isStatusRelogin(json)) {
            JSONObject jsonObject = JsonParseUtil.parseObject(json);
            String msg = jsonObject.optString("msg");

            showCrowdedOfflineDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    updateUserState(1);
                    navigateToLoginStack(BaseActivity.this);

                    dismissCrowdedOfflineDialog();
                }
            });
            crowdedOffline = true;
        }
        return crowdedOffline;
    }

    // 其他设备登录
    private Dialog crowdedOfflineDialog;

    @Override
    protected void showCrowdedOfflineDialog(final Context context, final View.OnClickListener listener) {
        // 需要在主线程中弹出对话框
        Logger.debug("BaseActivity", "showByCrowdedOfflineDialog");
        handler4.post(new Runnable() {
            @Override
            public void run() {
                // The dialog is stored so that dismissCrowdedOfflineDialog can close it. A second
                // call replaces the stored reference.
                crowdedOfflineDialog = DialogHelper.createOtherDeviceLoginDialog(context, listener);
            }
        });
    }

    @Override
    protected void dismissCrowdedOfflineDialog() {
        // Does nothing if the dialog was never created or is already closed.
        if (crowdedOfflineDialog != null && crowdedOfflineDialog.isShowing()) {
            crowdedOfflineDialog.dismiss();
        }
    }

    // 判断点击区域是否在EditText以外
    @Override
    protected boolean isTouchOutsideEditText(View v, MotionEvent event) {
        boolean hitOutside = false;
        // Only a focused EditText can report an outside touch. Any other view, or null, gives
        // false.
        if (v != null && (v instanceof EditText)) {
            // 获得当前得到焦点的View，一般情况下就是EditText（特殊情况就是轨迹球或者实体按键会移动焦点）
            int[] l = { 0, 0 };
            v.getLocationInWindow(l);
            // Bounds come from the view's window location plus its size and are compared strictly,
            // so a touch exactly on an edge counts as outside. For example, with left 0 and width
            // 100, x 100 is outside and x 99.5 is inside.
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
                // 点击的位置在输入框内
            } else {
                // 隐藏虚拟键盘
                hitOutside = true;
            }
        }
        return hitOutside;
    }

    @Override
    protected void showConfirmDialog(String msg, DialogInterface.OnClickListener l) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.sure, l)
                .setNegativeButton(R.string.cancel, null).create().show();
    };

    @Override
    protected void requestPermission(String permission) {
        // If the permission is already granted, onPermissionGranted is called at once. Otherwise
        // the request goes out with PERMISSION_REQUEST_CODE and the answer comes back through the
        // platform's permission-result callback.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[] { permission }, PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, PERMISSION_REQUEST_CODE);
            }
        }else{
            onPermissionGranted(permission);
        }
    }
    
    /**
     * 权限被授予
     * @param permission
     */
    @Override
    protected void onPermissionGranted(String permission) {
    };
    
    protected void killAppProcess() {
        int activityNum = ActivityManager2.getActivityCount();
        // Kills only when the count from ActivityManager2 is 1. The kill runs 500 ms later through
        // a new Handler on the calling thread's looper.
        if (activityNum == 1) {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, 500);

        }

    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret;

        // Keyboard handling happens only on ACTION_DOWN, so a drag or a release never hides the
        // keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Obtain the root view and find currently focused view.
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, ev)) {
                // Hide the keyboard
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }

            // Return the value returned by the super call instead of returning
            // false to preserve default handling.
            ret = super.dispatchTouchEvent(ev);
        } else {
            // Use this if you want to allow other view to handle the touch
            // events(ViewPager,ListView etc.)
            ret = getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);
        }

        return ret;
    }

}
