package com.dalrolor.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dalrolor.common.constants.AppConfig;
import com.dalrolor.common.constants.AppFlags;
import com.dalrolor.common.core.EventBus;
import com.dalrolor.net.HttpHelper;
import com.dalrolor.ui.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Fetches a new version of the app from downloadUrl into AppConfig.apkPath and hands it to the
 * installer. For a forced update (1) the download progress goes out through EventBus to the
 * ProgressCallback, which shows it; a normal update (0) downloads quietly. AppFlags.cacheFlag is
 * cleared when a download ends, fails or is stopped.
 */
public class UpdateManager {

    /** Address of the new APK, set by the screen that offers the update. */
    public static String downloadUrl;

    private static UpdateManager instance;

    private Call downloadCall;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * Name of the installed version, e.g. "2.1.0"; "" when it cannot be read.
     */
    public String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Version name of the APK already downloaded to AppConfig.apkPath, or null when there is none
     * or it cannot be read.
     */
    public String getDownloadedVersion(Context context) {
        File apk = new File(AppConfig.apkPath);
        if (!apk.exists()) {
            return null;
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return info == null ? null : info.versionName;
    }

    /**
     * Downloads downloadUrl, replacing any earlier download, then starts the installer.
     *
     * @param forceUpdate 1 reports progress to the ProgressCallback, 0 does not
     */
    public synchronized void startDownload(final int forceUpdate) {
        stopCall();
        downloadCall = HttpHelper.get(downloadUrl, null, null, new HttpHelper.HttpCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    finish(forceUpdate, false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean saved = false;
                try {
                    saved = response.isSuccessful() && save(response, forceUpdate);
                } catch (IOException e) {
                    saved = false;
                } finally {
                    response.close();
                }
                if (!call.isCanceled()) {
                    finish(forceUpdate, saved);
                }
            }
        });
    }

    /**
     * Writes the body to AppConfig.apkPath, reporting whole percents as they change.
     */
    private boolean save(Response response, int forceUpdate) throws IOException {
        File apk = new File(AppConfig.apkPath);
        File dir = apk.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        long total = response.body().contentLength();
        InputStream in = response.body().byteStream();
        OutputStream out = new FileOutputStream(apk);
        try {
            byte[] buffer = new byte[8192];
            long written = 0;
            int lastPercent = -1;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                written += count;
                if (total > 0) {
                    // 100 is reported only once the whole file is written.
                    int percent = (int) Math.min(99, written * 100 / total);
                    if (percent != lastPercent && forceUpdate == 1) {
                        EventBus.getInstance().notifyProgress(percent, false);
                    }
                    lastPercent = percent;
                }
            }
            out.flush();
        } finally {
            out.close();
            in.close();
        }
        return true;
    }

    private void finish(int forceUpdate, boolean success) {
        synchronized (this) {
            downloadCall = null;
        }
        AppFlags.cacheFlag = false;
        if (forceUpdate == 1) {
            EventBus.getInstance().notifyProgress(success ? 100 : 0, !success);
        }
        if (success) {
            installApk(AppConfig.apkPath);
        }
    }

    /**
     * Opens the system installer on the APK at path; does nothing when the file is missing.
     */
    public void installApk(String path) {
        File apk = new File(path);
        Context context = MyApplication.getAppContext();
        if (!apk.exists() || context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + apk.toString()), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * Cancels a running download.
     */
    public synchronized void stop() {
        stopCall();
        AppFlags.cacheFlag = false;
    }

    private void stopCall() {
        if (downloadCall != null && !downloadCall.isCanceled()) {
            downloadCall.cancel();
        }
        downloadCall = null;
    }

    /**
     * Deletes a downloaded APK unless a download is running.
     */
    public synchronized void clear() {
        if (downloadCall == null) {
            new File(AppConfig.apkPath).delete();
        }
    }
}
