package com.dalrolor.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes image files, sub-sampled so the bitmap is not much larger than needed.
 */
public class BitmapUtils {

    /**
     * Same as decodeFile(file, 1, maxWidth, maxHeight).
     */
    public static Bitmap decodeFile(File file, int maxWidth, int maxHeight) {
        return decodeFile(file, 1, maxWidth, maxHeight);
    }

    /**
     * Decodes file with a power-of-two sample size of at least minSampleSize, halving further
     * while the result would still be at least maxWidth x maxHeight. A bound of 0 or less means
     * no bound. Returns null when the file is missing or not an image.
     */
    public static Bitmap decodeFile(File file, int minSampleSize, int maxWidth, int maxHeight) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        int sampleSize = Math.max(1, minSampleSize);
        if (maxWidth > 0 && maxHeight > 0 && options.outWidth > 0 && options.outHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= maxWidth
                    && options.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
