/*
 * Initializes process-wide state when the application starts and routes incoming push
 * notifications. onCreate stores the application context and then sets up xUtils logging, shared
 * services, the storage folder, a main-thread Handler and the image loader. It then starts the XG
 * push service. The static getters expose that state to the rest of the app and only hold values
 * after onCreate has run. In the main process a notification callback handles each push: it is
 * ignored without a logged-in user, sent to MessageCenter when msgtype is 0, and otherwise either
 * delivered to a visible message screen or posted as a notification that opens MessageBaseActivity
 * for its category.
 */
package com.dalrolor.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dalrolor.MainActivity;
import com.dalrolor.common.dialog.AppTypeHelper;
import com.dalrolor.common.helper.ActivityManager2;
import com.dalrolor.common.log.Logger;
import com.dalrolor.common.core.MessageCenter;
import com.dalrolor.common.core.ServiceManager;
import com.dalrolor.common.image.loader.cache.DiskImageCache;
import com.dalrolor.common.image.loader.download.AppImageDownloader;
import com.dalrolor.common.utils.JsonParseUtil;
import com.dalrolor.dao.CategoryCache;
import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.Category;
import com.dalrolor.ui.activity.message.MessageBaseActivity;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.android.tpush.XGLocalMessage;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    /**
     * Set from getApplicationContext in onCreate and null before that, so static callers such as
     * cancelAllNotifications need onCreate to have run.
     */
    private static Context appContext;
    /**
     * Exposed through getMainHandler; it is null until onCreate creates it.
     */
    private static Handler mainHandler;
    /**
     * Set by initImageLoader and passed to the ImageLoader configuration, so getDiskCache returns
     * the instance the loader writes to.
     */
    private static DiskCache diskCache;
    /**
     * Shared mutable map handed out by getNotifyIds; this class only logs its contents.
     */
    private static Map<String, Integer> notifyIds = new HashMap<String, Integer>();
    public static Map<String, Long> timestamps;

    public static Context getAppContext() {
        return appContext;
    }

    public static void setAppContext(Context appContext) {
        MyApplication.appContext = appContext;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void setMainHandler(Handler mainHandler) {
        MyApplication.mainHandler = mainHandler;
    }

    public static DiskCache getDiskCache() {
        return diskCache;
    }

    public static void setDiskCache(DiskCache diskCache) {
        MyApplication.diskCache = diskCache;
    }

    public static Map<String, Integer> getNotifyIds() {
        return notifyIds;
    }

    /**
     * Removes every notification this app has posted; it reads appContext, so calling it before
     * onCreate throws NullPointerException.
     */
    public static void cancelAllNotifications() {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * 子类可以重写改初始化方法，继承改类的地方都可以使用共同饿ImageLoader
     *
     * @param context
     */
    public void initImageLoader(Context context) {
        // Builds the shared disk cache in the Image cache folder, then configures the global
        // ImageLoader singleton with it. ImageLoader ignores a second init while it is still
        // initialized, so an overriding subclass has to replace this method rather than run it
        // after its own init.
        try {
            setDiskCache(new DiskImageCache(getImageCacheDir(context), new Md5FileNameGenerator(), 0L));
        } catch (IOException e) {
            e.printStackTrace();
            // The same construction is tried once more. If that also throws, diskCache keeps its
            // earlier value, which is null on the first call, and that value goes into the config.
            try {
                setDiskCache(new DiskImageCache(getImageCacheDir(context), new Md5FileNameGenerator(), 0L));
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(5);
        // Keeps only one decoded size per image URI in the memory cache, instead of one per target
        // view size.
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCache(diskCache);
        config.imageDownloader(new AppImageDownloader(context));
        // LIFO loads the newest display request first, so rows just scrolled into view are served
        // before rows that have already left the screen.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        ImageLoader.getInstance().init(config.build());
    }


    /**
     * Returns <cache>/Image and creates it when needed. If the folder neither exists nor can be
     * made, the plain cache directory is used. The false argument asks StorageUtils for internal
     * rather than external cache storage.
     */
    private File getImageCacheDir(Context context) {
        File cacheDir = StorageUtils.getCacheDirectory(context, false);
        File individualCacheDir = new File(cacheDir, "Image");

        if (individualCacheDir.exists() || individualCacheDir.mkdir()) {
            cacheDir = individualCacheDir;
        }
        return cacheDir;
    }

    /**
     * The order matters. appContext is stored first so the later steps can use getAppContext, and
     * Logger is initialized in createAppDirectory before the push setup logs through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        setAppContext(getApplicationContext());

        initAnalytics();
        disableLogging();
        initCommonServices();

        // 创建YiBanEr文件夹
        createAppDirectory();
        // Created here on the main thread, so the Handler is bound to the main looper and its
        // posts run there.
        setMainHandler(new Handler());

        // 初始化环境
        initConfig();

        initImageLoader(getApplicationContext());

        // The push service is started and debug output enabled before the callback is registered;
        // the callback itself is installed only in the main process.
        startPushService();
        setPushDebug(true);
        setupNotificationCallback();


    }

    /**
     * 初始化一些通用服务，得有序
     */
    private void initCommonServices() {
        ServiceManager.getInstance().init(getApplicationContext());
    }

    /**
     * Creates the YiBanEr folder on external storage if it is absent and points Logger at it;
     * Logger.init runs whether or not mkdirs succeeded.
     */
    private void createAppDirectory() {
        String rootPath = Environment.getExternalStorageDirectory().getPath()
                + "/YiBanEr";
        File file = new File(rootPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        Logger.init(false, rootPath);

    }

    /**
     * 友盟统计
     */
    private void initAnalytics() {
        com.umeng.a.c_2.e(true);
        com.umeng.a.c_2.d(false);
        com.umeng.a.c_2.d(this);
    }

    /*
     * 关闭xUtils的日志输出
     */
    private void disableLogging() {
        // Turns off debug, verbose and info output from xUtils LogUtils; warning and error output
        // are left as they are.
        LogUtils.allowD = false;
        LogUtils.allowV = false;
        LogUtils.allowI = false;
    }

    private void initConfig() {
        AppTypeHelper.checkAppType();
    }

    /**
     * Scans the running processes for an entry with this process's pid whose name equals the
     * package name. A secondary process of the app, which runs under a different process name,
     * gets false.
     */
    public boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am
                .getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /*
     * 启动信鸽push服务。
     */
    public void startPushService() {
        XGPushManager.enableService(this, true);
        XGPushManager.startPushService(this);
    }

    public void setPushDebug(boolean isADebug) {
        XGPushConfig.enableDebug(this, isADebug);
    }

    /**
     * Example: a push with msgtype 3 arriving while the message screen is closed gets an intent
     * for MessageBaseActivity with its msgcode, and is then posted. Pushes that reach another
     * process of the app get no handling from here.
     */
    public void setupNotificationCallback() {
        if (isMainProcess()) {
            Logger.info(TAG, "处理信鸽通知：");
            XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
                @Override
                public void handleNotify(XGNotifaction xGNotifaction) {
                    // Pushes received while no current user is stored are ignored completely.
                    if (UserDao.getCurrentUser(MyApplication.this) != null) {
                        Logger.info(TAG, "处理信鸽通知：" + xGNotifaction);
                        String title = xGNotifaction.getTitle();
                        String text = xGNotifaction.getContent();
                        String json = xGNotifaction.getCustomContent();
                        JSONObject customJson = JsonParseUtil.parseObject(json);
                        // optInt returns 0 when msgtype is missing or not numeric, so such pushes
                        // take the pass-through branch below.
                        int msgtype = customJson.optInt("msgtype");
                        String categoryCode = customJson.optString("msgcode");

                        if (msgtype == 0) {
                            // 透传
                            MessageCenter.getInstance().handlePassThrough();
                        } else {
                            // When the message screen is already in front and running, the push
                            // goes to it directly and no notification is posted.
                            if (isMessageActivityVisible(null)) {
                                Activity topActivity = ActivityManager2.getTopActivity();
                                Intent intent = new Intent(topActivity, MessageBaseActivity.class);
                                // The top activity is MessageBaseActivity here, so SINGLE_TOP
                                // hands categoryCode to that instance through onNewIntent instead
                                // of opening a second copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("categoryCode", categoryCode);
                                assert topActivity != null;
                                topActivity.startActivity(intent);
                            } else {
                                // attachContentIntent has to run before showLocalNotification,
                                // because it sets contentIntent on the Notification that doNotify
                                // then posts.
                                attachContentIntent(xGNotifaction, categoryCode);
                                cancelRemindNotification(xGNotifaction, categoryCode);
                                Logger.debug(TAG, " notify id : "
                                        + String.valueOf(notifyIds));
                                showLocalNotification(xGNotifaction, title, text,
                                        msgtype, categoryCode);
                            }

                        }

                    }
                }
            });
        }

    }

    /**
     * Returns true only when the top activity is exactly MessageBaseActivity and reports it is not
     * stopped; the simple-name check rules out subclasses. Any exception during the check yields
     * false.
     */
    private boolean isMessageActivityVisible(Class<Activity> cls) {
        try {
            Activity topActivity = ActivityManager2.getTopActivity();
            // 判断消息界面是否位于栈顶且未停止
            if (topActivity instanceof MessageBaseActivity) {
                boolean stopped = ((MessageBaseActivity) topActivity).isStopped();

                if (!stopped && (topActivity.getClass().getSimpleName().equals("MessageBaseActivity"))) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets the tap action of the push to open MessageBaseActivity for categoryCode. A running
     * MainActivity is preferred as the context for the intent and the category lookup, with the
     * application as fallback. The label extra comes from the cached category whose code matches:
     * with several matches the last one wins, and with none the extra is absent.
     */
    private XGNotifaction attachContentIntent(XGNotifaction xGNotifaction,
                                              String categoryCode) {
        ContextWrapper context = MyApplication.this;
        Activity mainActivity = ActivityManager2.findActivity(MainActivity.class
                .getSimpleName());
        if (mainActivity != null) {
            context = mainActivity;
        }
        Intent intent = new Intent(context, MessageBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("categoryCode", categoryCode);
        for (Category category : CategoryCache.queryAll(context)) {
            if (categoryCode.equals(category.code)) {
                intent.putExtra("lable", category.name);
            }
        }
        // The request code comes from categoryCode, so each category keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT only refreshes the extras of notifications of the same category.
        xGNotifaction.getNotifaction().contentIntent = PendingIntent.getActivity(context,
                categoryCode.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return xGNotifaction;
    }

    private void cancelRemindNotification(XGNotifaction xGNotifaction,
                                          String categoryCode) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (categoryCode.equals("REMIND")) {
        }
        int id = -1;
        Logger.debug(TAG, " notify id : " + String.valueOf(id));
        notificationManager.cancel(id);
        // For the REMIND category, MessageCenter also refreshes the message list once the cancel
        // has been issued.
        if (categoryCode.equals("REMIND")) {
            // 刷新消息列表
            MessageCenter.getInstance().refreshMessageList();
        }
    }

    /**
     * Queues a local XG message carrying title, content, msgtype and the category under the key
     * category. It then calls doNotify on the received push, whose Notification already carries
     * the content intent.
     */
    private void showLocalNotification(XGNotifaction xGNotifaction,
                                       String title, String text, int msgtype, String categoryCode) {
        XGLocalMessage msg = new XGLocalMessage();
        msg.setTitle(title);
        msg.setContent(text);
        msg.setType(msgtype);
        HashMap map = new HashMap();
        map.put("category", categoryCode);
        msg.setCustomContent(map);
        XGPushManager.addLocalNotification(MyApplication.this
                .getApplicationContext(), msg);

        xGNotifaction.doNotify();
    }
}
