package com.dalrolor.common.image.loader.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image loader's downloader: reads http(s), file, content, assets and drawable URIs.
 */
public class AppImageDownloader extends BaseImageDownloader {

    public AppImageDownloader(Context context) {
        super(context);
    }
}
