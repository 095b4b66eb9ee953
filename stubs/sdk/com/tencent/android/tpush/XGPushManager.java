// Stand-in for the XG push SDK (com.tencent.android.tpush); no push server can be reached here.
package com.tencent.android.tpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

/**
 * Push entry points. Registration answers with a token kept on this device; a push arrives only
 * through deliverPush, which a run or test calls, and goes to the callback the app set (or is
 * posted as a notification when none is set).
 */
public class XGPushManager {

    private static final String TAG = "XGPushManager";
    private static final String CHANNEL_ID = "xg_push";
    private static final String PREFS = "xg_push";

    private static boolean enabled = true;
    private static boolean started;
    private static XGPushNotifactionCallback notifactionCallback;
    private static String account;
    private static int nextNotifyId = 1;

    public static void enableService(Context context, boolean enable) {
        enabled = enable;
        if (!enable) {
            started = false;
        }
    }

    public static void startPushService(Context context) {
        started = enabled;
        log("push service started: " + started);
    }

    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
        notifactionCallback = callback;
    }

    /**
     * Binds the account to this device and answers with the device token (flag 0).
     */
    public static void registerPush(Context context, String account, final XGIOperateCallback callback) {
        if (!enabled) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(null, -1, "push service is disabled");
                }
            });
            return;
        }
        XGPushManager.account = account;
        final String token = localToken(context);
        log("registered " + account + " with token " + token);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token, 0);
            }
        });
    }

    public static void unregisterPush(Context context) {
        log("unregistered " + account);
        account = null;
    }

    /**
     * Posts the message as a notification now; its custom content goes into the notification's
     * extras. Returns the notification id.
     */
    public static long addLocalNotification(Context context, XGLocalMessage msg) {
        Bundle extras = new Bundle();
        if (msg.customContent != null) {
            for (Map.Entry<Object, Object> entry : msg.customContent.entrySet()) {
                extras.putString(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        int id = nextNotifyId++;
        notify(context, id, buildNotification(context, msg.title, msg.content, extras));
        return id;
    }

    /**
     * Hands a push to the app as if the server had sent it. It goes to the notification callback
     * on the main thread, or is posted when no callback is set. Returns false, delivering nothing,
     * while the push service is not started.
     */
    public static boolean deliverPush(Context context, String title, String content, String customContent) {
        if (!started) {
            log("push dropped, service not started: " + title);
            return false;
        }
        Context appContext = context.getApplicationContext();
        Bundle extras = new Bundle();
        extras.putString("custom_content", customContent);
        Notification notification = buildNotification(appContext, title, content, extras);
        final XGNotifaction notifaction = new XGNotifaction(appContext, nextNotifyId++, notification,
                title, content, customContent);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (notifactionCallback != null) {
                    notifactionCallback.handleNotify(notifaction);
                } else {
                    notifaction.doNotify();
                }
            }
        });
        return true;
    }

    static void notify(Context context, int id, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, notification);
    }

    private static Notification buildNotification(Context context, String title, String content, Bundle extras) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .addExtras(extras)
                .build();
    }

    /**
     * A random token made on first use and kept in this device's preferences.
     */
    private static String localToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static void log(String msg) {
        if (XGPushConfig.debug) {
            Log.d(TAG, msg);
        }
    }
}
