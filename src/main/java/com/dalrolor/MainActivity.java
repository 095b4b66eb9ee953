/*
 * Runs the app's main screen: a five-page pager driven only by bottom tabs, a single location fix
 * that resolves the current city to an area id, and start-up syncing of lookup tables into local
 * DAOs when a user is stored. The network requests it starts with itself as
 * HttpHelper.HttpCallback come back to onFailure and onResponse, which pick the branch by
 * comparing the request URL string with ApiUrls constants. pendingRequests holds one Call per URL,
 * so starting a request cancels the previous one for that URL, and onDestroy cancels whatever is
 * left. The version check in onCreate can lead to the update dialog, then a storage permission
 * request, then a download whose progress comes back through updateProgress. EventBus
 * registrations made in onCreate are undone in onDestroy, and AppSession carries the located
 * address and chosen area to other screens.
 */
package com.dalrolor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.dalrolor.dao.BloodTypeDao;
import com.dalrolor.dao.DepartmentDao;
import com.dalrolor.dao.MessageDao;
import com.dalrolor.dao.MsgRemindDao;
import com.dalrolor.dao.RelationDao;
import com.dalrolor.dao.UserDao;
import com.dalrolor.dao.ZiXunTypeDao;
import com.dalrolor.callback.FamilyListener2;
import com.dalrolor.callback.LocationCallback;
import com.dalrolor.callback.ProgressCallback;
import com.dalrolor.common.CommonConstants;
import com.dalrolor.common.constants.ApiUrls;
import com.dalrolor.common.constants.AppConfig;
import com.dalrolor.common.constants.AppFlags;
import com.dalrolor.common.dialog.UploadManager;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.common.helper.LoginManager;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.tools.NetworkUtils;
import com.dalrolor.common.image.loader.ImageLoaderHelper;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.common.utils.StringUtils;
import com.dalrolor.common.utils.UpdateManager;
import com.dalrolor.entities.Area;
import com.dalrolor.entities.AppSession;
import com.dalrolor.entities.BloodType;
import com.dalrolor.entities.Department;
import com.dalrolor.entities.Message;
import com.dalrolor.entities.MsgRemind;
import com.dalrolor.entities.RelationShip;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.entities.ZiXunType;
import com.dalrolor.net.ApiClient;
import com.dalrolor.net.ApiService;
import com.dalrolor.net.AreaRequest;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.net.RequestBuilder;
import com.dalrolor.ui.MyApplication;
import com.dalrolor.ui.activity.records.ObtainRecordActivity;
import com.dalrolor.ui.activity.records.ObtainRecordResultActivity;
import com.dalrolor.ui.activity.records.UpLoadMedicaRecordActivity;
import com.dalrolor.ui.activity.user.ChooseArea;
import com.dalrolor.ui.activity.user.MessageCentreActivity;
import com.dalrolor.ui.activity.user.WelcomeActivity;
import com.dalrolor.ui.adapter.MainPagerAdapter;
import com.dalrolor.ui.base.BaseActivity2;
import com.dalrolor.ui.view.CustomDialog;
import com.dalrolor.ui.view.NoScrollViewPager;
import com.dalrolor.ui.view.ToastHelper;
import com.google.zxing.CaptureActivity;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.service.XGPushService;

import okhttp3.Response;
import okhttp3.Call;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four callback interfaces let EventBus reach this activity for location, download progress,
 * warn-icon and forced-offline events, and HttpCallback receives every reply to a request started
 * with "this" as callback.
 */
public class MainActivity extends BaseActivity2 implements ViewPager.OnPageChangeListener,
        View.OnClickListener, LocationCallback, ProgressCallback, FamilyListener2, HttpHelper.HttpCallback {

    private static final String TAG2 = "MainActivity";
    /**
     * REQUEST_SCAN is used for the CaptureActivity scan and REQUEST_REPORT_SCAN for the follow-up
     * ObtainRecordActivity; onActivityResult branches only on REQUEST_SCAN and
     * REQUEST_CHOOSE_AREA.
     */
    protected static final int REQUEST_SCAN = 100;
    protected static final int REQUEST_REPORT_SCAN = 101;
    /**
     * Passed to ChooseArea; a RESULT_OK reply is read for the extras "areaid" and "choosecity".
     */
    private static final int REQUEST_CHOOSE_AREA = 1111;

    /**
     * Indexed by pager position in onPageSelected, so the order must match the adapter's pages and
     * the tab mapping in onClick (0 obtain, 1 message, 2 family, 3 discover, 4 person); a position
     * of 5 or more would throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] TITLE_IDS =
            {R.string.title_main, R.string.title_message,
                    R.string.title_family_record, R.string.title_discover_record, R.string.title_person_center2};
    /**
     * Registered on the location client in initLocation and removed from it in onDestroy.
     */
    public LocationReceiver locationReceiver;
    private NoScrollViewPager viewPager;
    private LinearLayout bottomLayout;
    private TextView titleView;
    private CustomDialog updateDialog;
    private ImageView warnIcon;
    private ImageView warnIconBottom;
    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * is always more than 2000 ms later and only shows the toast.
     */
    private long lastBackTime;
    /**
     * Stays -1 until a city lookup reply or a ChooseArea result sets it; it is sent to listeners
     * as a decimal string.
     */
    private int areaId = -1;
    private TextView locationView;
    private LocationClientOption.LocationMode locationMode = LocationClientOption.LocationMode.Battery_Saving;
    /**
     * Used to size both dialogs at three quarters of the screen width.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * initViews must run before updateBottomIcons and updateTipLayout because both look up views
     * and fields it assigns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG2, " oncreate !");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initViews();
        loadZiXunTypes();
        updateBottomIcons(0);
        // The flag is written false before WelcomeActivity starts, so the welcome screen opens
        // only on the first launch; a missing key reads as true.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isFirstStart", true)) {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isFirstStart", false).apply();
            startActivity(new Intent(this, WelcomeActivity.class).putExtra("isFirstStart", true));
        }

        CommonConstants.offline = true;

        // The default city from main_city is requested 500 ms later as a fallback; a located city
        // triggers another requestCityId, and whichever lookup starts later cancels the earlier
        // call still held in pendingRequests.
        initLocation();
        requestCityId(getString(R.string.main_city));

        // Everything in this block needs a stored user: lookup tables, messages, the update-log
        // dialog, progress events, gesture lock and push registration.
        if (hasUser()) {
            cleanData();
            // Departments are fetched only when the local table is empty, while blood types,
            // relationships and messages are fetched on every create.
            requestDepartments();
            requestBloodTypes();
            requestRelationShips();
            requestMessages();
            checkSecondInto();
            registerEventListener();
            // A user with a gesture lock unlocks with it when the app starts.
            if (hasGestureLock()) {
                startGestureLock(true);
            }

            LoginManager.configure(this, true);
            // Push registration uses the stored user's mobile as token; the service is then
            // started from the application context.
            registerPush();
            startPushService(getApplicationContext());
        }
        // These two registrations happen with or without a user, while the ProgressCallback one
        // happens only inside the block above; onDestroy unregisters all three either way.
        registerCallback();
        registerLoginListener();
        updateTipLayout(0);
        // The reply arrives in onResponse under ApiUrls.getVersionInfo and may show the update
        // dialog one second later.
        new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER).checkVersion(getAppVersion(this), this);
    }

    /**
     * Paired with unregisterCityListener in onDestroy.
     */
    private void registerCallback() {
        EventBus.getInstance().register((LocationCallback) this);
    }

    /**
     * A null or empty city leaves the previously shown name in place.
     */
    public void setLocationText(String city) {
        if (!TextUtils.isEmpty(city)) {
            locationView.setText(city);
        }
    }

    /**
     * Static and built from the application context, so it can be called without this activity.
     */
    public static void startPushService(Context context) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(applicationContext, XGPushService.class);
        applicationContext.startService(intent);
    }

    /**
     * The dialog is 75% of the screen width, e.g. 1080 px gives Math.round(810.0) = 810 px, with
     * wrap-content height, and it can be cancelled by back or an outside touch.
     */
    private void showUpdateLogDialog() {
        final Dialog dialog = new Dialog(MainActivity.this,
                R.style.upload_dialog);
        Logger.debug(TAG2, " 进来了updatelog()。。。。。。。");
        int width = getScreenWidth(MainActivity.this);
        int w = Math.round(width * 0.75f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        View view = View.inflate(MainActivity.this, R.layout.dialog_updatelog,
                null);
        dialog.addContentView(view, params);
        /* 对话框的按钮的监听 */
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                switch (arg0.getId()) {
                    case R.id.btn_updatelog:
                        dialog.dismiss();
                        // The flag is written with commit, which is synchronous; checkSecondInto
                        // has already written it false with apply when the dialog opened.
                        SharedPreferences.Editor editor = PreferenceManager
                                .getDefaultSharedPreferences(MainActivity.this)
                                .edit();
                        editor.putBoolean("secondinto", false).commit();
                        break;

                    default:
                        break;
                }
            }
        };
        view.findViewById(R.id.btn_updatelog).setOnClickListener(listener);
        dialog.show();
    }

    /**
     * bottomLayout must be assigned before selectTab(0), which reads its children.
     */
    private void initViews() {
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        MainPagerAdapter adapter = new MainPagerAdapter(
                getSupportFragmentManager());
        viewPager = (NoScrollViewPager) findViewById(R.id.pager);
        // Swiping is turned off, so pages change only through setCurrentItem from tab clicks or
        // onNewIntent.
        viewPager.setNoScroll(true);
        viewPager.setAdapter(adapter);
        // With five pages, keeping four off-screen pages on each side keeps every fragment alive
        // while switching tabs.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(this);
        selectTab(0);
        titleView = (TextView) findViewById(R.id.title);

        findViewById(R.id.btn_more).setOnClickListener(this);
        findViewById(R.id.btn_bell).setOnClickListener(this);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        locationView = (TextView) findViewById(R.id.main_location);

        findViewById(R.id.tab_obtain).setOnClickListener(this);
        findViewById(R.id.tab_family).setOnClickListener(this);
        findViewById(R.id.tab_message).setOnClickListener(this);
        findViewById(R.id.tab_person).setOnClickListener(this);
        findViewById(R.id.tab_discover).setOnClickListener(this);

        warnIcon = (ImageView) findViewById(R.id.iv_ic_warn);
        warnIconBottom = (ImageView) findViewById(R.id.iv_ic_warn_bottom);
        myWarnIcon = (ImageView) findViewById(R.id.my_ic_warn_bottom);
        myWarnIcon.setOnClickListener(this);
        locationView.setOnClickListener(this);

    }

    /**
     * The listener is registered and the options are set before start, so the first result already
     * uses them.
     */
    private void initLocation() {
        locationClient = new LocationClient(getApplicationContext());
        locationReceiver = new LocationReceiver();
        locationClient.registerLocationListener(locationReceiver);
        setLocationOption();
        locationClient.start();
    }

    /**
     * Raised by increaseLocationRetry up to MAX_RETRY (5) and not reset in the shown code.
     */
    private int locationRetryCount;

    /**
     * Built fresh on each call from locationMode; the receiver stops the client after its first
     * result, so each start produces one fix.
     */
    private void setLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(locationMode);// 设置定位模式
        option.setCoorType("gcj02");// 设置返回经纬度坐标类型
        option.setScanSpan(0);// 设置发起定位请求的间隔，单位ms
        option.setIsNeedAddress(true);// 设置是否需要地址信息
        option.setOpenGps(true);// 设置是否使用gps
        option.setLocationNotify(true);// 设置是否当gps有效时输出GPS结果
        option.setIgnoreKillProcess(true);// 设置是否在stop的时候杀死定位进程
        option.setEnableSimulateGps(false);// 设置是否需要过滤gps仿真结果
        option.setIsNeedLocationDescribe(true);// 设置是否需要位置语义化结果
        option.setIsNeedLocationPoiList(true);// 设置是否需要POI结果
        locationClient.setLocOption(option);
    }

    private void increaseLocationRetry() {
        if (locationRetryCount < MAX_RETRY) {
            locationRetryCount++;
        }
    }

    private LocationClient locationClient;

    /**
     * Called from the receiver after each result and from onStop; the client is started only in
     * initLocation.
     */
    private void stopLocation() {
        locationClient.stop();
    }

    /**
     * The "secondinto" key defaults to true, so the update-log dialog shows once and the flag is
     * saved false straight away with apply.
     */
    private void checkSecondInto() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean secondinto = sp.getBoolean("secondinto", true);
        if (secondinto) {
            showUpdateLogDialog();
            SharedPreferences.Editor edit = sp.edit();
            edit.putBoolean("secondinto", false);
            edit.apply();
        }
    }

    /**
     * Keyed by ApiUrls constant so each URL has at most one live call; cancelRequest removes an
     * entry, but cancelAllRequests cancels entries without removing them.
     */
    private Map<String, Call> pendingRequests = new HashMap<>();

    /**
     * Runs on the handler after 500 ms; an empty or null city sends nothing. The reply is
     * recognised only if the call's final URL string equals ApiUrls.getAreasByAreaName exactly.
     */
    private void requestCityId(final String city) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(city)) {
                    cancelRequest(ApiUrls.getAreasByAreaName);
                    Call call = new RequestBuilder<AreaRequest>().create(RequestBuilder.ApiType.AREA).getAreaByName(MainActivity.this, city, MainActivity.this);
                    pendingRequests.put(ApiUrls.getAreasByAreaName, call);
                }
            }
        }, 500);
    }

    /**
     * Counts failed city lookups; it shares MAX_RETRY with push and location retries but is
     * counted separately.
     */
    private int retryCount;
    private static final int MAX_RETRY = 5;

    /**
     * Each retry asks again for the default main_city, not the located city; after five failures
     * retryCount is 5 and later failures send nothing.
     */
    private void retryCityRequest() {
        if (retryCount < MAX_RETRY) {
            retryCount++;
            requestCityId(getString(R.string.main_city));
        }
    }

    /**
     * A null or empty table triggers the request; the reply replaces all rows in the
     * getAllDepartment branch of onResponse.
     */
    private void requestDepartments() {
        List<Department> departments = DepartmentDao.queryAll(this);
        if (departments == null || departments.isEmpty()) {
            cancelRequest(ApiUrls.getAllDepartment);
            Call call = new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE).getDepartments(this, ApiUrls.getAllDepartment, this);
            pendingRequests.put(ApiUrls.getAllDepartment, call);
        }
    }

    private void cleanData() {
        UploadManager.getInstance().clean();
    }

    // 清除
    private void clearCache() {
        UpdateManager.getInstance().clear();
    }

    /**
     * The reply comes back to this activity's onResponse, keyed by its request URL like the other
     * calls.
     */
    private void requestUserInfo() {
        String uid = StringUtils.getUid(this);
        new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER).getUserInfo(uid, this);
    }

    // 获取App版本号
    private String getAppVersion(Context context) {
        return UpdateManager.getInstance().getVersionName(context);
    }

    /**
     * In onActivityResult this is called right after starting ObtainRecordResultActivity, so the
     * message reaches EventBus 800 ms after that start.
     */
    protected void postDelayedMessage(final int type, final String data) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().sendMessage(type, data);
            }
        }, 800);
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.a.c_2.b(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.a.c_2.a(this);
    }

    /**
     * Stopping the client before super.onStop stops location work while the screen is hidden.
     */
    @Override
    protected void onStop() {
        stopLocation();
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Selects exactly one child of the tab bar and clears the rest, e.g. position 2 with five
     * children selects child 2 only; a position not below the child count changes nothing.
     */
    private void selectTab(int position) {
        int childCount = bottomLayout.getChildCount();
        if (position < childCount) {
            for (int i = 0; i < childCount; i++) {
                View selectView = bottomLayout.getChildAt(i);
                if (i == position) {
                    selectView.setSelected(true);
                } else {
                    selectView.setSelected(false);
                }
            }
        }
    }

    private void setTitleText(int resId) {
        titleView.setText(resId);
    }

    /**
     * Only page 0 shows the scan button; it keeps the location view INVISIBLE, which holds its
     * layout space, while pages 1 to 4 hide it with GONE. Other positions leave the views as they
     * are.
     */
    private void updateBottomIcons(int pos) {
        if (pos == 0) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.INVISIBLE);
            findViewById(R.id.btn_scan).setVisibility(View.VISIBLE);
        } else if (pos == 1) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.btn_scan).setVisibility(View.GONE);
        } else if (pos == 2) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.btn_scan).setVisibility(View.GONE);
        } else if (pos == 3) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.btn_scan).setVisibility(View.GONE);
        } else if (pos == 4) {
            findViewById(R.id.btn_more).setVisibility(View.GONE);
            findViewById(R.id.btn_bell).setVisibility(View.GONE);
            warnIcon.setVisibility(View.GONE);
            findViewById(R.id.main_location).setVisibility(View.GONE);
            findViewById(R.id.btn_scan).setVisibility(View.GONE);
        }
    }

    /**
     * On page 0 the tip is shown only if it has not been shown before, and it is marked shown as
     * soon as it appears, so a later start skips it; every other page hides it.
     */
    private void updateTipLayout(int pos) {
        if (pos == 0) {
            if (!isTipShown()) {
                findViewById(R.id.layout_tip_main).setVisibility(View.VISIBLE);
                findViewById(R.id.layout_tip_main).setOnClickListener(this);
                saveTipShown();
            }
        } else {
            findViewById(R.id.layout_tip_main).setVisibility(View.GONE);
        }
    }

    /**
     * SINGLE_TOP reuses the target if it is already on top; "label" and "extra" are the keys the
     * started screens read.
     */
    protected void startActivityWithExtras(Class cls, String label, String data) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", data);
        startActivity(intent);
    }

    private void startUploadActivity(ArrayList<String> data) {
        Intent intent = new Intent(this, UpLoadMedicaRecordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putStringArrayListExtra("data", data);
        startActivity(intent);
    }

    protected void startActivityForResultSimple(Class cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Besides the label and scanned code, the intent carries the code type, a fixed "from" value
     * naming this activity, and a fixed "hid" string.
     */
    protected void startScanActivity(Class cls, final int requestCode,
                                     String label, String codeUrl, String codeType) {
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("label", label);
        intent.putExtra("extra", codeUrl);
        intent.putExtra("code_type", codeType);
        intent.putExtra("from", "MainActivity");
        intent.putExtra("hid", "PSA1608020301");
        startActivityForResult(intent, requestCode);
    }

    /**
     * commit writes synchronously, so isTipShown sees true straight away.
     */
    private void saveTipShown() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("tips", true).commit();
    }

    private boolean isTipShown() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "tips", false);
    }

    /**
     * On failure it unregisters and registers again, at most MAX_RETRY (5) times in total, because
     * pushRetryCount is shared by all retries and not reset in the shown code.
     */
    public void registerPush() {
        XGIOperateCallback callback = new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Logger.debug(TAG2, "+++ register push sucess.");
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Logger.debug(TAG2, "+++ register push fail. errCode:" + errCode + ",msg:" + msg);
                if (pushRetryCount < MAX_RETRY) {
                    LoginManager.unregisterPush(MainActivity.this);
                    registerPush();
                    pushRetryCount++;
                }
            }
        };
        LoginManager.registerPush(this, getPushToken(), callback);
    }

    private int pushRetryCount;

    public void unregisterPush() {
        LoginManager.unregisterPush(this);
    }

    /**
     * Only calls kept in pendingRequests are cancelled; the version check and the ZiXun type
     * request are not stored there.
     */
    @Override
    protected void onDestroy() {
        Logger.debug(TAG2, "onDestroy");
        cancelAllRequests();
        locationClient.unRegisterLocationListener(locationReceiver);
        viewPager.removeOnPageChangeListener(this);
        ImageLoaderHelper.release();
        ImageLoaderHelper.clear();
        UploadManager.getInstance().release();
        // Clears the chosen or located area so the next start resolves it again.
        AppSession.getInstance().area = null;
        // Read from the intent that created the activity, because onNewIntent does not call
        // setIntent; unless that intent sets "isDestroy" to false, destroying this screen exits
        // the app through ActivityManager2.
        boolean destroy = getIntent().getBooleanExtra("isDestroy", true);
        if (destroy) {
            ActivityManager2.exitApp(this);
        }
        unregisterEventListener();
        unregisterLoginListener();
        unregisterCityListener();
        super.onDestroy();
    }

    /**
     * For a scan, CODE_TYPE "2" opens ObtainRecordResultActivity and posts message type 5 carrying
     * the scanned text, "1" starts a second scan for a report, and any other value is ignored. For
     * a chosen area, the id goes into AppSession and is broadcast as a string, e.g. 12 becomes
     * "12".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                String result = data.getStringExtra("result");
                String codeType = data.getStringExtra("CODE_TYPE");
                switch (codeType) {
                    case "2":
                        startActivityWithExtras(ObtainRecordResultActivity.class,
                                "", "");
                        postDelayedMessage(5, result);
                        break;
                    case "1":
                        startScanActivity(ObtainRecordActivity.class,
                                REQUEST_REPORT_SCAN, getString(R.string.report_scan),
                                result, codeType);
                        break;
                }
            }
        } else if (requestCode == REQUEST_CHOOSE_AREA && resultCode == RESULT_OK) {
            // A missing "areaid" extra gives -1.
            int cityId = data.getIntExtra("areaid", -1);
            String cityName = data.getStringExtra("choosecity");
            Logger.info(TAG2, "******主界面手动选择城市后返回的城市id****" + cityId);
            areaId = cityId;
            // AppSession.area can be null here because onDestroy, failed location fixes and city
            // lookups can clear it.
            if (AppSession.getInstance().area == null) {
                AppSession.getInstance().area = new Area();
            }
            AppSession.getInstance().area.uid = areaId;
            locationView.setText(cityName);
            EventBus.getInstance().notifyAreaChanged(areaId + "");
        }
        // super runs for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * "current_item" 0 or 1 switches page without animation, and other values, including the
     * missing-extra default -1, keep the current page; a non-empty "data" extra opens that message
     * through EventBus.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG2, " on New Intent ");
        int tag = intent.getIntExtra("current_item", -1);
        String notiMsgId = intent.getStringExtra("data");
        if (tag == 0) {
            viewPager.setCurrentItem(0, false);
        } else if (tag == 1) {
            viewPager.setCurrentItem(1, false);
        }
        if (!TextUtils.isEmpty(notiMsgId)) {
            EventBus.getInstance().openMessage(notiMsgId);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {

    }

    /**
     * Keeps the tab highlight, title and top-bar icons in step with the page; it runs for both tab
     * clicks and onNewIntent jumps.
     */
    @Override
    public void onPageSelected(int position) {
        selectTab(position);
        setTitleText(TITLE_IDS[position]);
        updateBottomIcons(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Tab ids map to pager positions 0 to 4 in the same order as TITLE_IDS.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_more:
                EventBus.getInstance().showMore();
                break;
            case R.id.btn_scan:
                // The scanner is not opened here; onPermissionGranted opens it for CAMERA when a
                // user is stored, or opens login otherwise.
                this.requestPermission(Manifest.permission.CAMERA);
                break;
            case R.id.main_location:
                openChooseArea();
                break;
            case R.id.btn_bell:
                // Opening the message centre hides both warn markers and saves warn state 0 before
                // starting the activity.
                warnIcon.setVisibility(View.GONE);
                warnIconBottom.setVisibility(View.GONE);
                saveWarnState(0);
                Intent intent = new Intent(this, MessageCentreActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            case R.id.tab_obtain:
                viewPager.setCurrentItem(0, false);
                break;
            case R.id.tab_message:
                viewPager.setCurrentItem(1, false);
                break;
            case R.id.tab_family:
                viewPager.setCurrentItem(2, false);
                break;
            case R.id.tab_discover:
                viewPager.setCurrentItem(3, false);
                break;
            case R.id.tab_person:
                // The person tab clears the marker that the version check sets when a newer
                // version exists.
                myWarnIcon.setVisibility(View.GONE);
                viewPager.setCurrentItem(4, false);
                break;
            case R.id.layout_tip_main:
                v.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * The result comes back to onActivityResult under REQUEST_CHOOSE_AREA.
     */
    public void openChooseArea() {
        Intent intent = new Intent(this, ChooseArea.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, REQUEST_CHOOSE_AREA);
    }

    /**
     * Insert-or-update of the MsgRemind row whose selection is built from the stored user's uid.
     */
    private void saveWarnState(int state) {
        UserInfo user = UserDao.queryUser(this);
        String uid = "";
        if (user != null) {
            uid = user.uid;
        }
        MsgRemind msgRemind = MsgRemindDao.query(this, "uid=" + uid, null, false);
        if (msgRemind == null) {
            MsgRemindDao.insert(this, new MsgRemind(uid, state));
        } else {
            msgRemind.isWarn = state;
            MsgRemindDao.update(this, msgRemind);
        }
    }

    /**
     * Returns the stored isWarn value, or 0 when no row matches the user's uid.
     */
    private int getWarnState() {
        UserInfo user = UserDao.queryUser(this);
        String uid = "";
        if (user != null) {
            uid = user.uid;
        }
        MsgRemind msgRemind = MsgRemindDao.query(this, "uid=" + uid, null, false);
        if (msgRemind != null) {
            return msgRemind.isWarn;
        }
        return 0;
    }

    /**
     * Returning true for BACK consumes the key, so the activity closes only through finish here.
     * E.g. presses at 10000 ms and 11500 ms differ by 1500, which is under 2000, so the app exits;
     * a second press at 12500 ms would instead show the toast again and restart the window.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 两次返回键间隔小于2秒时退出
            if ((System.currentTimeMillis() - lastBackTime) > 2000) {
                // Any gap over two seconds, and the very first press, only records the time and
                // asks the user to press again.
                lastBackTime = System.currentTimeMillis();
                Toast.makeText(this, R.string.again_user_out, Toast.LENGTH_LONG)
                        .show();
            } else if ((System.currentTimeMillis() - lastBackTime) < 2000) {
                lastBackTime = System.currentTimeMillis();
                // Before finishing, the image memory cache is cleared, debugFlag is set and any
                // UpdateManager work is stopped.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
                AppFlags.debugFlag = true;
                UpdateManager.getInstance().stop();
                finish();
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /**
     * Tied to the version check: shown when a newer version is reported and hidden by the person
     * tab.
     */
    private ImageView myWarnIcon;


    /**
     * Only a failed city lookup is retried; the version-check branch clears the downloading flag,
     * and the other branches just log.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        hideLoading();
        // The URL is read from the call's request and must match the constant as a full string for
        // any branch to run.
        if (call.request().url().toString().equals(ApiUrls.getAreasByAreaName)) {
            retryCityRequest();
        } else if (call.request().url().toString().equals(ApiUrls.getMessageList)) {
            Logger.debug(TAG2, "消息列表请求失败＝ request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getAllDepartment)) {
            Logger.debug(TAG2, "get departments failure  request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getBloodType)) {
            Logger.debug(TAG2, "获取血型请求失败＝ request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getRelationship)) {
            Logger.debug(TAG2, "获取亲友关系请求失败＝ request : " + call.toString());
        } else if (call.request().url().toString().equals(ApiUrls.getVersionInfo)) {
            Logger.debug(TAG2, "请求更新失败 ＝ request : " + call.toString());
            setDownloading(false);
        }
    }

    /**
     * The body is read once into a string because OkHttp response bodies can be consumed only
     * once. The success path needs both HTTP success and JsonParseUtil.isStatusOk, and each branch
     * then picks its handling by the request URL.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Logger.debug(TAG2, " onResponse : " + response.toString());
        hideLoading();
        String responseJson = response.body().string();
        Logger.debug(TAG2, " onResponse : " + responseJson);
        String requestUrl = response.request().url().toString();
        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseJson)) {
            if (requestUrl.equals(ApiUrls.getAreasByAreaName)) {
                //获取定位信息城市ID
                Area area = JsonParseUtil.parseArea(JsonParseUtil.parseObject(responseJson).optJSONObject("data"));
                // The parsed area replaces AppSession.area and areaId is taken from it, so
                // listeners are told the server's id rather than the city name.
                AppSession.getInstance().area = area;
                areaId = AppSession.getInstance().area.uid;
                EventBus.getInstance().notifyAreaChanged(areaId + "");
                Logger.debug(TAG2, AppSession.getInstance().toString());
            } else if (requestUrl.equals(ApiUrls.getMessageList)) {
                // Messages are saved only when "status" is "0"; the old table is deleted and the
                // parsed list inserted, so the local copy is a full replacement.
                Logger.debug(TAG2, "消息列表返回实体为＝" + responseJson);
                List<Message> messages = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        JSONArray mJsonArray = jsonObject.optJSONArray("data");
                        int length = mJsonArray.length();
                        for (int i = 0; i < length; i++) {
                            messages.add(JsonParseUtil.parseMessage(mJsonArray.optJSONObject(i)));
                        }
                        MessageDao.deleteAll(this);
                        MessageDao.insertAll(this, messages);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block still refreshes the warn state after a JSON error, using
                    // whatever messages are stored.
                    hideLoading();
                    updateWarnRemind();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            } else if (requestUrl.equals(ApiUrls.getAllDepartment)) {
                // The whole department table is replaced with the parsed list; a JSON error before
                // deleteAll leaves the old rows.
                List<Department> departments = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    JSONArray mJsonArray = jsonObject.optJSONArray("data");
                    int length = mJsonArray.length();

                    for (int i = 0; i < length; i++) {
                        departments.add(JsonParseUtil.parseDepartment(mJsonArray.optJSONObject(i)));
                    }
                    DepartmentDao.deleteAll(this);
                    DepartmentDao.insertAll(this, departments);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestUrl.equals(ApiUrls.getBloodType)) {
                // Only each entry's "name" is kept; the table is replaced when "status" is "0".
                Logger.debug(TAG2, "获取血型返回实体为＝" + responseJson);
                List<BloodType> mBloodTypes = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        JSONArray mJsonArray = jsonObject.optJSONArray("data");
                        int length = mJsonArray.length();
                        for (int i = 0; i < length; i++) {
                            String name = mJsonArray.optJSONObject(i).optString("name");
                            BloodType bloodType = new BloodType(name);
                            mBloodTypes.add(bloodType);
                        }
                        BloodTypeDao.deleteAll(this);
                        BloodTypeDao.insertAll(this, mBloodTypes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestUrl.equals(ApiUrls.getRelationship)) {
                // Same steps as blood types: names only, full replacement, and only when "status"
                // is "0".
                Logger.debug(TAG2, "获取亲友关系返回实体为＝" + responseJson);
                List<RelationShip> mRships = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(responseJson);
                    String status = jsonObject.getString("status");
                    if (status.equals("0")) {
                        JSONArray mJsonArray = jsonObject.optJSONArray("data");
                        int length = mJsonArray.length();
                        for (int i = 0; i < length; i++) {
                            String name = mJsonArray.optJSONObject(i).optString("name");
                            RelationShip relationShip = new RelationShip(name);
                            mRships.add(relationShip);
                        }
                        RelationDao.deleteAll(this);
                        RelationDao.insertAll(this, mRships);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (requestUrl.equals(ApiUrls.getVersionInfo)) {

                // With org.json, optString returns an object's JSON text as well as a plain
                // string, so "data" parses whether it is an object or a string holding JSON.
                final JSONObject info = JsonParseUtil.parseObject(JsonParseUtil.parseObject(responseJson).optString("data"));
                // optInt gives 0 for a missing key, so a reply without "isnewversion" is handled
                // as no new version.
                newVersion = info.optInt("isnewversion");
                forceUpdate = info.optInt("isforced");
                // The UI changes run on the handler one second later, using the fields just set.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (newVersion == 1) {
                            myWarnIcon.setVisibility(View.VISIBLE);
                            // This activity's own setWarnIconVisible reacts only to flag 2, so
                            // flag 1 here reaches the other listeners of notifyWarnIcon.
                            EventBus.getInstance().notifyWarnIcon(false, 1, null);
                            showUpdateDialog(info);
                        } else if (newVersion == 0) {
                            myWarnIcon.setVisibility(View.GONE);
                            EventBus.getInstance().notifyWarnIcon(true, 1, null);
                        }
                    }
                }, 1000);
            }
        } else {
            // A reply handled as a crowded-offline case stops here; otherwise only a failed city
            // lookup is retried.
            if (!showCrowdedOfflineIfNeeded(responseJson)) {
                if (requestUrl.equals(ApiUrls.getAreasByAreaName)) {
                    Logger.debug(TAG2, "获取定位城市ID失败");
                    retryCityRequest();
                }
            }
        }
    }

    /**
     * Both come from the last version reply; forceUpdate 1 makes the dialog non-cancelable, closes
     * the app on refusal and shows the blocking progress dialog during download.
     */
    private int newVersion;
    private int forceUpdate;

    /**
     * If any stored message for the user has state "0", isWarn is set to 1 and the loop stops at
     * the first one, e.g. states "1","0","0" give one write. With no such message the existing
     * value is left unchanged.
     */
    private void updateWarnRemind() {
        UserInfo user = UserDao.queryUser(this);
        String uid = "";
        if (user != null) {
            uid = user.uid;
        }
        List<Message> datas = MessageDao.query(this, "uid=" + uid, null, false);
        MsgRemind msgRemind = MsgRemindDao.query(this, "uid=" + uid, null, false);
        for (Message data : datas) {
            if (data.state.equals("0")) {
                if (msgRemind == null) {
                    MsgRemindDao.insert(this, new MsgRemind(uid, 1));
                } else {
                    msgRemind.isWarn = 1;
                    MsgRemindDao.update(this, msgRemind);
                }
                break;
            }
        }
    }

    /**
     * Without a connection only a toast is shown and nothing is queued for later.
     */
    private void requestMessages() {
        if (NetworkUtils.isConnected(this)) {
            cancelRequest(ApiUrls.getMessageList);
            Call call = new RequestBuilder<ApiService>().create(RequestBuilder.ApiType.USER).getMessageList(this, ApiUrls.getMessageList, this);
            pendingRequests.put(ApiUrls.getMessageList, call);
            Logger.debug(TAG2, "进来了1");
        } else {
            ToastHelper.showTextRes(this,
                    R.string.check_net, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Calls already cancelled are skipped; the map entries stay in place.
     */
    private void cancelAllRequests() {
        Iterator<Call> iterator = pendingRequests.values().iterator();
        while (iterator.hasNext()) {
            Call call = iterator.next();
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * The entry is removed before cancelling, so the caller's following put stores only the new
     * call.
     */
    private void cancelRequest(String url) {
        if (pendingRequests.containsKey(url)) {
            Call call = pendingRequests.remove(url);
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
    }

    /**
     * Uses the stored user's mobile number, or the fixed string "*" when no user is stored.
     */
    private String getPushToken() {
        UserInfo user = UserDao.queryUser(this);
        String token = "*";
        if (user != null) {
            token = user.mobile;
        }
        return token;
    }

    /**
     * Installs whatever file is at AppConfig.apkPath.
     */
    private void installApk() {
        UpdateManager.getInstance().installApk(AppConfig.apkPath);
    }

    /**
     * An open update dialog is closed first and the new one is built on the handler. On accept, a
     * current version equal to "releaseversion" installs the existing file; otherwise the old file
     * is deleted, the URL is stored and storage permission is requested, and the download starts
     * in onPermissionGranted.
     */
    private void showUpdateDialog(@NonNull final JSONObject updateInfo) {
        final String explain = updateInfo.optString("updateexplain");
        if (updateDialog != null && updateDialog.isShowing()) {
            updateDialog.dismiss();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {

                updateDialog = StringUtils.createDialog(MainActivity.this, true, explain,
                        "接受", "拒绝", R.layout.custom_dialog_update,
                        new CustomDialog.DialogClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateDialog.dismiss();
                                // Refusing always clears the downloading flag; a forced update
                                // also finishes this activity.
                                if (v.getId() == R.id.cancelBtn) {
                                    if (forceUpdate == 0) {
                                        setDownloading(false);
                                    } else if (forceUpdate == 1) {
                                        setDownloading(false);
                                        finish();
                                    }
                                } else {
                                    String version = updateInfo
                                            .optString("releaseversion");
                                    String currentVersion = getAppVersion(MainActivity.this);
                                    if (currentVersion != null && currentVersion.equals(version)) {
                                        installApk();
                                    } else {
                                        File f = new File(AppConfig.apkPath);
                                        if (f.exists()) {
                                            boolean isSucess = f.delete();
                                            Logger.debug(TAG2, " the old apk has delete : " + isSucess);
                                        }
                                        String downloadUrl = updateInfo.optString("download");
                                        Logger.debug(TAG2, "新版本APK的 download url : " + downloadUrl);
                                        setDownloading(true);
                                        UpdateManager.downloadUrl = downloadUrl;
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                    }
                                }
                            }
                        }, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });

                // A forced update cannot be closed with back, so the user must accept or refuse.
                if (forceUpdate == 1) {
                    updateDialog.setCancelable(false);
                }
            }
        });
    }


    /**
     * AppFlags.cacheFlag holds the downloading state; it is cleared on refusal, a failed version
     * check and a denied permission.
     */
    private void setDownloading(boolean isDownloading) {
        AppFlags.cacheFlag = isDownloading;
    }

    /**
     * Each register here has an unregister call in onDestroy.
     */
    private void registerEventListener() {
        EventBus.getInstance().register((ProgressCallback) this);
    }

    private void registerLoginListener() {
        EventBus.getInstance().register((FamilyListener2) this);
    }

    private void unregisterLoginListener() {
        EventBus.getInstance().unregister((FamilyListener2) this);
    }

    private void unregisterEventListener() {
        EventBus.getInstance().unregister((ProgressCallback) this);
    }

    private void unregisterCityListener() {
        EventBus.getInstance().unregister((LocationCallback) this);
    }

    /**
     * The dialog goes on the current top activity, which may be another screen; with no top
     * activity nothing happens. Its button marks the user state 1, drops push and notifications,
     * returns to login and closes the dialog.
     */
    @Override
    public void onCrowdedOffline() {
        Activity activity = ActivityManager2.getTopActivity();
        if (activity != null) {
            showCrowdedOfflineDialog(activity,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateUserState(1);
                            unregisterPush();
                            MyApplication.cancelAllNotifications();
                            logoutToLogin();
                            dismissCrowdedOfflineDialog();
                        }
                    });
        }
    }

    /**
     * Any previous relationship call is cancelled and replaced in pendingRequests.
     */
    private void requestRelationShips() {
        cancelRequest(ApiUrls.getRelationship);
        Call call = HttpHelper.get(ApiUrls.getRelationship, null, null, this);
        pendingRequests.put(ApiUrls.getRelationship, call);
    }

    /**
     * Same as relationships; the reply fills the blood-type table in onResponse.
     */
    private void requestBloodTypes() {
        cancelRequest(ApiUrls.getBloodType);
        Call call = HttpHelper.get(ApiUrls.getBloodType, null, null, this);
        pendingRequests.put(ApiUrls.getBloodType, call);
    }

    /**
     * Created when the activity object is constructed, before onCreate, and used only by
     * loadZiXunTypes.
     */
    private ApiClient  requestFactory = new RequestBuilder<ApiClient>().create(RequestBuilder.ApiType.NONE);
    /**
     * Runs on every create, with or without a user, and is not stored in pendingRequests. On a
     * good reply all stored types are deleted and only the "children" of the first "data" element
     * are saved, e.g. one element with two children gives two rows and a change notice; an empty
     * first element leaves the table empty with no notice. Failures are ignored.
     */
    public void loadZiXunTypes() {
        requestFactory.getZiXunTypes(this,
                new HttpHelper.HttpCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String responseJson = response.body().string();
                        Logger.info(TAG2, "所有热门资讯的分类返回=" + responseJson);
                        if (response.isSuccessful() && JsonParseUtil.isStatusOk(responseJson)) {
                            List<ZiXunType> ziXunAllTypes = ZiXunTypeDao.queryAll(MainActivity.this);
                            ZiXunTypeDao.delete(MainActivity.this, ziXunAllTypes);
                            JSONArray data = JsonParseUtil.parseObject(responseJson).optJSONArray("data");
                            JSONObject jsonObject = data.optJSONObject(0);
                            if (jsonObject != null && jsonObject.length() > 0) {
                                JSONArray array = jsonObject.optJSONArray("children");
                                List<ZiXunType> ziXunTypes = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.optJSONObject(i);
                                    String id = json.optString("id");
                                    String bsCode = json.optString("bsCode");
                                    String bsName = json.optString("bsName");
                                    String parentId = json.optString("parentId");
                                    String level = json.optString("bsLevel");
                                    int bsNumber = json.optInt("bsNumber");
                                    ZiXunType ziXunType = new ZiXunType(id, bsCode, bsName, parentId, level, bsNumber);
                                    ziXunTypes.add(ziXunType);
                                }
                                ZiXunTypeDao.insertAll(MainActivity.this, ziXunTypes);
                                notifyCityLoaded();
                            }
                        }
                    }
                });
    }

    /**
     * Posts the notice to the handler so ZiXun type listeners run there rather than on the
     * response callback's thread.
     */
    private void notifyCityLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getInstance().notifyZiXunTypesChanged();
            }
        });
    }

    /**
     * Set only by showDownloadDialog, which runs only for forced updates, and read by
     * updateProgress.
     */
    private Dialog progressDialog;
    private LinearLayout.LayoutParams progressParams;
    private View progressView;
    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Not cancelable, and the key listener consumes every key including back, so the dialog closes
     * only through updateProgress.
     */
    private void showDownloadDialog() {
        progressDialog = new Dialog(MainActivity.this, R.style.upload_dialog);
        Logger.debug(TAG2, " 进入更新进度对话框中。。。。。。。");
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return true;
            }
        });

        progressView = View.inflate(this,
                R.layout.download_notification_layout, null);
        int width = getScreenWidth(MainActivity.this);
        int w = Math.round(width * 0.75f);
        progressParams = new LinearLayout.LayoutParams(w,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView name = (TextView) progressView.findViewById(R.id.name);
        name.setText("正在下载...");
        progressText = (TextView) progressView.findViewById(R.id.tv_progress);
        progressBar = (ProgressBar) progressView
                .findViewById(R.id.progressbar);
        progressDialog.addContentView(progressView, progressParams);
        progressDialog.show();
    }

    /**
     * Coarse location only raises the retry count. Storage starts the download, with the blocking
     * progress dialog for forced updates. Camera opens the scanner for a stored user or the login
     * screen otherwise.
     */
    @Override
    protected void onPermissionGranted(String permission) {
        if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Logger.debug(TAG2, "doSomethingIfPermissionGranted : ACCESS_COARSE_LOCATION");
            increaseLocationRetry();
        } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (forceUpdate == 0) {
                UpdateManager.getInstance().startDownload(forceUpdate);

            } else if (forceUpdate == 1) {

                showDownloadDialog();
                UpdateManager.getInstance().startDownload(forceUpdate);
            }
        } else if (permission.equals(Manifest.permission.CAMERA)) {
            boolean login = hasUser();
            if (login) {
                startActivityForResultSimple(CaptureActivity.class,
                        REQUEST_SCAN);
            } else {
                startLoginActivity();
            }
        }
    }

    /**
     * Request code 110 is the one this activity handles itself; only the first permission and
     * result are checked, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The granted permission is passed on, so one handler serves camera, storage
                    // and location.
                    onPermissionGranted(permissions[0]);
                } else {
                    // A refused storage permission ends the update download that asked for it.
                    setDownloading(false);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Each result copies the address fields into AppSession and stops the client, so one start
     * yields one fix. GPS and network fixes look up and show the located city; an offline fix only
     * logs; server, network and criteria errors clear the area and notify an empty id.
     */
    public class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            AppSession session = AppSession.getInstance();
            session.address = location.getAddrStr();
            session.province = location.getProvince();
            session.city = location.getCity();
            session.street = location.getStreet();
            session.district = location.getDistrict();
            session.latitude = location.getLatitude();
            session.longitude = location.getLongitude();
            Logger.debug(TAG2, session.toString());
            stopLocation();
            // A null city from a fix is skipped by both requestCityId and setLocationText, leaving
            // the fallback lookup and the old label.
            if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
                requestCityId(session.city);
                setLocationText(session.city);
                Logger.debug(TAG2, "gps定位成功");
            } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                requestCityId(session.city);
                setLocationText(session.city);
                Logger.debug(TAG2, "网络定位成功");
            } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {// 离线定位结果
                Logger.debug(TAG2, "离线定位成功，离线定位结果也是有效的");

            } else if (location.getLocType() == BDLocation.TypeServerError) {
                // Errors raise the location retry count, clear AppSession.area and send an empty
                // area id so listeners can drop the old area.
                increaseLocationRetry();
                session.area = null;
                Logger.debug(TAG2, "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
                EventBus.getInstance().notifyAreaChanged("");

            } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                increaseLocationRetry();
                session.area = null;
                // Network and criteria errors also show a toast; a server error only logs.
                showToast(MainActivity.this, R.string.toast_location_networkexception, false);
                EventBus.getInstance().notifyAreaChanged("");

            } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                increaseLocationRetry();
                session.area = null;
                showToast(MainActivity.this, R.string.toast_location_criteriaexception, false);
                EventBus.getInstance().notifyAreaChanged("");

            }
        }

    }

    /**
     * Only flag 2 is handled, which drives the message tab marker: true makes it INVISIBLE and
     * false VISIBLE. Other flags, such as the version check's 1, are ignored here.
     */
    @Override
    public void setWarnIconVisible(boolean b, int flag ,String info) {
        if (flag == 2) {
            View messageView = findViewById(R.id.message_ic_warn_bottom);
            if (b) {
                messageView.setVisibility(View.INVISIBLE);
            } else {
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * UI updates are posted to the handler. An error or 100 closes the dialog, and other values
     * show text and bar, e.g. 42 gives "42%".
     */
    @Override
    public void updateProgress(final int progress, final boolean isError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    progressDialog.dismiss();
                } else {
                    progressText.setText(progress + "%");
                    progressBar.setProgress(progress);
                    if (progress == 100) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }
}
