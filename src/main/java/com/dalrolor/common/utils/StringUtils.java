package com.dalrolor.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrolor.dao.UserDao;
import com.dalrolor.entities.UserInfo;
import com.dalrolor.ui.view.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens: text checks, screen size, status bar style, dialogs,
 * toasts, images, time and the current user's uid and app version.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * True when the whole of input matches regex; false for null input.
     */
    public static boolean matches(String input, String regex) {
        return input != null && Pattern.matches(regex, input);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---- status bar: every screen calls one of these right after setContentView ----

    public static void init(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void initActivity(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void initStatusBar(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void initWindow(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void setStatusBar(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void setTranslucentStatus(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void applyStatusBarStyle(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void applyWindowStyle(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void setup(Activity activity) {
        applyTranslucentStatus(activity);
    }

    public static void setupActivity(Activity activity) {
        applyTranslucentStatus(activity);
    }

    /**
     * Makes the status bar translucent (KitKat and later) and lets the layout root keep clear of
     * it, so the title bar's background shows behind the status bar.
     */
    private static void applyTranslucentStatus(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            if (content != null && content.getChildCount() > 0) {
                content.getChildAt(0).setFitsSystemWindows(true);
            }
        }
    }

    // ---- dialogs ----

    /**
     * Builds and shows a two-button CustomDialog over layoutId.
     */
    public static CustomDialog createDialog(Context context, boolean cancelable, String message,
                                            String okText, String cancelText, int layoutId,
                                            CustomDialog.DialogClickListener listener,
                                            DialogInterface.OnDismissListener dismissListener) {
        CustomDialog dialog = new CustomDialog(context, layoutId, message, okText, cancelText, listener);
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
        return dialog;
    }

    public static CustomDialog showCustomDialog(Context context, boolean cancelable, String message,
                                                String okText, String cancelText, int layoutId,
                                                CustomDialog.DialogClickListener listener,
                                                DialogInterface.OnDismissListener dismissListener) {
        return createDialog(context, cancelable, message, okText, cancelText, layoutId, listener,
                dismissListener);
    }

    /**
     * Builds and shows a one-button CustomDialog over layoutId.
     */
    public static CustomDialog createCustomDialog(Context context, boolean cancelable, String message,
                                                  String okText, int layoutId,
                                                  CustomDialog.DialogClickListener listener,
                                                  DialogInterface.OnDismissListener dismissListener) {
        return createDialog(context, cancelable, message, okText, null, layoutId, listener,
                dismissListener);
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows a short toast from the handler's thread.
     */
    public static void showToastOnHandler(final Context context, Handler handler, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ---- images ----

    /**
     * Shows the image at uri (a web address or a local file path) in view through the image
     * loader.
     */
    public static void loadImage(String uri, ImageView view) {
        if (uri != null && uri.startsWith(File.separator)) {
            uri = "file://" + uri;
        }
        ImageLoader.getInstance().displayImage(uri, view);
    }

    /**
     * Decodes the image file at path, scaled down to about the size of target when it is laid
     * out. Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeImage(String path, ImageView target) {
        return BitmapUtils.decodeFile(new File(path), target.getWidth(), target.getHeight());
    }

    // ---- time, user, app ----

    /**
     * The current local time as "yyyy/MM/dd HH:mm:ss".
     */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /**
     * uid of the logged-in user, or "" when nobody is logged in.
     */
    public static String getUid(Context context) {
        UserInfo user = UserDao.getCurrentUser(context);
        return user != null ? String.valueOf(user.getUid()) : "";
    }

    /**
     * versionName of this app, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
