package com.dalrolor.common.image.loader;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Static entry points to the shared image loader that MyApplication configures.
 */
public class ImageLoaderHelper {

    private ImageLoaderHelper() {
    }

    /**
     * Shows the image at uri in imageView (placeholders, caching and display as options say).
     */
    public static void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().displayImage(uri, imageView, options);
    }

    public static void display(String uri, ImageView imageView, DisplayImageOptions options) {
        displayImage(uri, imageView, options);
    }

    /**
     * Loads the image at uri and sets the bitmap on imageView once it is loaded.
     */
    public static void loadImage(String uri, final ImageView imageView, DisplayImageOptions options) {
        ImageLoader.getInstance().loadImage(uri, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }
        });
    }

    public static void cancelDisplay(ImageView imageView) {
        ImageLoader.getInstance().cancelDisplayTask(imageView);
    }

    /**
     * Drops the decoded bitmaps held in memory.
     */
    public static void clearCache() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Stops every running and pending load.
     */
    public static void release() {
        ImageLoader.getInstance().stop();
    }

    public static void clear() {
        ImageLoader.getInstance().clearMemoryCache();
    }
}
