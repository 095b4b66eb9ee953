/*
 * Shared base for the app's tab fragments with helpers like those of BaseActivity2: a factory maps
 * a tab position to a fragment, and helpers cover login state, toasts, permission requests,
 * navigation to login and handling a relogin response. Loading calls are forwarded to the host
 * activity, which must be a BaseActivity2 because getActivity() is cast to it. Toasts are posted
 * to a handler created with the fragment and are skipped when the given context is null.
 */
package com.dalrolor.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dalrolor.MainActivity;
import com.dalrolor.dao.UserDao;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.activity.FamilyRecordFragment;
import com.dalrolor.ui.activity.FourthTabFragment;
import com.dalrolor.ui.activity.MainFragment;
import com.dalrolor.ui.activity.MessageFragment;
import com.dalrolor.ui.activity.ObtainRecordsFragment;
import com.dalrolor.ui.activity.PersonCentreFragment;
import com.dalrolor.ui.activity.user.LoginActivity;
import com.dalrolor.ui.view.ToastHelper;

import org.json.JSONObject;

public class BaseFragment extends Fragment {
    protected static final int REQUEST_PERMISSION = 110;
    protected static final String FILTER = "filter";

    protected Handler handler = new Handler();

    public static BaseFragment createFragment(int position) {
        // Position 0 gives MainFragment, 1 MessageFragment, 2 FamilyRecordFragment, 3
        // FourthTabFragment, 4 PersonCentreFragment, and any other value, such as 5 or -1, gives
        // ObtainRecordsFragment.
        return (position == 0) ? new MainFragment() : (position == 2) ? new FamilyRecordFragment()
                : (position == 1) ? new MessageFragment() : (position == 3) ? new FourthTabFragment() : (position == 4) ? new PersonCentreFragment() : new ObtainRecordsFragment();
    }

    protected boolean isLoggedIn() {
        UserInfo userInfo = UserDao.getCurrentUser(getActivity());
        // Same rule as the activity: a current user with state 0.
        return userInfo == null ? false : userInfo.getState() == 0;
    }

    /**
     * The loading flag is ignored; a null context, as from getActivity() when detached, shows
     * nothing.
     */
    protected void showToast(final Context context, final int resId, boolean loading) {
        if (context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.showTextRes(context, resId, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    protected void showToast(final Context context, final String text, boolean loading) {
        if (context != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.showText(context, text, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    protected void showLoading() {
        // Skipped while the fragment has no host activity.
        if (getActivity() != null) ((BaseActivity2) getActivity()).showLoading(getActivity());
    }

    protected void hideLoading() {
        if (getActivity() != null) ((BaseActivity2) getActivity()).hideLoading();
    }

    protected void updateUserState(int state) {
        // Looks up the user with state 0 rather than the current user; if none matches, nothing is
        // written.
        UserInfo user = UserDao.queryUser(getActivity(), "state=0", null, false);
        if (user != null) {
            user.setState(state);
            UserDao.updateUser(getActivity(), user, "state");
        }
    }

    /**
     * 清楚tacheActivity，并跳转到登录页面
     * 使用了直接跳转的方式
     */
    protected void logoutToLogin() {
        Intent firstIntent = new Intent(getActivity(), LoginActivity.class);
        firstIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Intent secondIntent = new Intent(getActivity(), MainActivity.class);
        secondIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        secondIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent[] intents = new Intent[] {secondIntent, firstIntent};
        // Same stack as in BaseActivity2: LoginActivity on top of MainActivity.
        getActivity().startActivities(intents);
    }

    protected void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    protected void startActivityClearTop(Class targetActivity) {
        Intent intent = new Intent(getActivity(), targetActivity);
        // If the target already runs in the task, the activities above it are closed and that
        // instance is reused.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 处理响应结果
     *
     * 仅处理了账号在其他设备登录的情形
     *
     * @param json 响应内容
     * @return 是否做出了处理
     */
    protected boolean handleResponse(String json) {
        // Unlike BaseActivity2, no dialog is shown: the server message is toasted and the user is
        // logged out at once.
        if (JsonParseUtil.isStatusRelogin(json)) {
            JSONObject object = JsonParseUtil.parseObject(json);
            if (object == null) return false;
            // optString gives an empty string when msg is absent, so the toast may be blank.
            String msg = object.optString("msg");
            showToast(getActivity(), msg, true);
            updateUserState(1);
            logoutToLogin();
            return true;
        }
        return false;
    }

    protected void requestPermission(String permission) {
        // A granted permission calls onPermissionGranted directly; otherwise the host activity
        // asks with REQUEST_PERMISSION.
        if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, REQUEST_PERMISSION);
            }
        } else {
            onPermissionGranted(permission);
        }
    }

    protected void onPermissionGranted(String permission) {
    }

    protected boolean hasUser() {
        // Any stored current user counts, whatever its state.
        return UserDao.getCurrentUser(getActivity()) != null;
    }
}
