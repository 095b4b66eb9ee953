/*
 * Shared base for the app's fragment activities: each instance is added to ActivityManager2 on
 * create and removed on destroy, and subclasses call its helpers for login state, toasts, a
 * loading dialog, permissions, dialogs and navigation to the login screen. The gesture-lock
 * timeout runs through static fields in CommonConstants: onStop stamps lastSyncTime when the app
 * leaves the top task, isLockTimedOut turns an old stamp into the offline flag, and
 * checkGestureLock then opens either the lock screen or the setup screen. Dialog and toast work is
 * posted to the handler, so it runs later on the thread that created the activity.
 */
package com.dalrolor.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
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
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.activity.user.GestureLockActivity;
import com.dalrolor.ui.activity.user.GestureSetUpActivity;
import com.dalrolor.ui.activity.user.LoginActivity;
import com.dalrolor.ui.view.LoadingDialog;
import com.dalrolor.ui.view.ToastHelper;

import java.util.List;

import org.json.JSONObject;

public class BaseActivity2 extends FragmentActivity {
    protected static final String FILTER = "filter";
    private static final String TAG = "BaseFragmentActivity";
    /**
     * Request code used when the gesture lock or gesture setup screen is started for a result.
     */
    protected static final int REQUEST_GESTURE = 101;
    /**
     * Request code sent with each runtime permission request made by requestPermission.
     */
    protected static final int REQUEST_PERMISSION = 110;

    /**
     * Dialog for the account being logged in on another device; kept so it is not built again
     * while showing and can be dismissed later.
     */
    private Dialog crowdedDialog;

    /**
     * Created on the first showLoading call and reused afterwards; dismissed in onDestroy.
     */
    protected LoadingDialog loadingDialog = null;   // 弹出的对话框

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity, in
     * the order they were posted.
     */
    protected Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the app-wide list; onDestroy removes it again.
        ActivityManager2.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before the activity goes away, so their windows do
        // not outlive it.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        if (crowdedDialog != null && crowdedDialog.isShowing()) crowdedDialog.dismiss();
        dismissCrowdedOfflineDialog();
        ActivityManager2.removeActivity(this);
        super.onDestroy();
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void setTranslucentStatus() {
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on; on older systems the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }


    protected boolean isLoggedIn() {
        UserInfo userInfo = UserDao.getCurrentUser(this);
        // Logged in means a current user exists and its state is 0; updateUserState(1) makes this
        // false for the same user.
        return userInfo == null ? false : userInfo.getState() == 0;
    }


    /**
     * 当前程序是否在栈顶
     *
     * @return 当前程序是否在栈顶
     */
    protected boolean isAppOnTop() {
        String packageName = this.getPackageName();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the most recent task; an empty or null list leaves the result false.
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        boolean isTopTask = false;
        // Substring check of the top activity's component string against the package name.
        if (runningTaskInfos != null && runningTaskInfos.size() > 0 && runningTaskInfos.get(0).topActivity.toString().contains(packageName))
            isTopTask = true;
        Logger.log(TAG, "isTopTask : " + isTopTask);
        return isTopTask;
    }


    /**
     * 程序离后台是否过久
     *
     * 若没有记录离开时间, 或者离后台的时间不超过5分钟, 则为false
     *
     * @return 程序离后台是否过久
     */
    protected boolean isLockTimedOut() {
        // Starts as true and is cleared for the short-absence and no-stamp cases.
        boolean isLockTimeOut = true;
        long lastSyncTs = CommonConstants.lastSyncTime;     // 程序不在栈顶才会记录初时时间戳
        long step = System.currentTimeMillis() - lastSyncTs;
        // A zero stamp means no absence was recorded. Example: stamp at t, call at t+240000 ms is
        // within 300000 ms, so false; at t+360000 ms it is true.
        if (lastSyncTs == 0 || step <= 1000 * 60 * 5) isLockTimeOut = false;
        else {
            // On timeout the offline flag is set for checkGestureLock, and the stamp is cleared so
            // the next call returns false until onStop records a new absence.
            CommonConstants.offline = true;
            CommonConstants.lastSyncTime = 0;
        }
        return isLockTimeOut;
    }


    @Override
    protected void onStop() {
        // Stamps the time only when another app is on top; stopping for a move between this app's
        // own screens clears the stamp instead.
        if (!isAppOnTop()) CommonConstants.lastSyncTime = System.currentTimeMillis();
        else CommonConstants.lastSyncTime = 0;
        super.onStop();
    }

    /**
     * 检查是否要设置手势解锁
     */
    protected void checkGestureLock() {
        // Acts only when the offline flag is set, either by isLockTimedOut or by checkGestureSet.
        if (CommonConstants.offline) {
            if (checkGestureSet()) startGestureLock(true);
            else {
                startGestureSetUp();
            }
        }
    }


    /**
     * 跳转到手势设置页面
     */
    public void startGestureSetUp() {
        Intent intent = new Intent();
        intent.setClass(BaseActivity2.this, GestureSetUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started for a result with REQUEST_GESTURE, so the caller learns when setup finishes.
        startActivityForResult(intent, REQUEST_GESTURE);
    }


    /**
     * 检查用户是否设置了手势锁
     */
    protected boolean checkGestureSet() {
        boolean hasGestureLock = false;
        // Side effect: whenever a lock exists, pushEnabled and offline are both set to true, so a
        // later checkGestureLock will show the lock screen.
        if (hasGestureLock()) {
            hasGestureLock = true;
            CommonConstants.pushEnabled = true;
            CommonConstants.offline = true;
        }
        return hasGestureLock;
    }


    /**
     * 本地是否有手势锁
     *
     * @return 手势解锁是否开启
     */
    protected boolean hasGestureLock() {
        boolean hasGestureLock = false;
        String userName;
        // Looks up the user whose state is 0, the same condition isLoggedIn uses.
        UserInfo user = UserDao.queryUser(BaseActivity2.this, "state=0", null, false);
        if (user != null) {
            userName = user.uid;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // Keys are suffixed with the user id. Either the flag or a stored pattern string
            // counts as a lock. Without a state-0 user the result is false.
            if (pref.getBoolean("gesture_lock_FLAG" + userName, false) || pref.getString("gesture_lock" + userName, null) != null) {
                hasGestureLock = true;
            }
        }
        return hasGestureLock;
    }


    /**
     * 打开手势登录的Activity
     *
     * @param isForResult 是否要返回结果
     */
    protected void startGestureLock(boolean isForResult) {
        Intent intent = new Intent(BaseActivity2.this, GestureLockActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Only the for-result path returns REQUEST_GESTURE to onActivityResult.
        if (isForResult) startActivityForResult(intent, REQUEST_GESTURE);
        else startActivity(intent);
    }

    /**
     * 显示一个加载对话框
     * <p/>
     * <p/>
     * 已经开启线程
     *
     * @param context 用于显示对话框的上下文环境
     */
    protected void showLoading(final Context context) {
        // The dialog is built once with the context of the first call and reused later. The
        // context must be an Activity, since it is cast before isFinishing is read; a finishing
        // activity or an already showing dialog makes the call return without showing.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(context);
                }
                if (context == null || ((Activity) context).isFinishing() || loadingDialog.isShowing()) return;
                else loadingDialog.show();
            }
        });
    }


    /**
     * 关闭加载对话框
     * <p/>
     * <p/>
     * 已开启线程
     */
    protected void hideLoading() {
        // Posted like showLoading, so a hide issued right after a show runs after it in queue
        // order.
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Does nothing if no dialog was ever shown or it is not showing.
                if (loadingDialog == null || !loadingDialog.isShowing()) return;
                else loadingDialog.dismiss();
            }
        });
    }


    /**
     * 更新用户状态
     *
     * @param state 用户状态码
     */
    protected void updateUserState(int state) {
        UserInfo user = UserDao.getCurrentUser(this);
        if (user != null) {
            user.setState(state);
            // Writes back only the state column of the current user; with no current user nothing
            // changes.
            UserDao.updateUser(this, user, "state");
        }
    }


    /**
     * 清楚tacheActivity，并跳转到登录页面
     * 使用了直接跳转的方式
     */
    protected void logoutToLogin() {
        Intent firstIntent = new Intent(this, LoginActivity.class);
        firstIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent secondIntent = new Intent(this, MainActivity.class);
        secondIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        secondIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent[] intents = new Intent[]{secondIntent, firstIntent};
        // startActivities stacks the intents in array order, so LoginActivity ends on top with
        // MainActivity beneath it, and going back from login lands on MainActivity.
        startActivities(intents);
    }

    /**
     * 如果是被挤下线，则显示被挤下线的对话框并注销
     *
     * @param json 上次请求到的 json 数据
     * @return 是否显示了被挤下线的对话框
     */
    protected boolean showCrowdedOfflineIfNeeded(String json) {
        // JsonParseUtil decides whether the response means relogin; otherwise false with no
        // dialog.
        if (JsonParseUtil.isStatusRelogin(json)) {
            JSONObject object = JsonParseUtil.parseObject(json);
            // Unparsable JSON also returns false without showing anything.
            if (object == null) return false;
            object.optString("msg");
            // On click the user is marked with state 1, which isLoggedIn treats as logged out,
            // then login opens and the dialog is dismissed.
            showCrowdedOfflineDialog(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    updateUserState(1);
                    logoutToLogin();
                    dismissCrowdedOfflineDialog();
                }
            });

            // True as soon as the dialog is posted, before it is built.
            return true;
        }
        return false;
    }

    /**
     * 显示一个被挤下线的对话框
     *
     * @param context 上下文环境
     */
    protected void showCrowdedOfflineDialog(final Context context, final View.OnClickListener listener) {
        Logger.log(TAG, "showByCrowdedOfflineDialog");
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Builds a new dialog only when none is showing and the activity is not finishing,
                // so repeated relogin responses do not stack dialogs.
                if ((crowdedDialog == null || !crowdedDialog.isShowing()) && !isFinishing()) {
                    crowdedDialog = DialogHelper.createOtherDeviceLoginDialog(context, listener);
                }
            }
        });
    }


    /**
     * 移除被挤下线的提示对话框
     */
    protected void dismissCrowdedOfflineDialog() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Also posted, so it runs after any pending showCrowdedOfflineDialog call.
                if (!isFinishing() && crowdedDialog != null && crowdedDialog.isShowing()) crowdedDialog.dismiss();
            }
        });
    }


    /**
     *显示一个Toast消息提示框.
     *
     * @param context 用于显示Toast框的文本环境
     * @param resId   资源ID
     * @param loading 未使用
     */
    protected void showToast(final Context context, final int resId, boolean loading) {
        // The loading flag is ignored; the toast is posted to the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showTextRes(context, resId, Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     *显示一个Toast提示消息框.
     *
     * @param context 用于显示Toast框的文本环境
     * @param text    文本消息
     * @param loading 未使用
     */
    protected void showToast(final Context context, final String text, boolean loading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showText(context, text, Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     * 触摸区域是否在编辑框之外
     *
     * @param v     触摸事件的焦点View
     * @param event 触摸事件
     *
     * @return 触摸区域是否在编辑框之外
     */
    protected boolean isTouchOutsideEditText(View v, MotionEvent event){
        // A null focus or a focused view that is not an EditText gives false, so the keyboard is
        // left alone.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Bounds are strict. Example: a field at window position (100, 200) sized 300x80
            // counts a touch as inside only for 100 < x < 400 and 200 < y < 280; a touch on the
            // edge counts as outside.
            return !(event.getX() > left && event.getX() < right
                    && event .getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * 显示一个确认对话框
     *
     * @param content           对话框的内容
     * @param confirmListener   确认按钮的事件监听器
     */
    protected void showConfirmDialog(String content, DialogInterface.OnClickListener confirmListener) {
        // The cancel button has no listener and just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(content).setPositiveButton(R.string.sure, confirmListener).
                setNegativeButton(R.string.cancel, null).create();
        dialog.show();
    }


    /**
     * 动态申请权限
     *
     * @param permission 需要申请的权限
     */
    protected void requestPermission(String permission) {
        // If already granted, onPermissionGranted is called at once; otherwise a system request is
        // made with REQUEST_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
            }
        } else {
            onPermissionGranted(permission);
        }
    }


    /**
     * 回调该方法，表明权限已经获得
     *
     * @param permission 已经获得的权限
     */
    protected void onPermissionGranted(String permission) {
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On each finger-down, the soft keyboard is hidden when the touch lands outside the
        // focused EditText, then normal dispatch continues.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchOutsideEditText(v, event) && v != null) {
                InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (manager != null) manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) return true;
        // Other actions go to the window first, then to onTouchEvent if nothing there used them.
        return onTouchEvent(event);
    }


    protected boolean hasUser() {
        // Unlike isLoggedIn, any stored current user counts here, whatever its state.
        return UserDao.getCurrentUser(this) != null;
    }

    /**
     * 从Activity跳转到登录页面
     */
    protected void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected Dialog createDialog(int layoutResId) {
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutResId, null);

        // Uses a transparent frame style and fills the width, wrapping the layout's height.
        Dialog dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.x = 0;
        // The vertical offset is set to the screen height reported by StringUtils.
        lp.y = StringUtils.getScreenHeight(this);
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(lp);
        // Touching outside closes the dialog; the caller must call show on the returned dialog.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


}
