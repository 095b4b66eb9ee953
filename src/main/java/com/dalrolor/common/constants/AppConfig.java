package com.dalrolor.common.constants;

import android.os.Environment;

/**
 * Fixed file locations under the app folder on external storage.
 */
public class AppConfig {
    private static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/YiBanEr";

    /** Where a downloaded new version of the app is kept before it is installed. */
    public static final String apkPath = ROOT + "/update.apk";

    /** Folder that images saved from the viewer are copied to. */
    public static final String imageCacheDir = ROOT + "/images";

    /** Folder that downloaded report PDFs are kept in. */
    public static final String pdfDir = ROOT + "/pdf";
}
