/*
 * Shrinks an image given by a file or content URI so it fits a target box, and can write the
 * result out compressed. compressImage first picks a save quality from the source file's byte
 * size. decodeBitmap then resolves the URI to a filesystem path and reads only the image bounds.
 * From those it derives the target size and a power-of-two sample size, decodes, scales down if
 * still too large, and passes the bitmap to saveBitmap when an output file is set. The URI is
 * resolved to a path separately by getQuality and by decodeBitmap.
 */
package com.dalrolor.common.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dalrolor.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressUtil {

    public static final String SCHEME_FILE = "file";
    public static final String SCHEME_CONTENT = "content";

    /* 图片压缩设置对象 */
    public static class CompressOptions {
        /**
         * The default box is 720 by 1280; calcTargetSize fits the image inside it keeping the
         * source aspect ratio, so at most one side reaches its limit.
         */
        public static final int DEFAULT_WIDTH = 720;
        public static final int DEFAULT_HEIGHT = 1280;

        public Uri sourceUri; //压缩源图片的uri
        public File outputFile; //保存压缩后的图片文件，为null则不保存

        public int width = DEFAULT_WIDTH; //目标宽度
        public int height = DEFAULT_HEIGHT; //目标高度

        public Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG; //保存格式
        /**
         * Passed unchanged to Bitmap.compress in saveBitmap; compressImage overwrites this default
         * with the value getQuality derives from the file size.
         */
        public int quality = 100; //图片质量，为1到100之间，表示压缩百分比，100表示不压缩
    }

    /**
     * @param context     Context.
     * @param sourceUri   压缩源文件uri.
     * @param distination 压缩后保存的目标文件.
     * @return CompressOptions 根据此对象获取压缩后的bitmap.
     */
    public CompressOptions compressImage(Context context, Uri sourceUri, File distination) {
        // The bitmap decodeBitmap returns is dropped here; the caller gets the options back and
        // finds the compressed image in outputFile, which is written only when destination is
        // non-null and decoding succeeds.
        CompressOptions options = new CompressOptions();
        options.sourceUri = sourceUri;
        options.outputFile = distination;
        options.quality = getQuality(context, sourceUri);
        decodeBitmap(context, options);
        return options;
    }

    /**
     * 根据图片文件的大小确定画质</p>
     * 画质每次降低5%，直到文件大小乘以画质不超过5M
     *
     * @return 画质百分比
     */
    private int getQuality(Context context, Uri SourceUri) {
        // Example: an 8 MB file (8388608 bytes) keeps failing the check down to 65 (8388608*65/100
        // = 5452595 > 5242880) and stops at 60 (5033164). A file over about 105 MB ends at 0. A
        // missing file or unresolved path leaves 100.
        int quality = 100;
        String picPath = getFilePath(context, SourceUri);
        File mPicFile = picPath == null ? null : new File(picPath);
        if (mPicFile != null) {
            // The byte count is a long, so the product is computed in long arithmetic and cannot
            // overflow for real file sizes.
            while (mPicFile.length() * quality / 100 > 1024 * 1024 * 5) {
                quality -= 5;
            }
        }
        Logger.debug("ImageCompress", "image quality : " + quality);
        return quality;
    }

    /**
     * 根据压缩对象压缩bitmap
     */
    public Bitmap decodeBitmap(Context context, CompressOptions options) {
        Bitmap bitmap = null;
        int width;
        int height;
        int destWidth;
        int destHeight;

        String filePath = getFilePath(context, options.sourceUri);

        if (filePath != null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight without allocating pixels; the
            // same opts object is then reused for the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, opts);
            width = opts.outWidth;
            height = opts.outHeight;
            // Width and height use the same helper with the roles swapped. Example: a 3000x4000
            // source in a 720x1280 box gives width 720 (720*4/3 = 960 fits under 1280). For
            // height, 1280*0.75 = 960 exceeds 720, so it becomes 720/0.75 = 960, giving a target
            // of 720x960.
            destWidth = calcTargetSize(options.width, options.height, width, height);
            destHeight = calcTargetSize(options.height, options.width, height, width);
            opts.inJustDecodeBounds = false;
            // Continuing the example: the factor is min(3000/720, 4000/960) ≈ 4.17, so the sample
            // size is 4 and the decoded bitmap is 750x1000.
            opts.inSampleSize = calcSampleSize(width, height, destWidth, destHeight);
            bitmap = BitmapFactory.decodeFile(filePath, opts);
            if (bitmap != null) {
                // Only downscaling happens here: 750x1000 becomes 720x960, while an image already
                // smaller than its target keeps its decoded size.
                if (bitmap.getWidth() > destWidth || bitmap.getHeight() > destHeight) {
                    Bitmap scaledbitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                    // The sampled bitmap is recycled once the scaled copy exists, so only one full
                    // pixel buffer stays referenced.
                    bitmap.recycle();
                    bitmap = scaledbitmap;
                }
            } else {
                bitmap = null;
            }
            if(options.outputFile != null && bitmap != null) {
                saveBitmap(options, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * 保存压缩后的图片
     */
    private void saveBitmap(CompressOptions options, Bitmap bitmap) {
        FileOutputStream outputStream = null;
        try {
            // If the destination cannot be opened, the error is logged and nothing is written; the
            // finally block closes the stream whenever it was opened.
            outputStream = new FileOutputStream(options.outputFile);
            bitmap.compress(options.format, options.quality, outputStream);
        } catch (FileNotFoundException e) {
            Log.e("ImageCompress", e.getMessage());
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e("ImageCompress", "close output failed", e);
                }
            }
        }

    }

    /**
     * 按2的倍数计算采样值
     *
     * @param w 原图宽
     * @param h 原图高
     * @param destWidth 目标宽度
     * @param destHeight 目标高度
     */
    private static int calcSampleSize(int w, int h, int destWidth, int destHeight) {
        int sampleSize = 1;

        // Using the smaller of the two ratios keeps each sampled side roughly at or above its
        // target, leaving the exact final size to createScaledBitmap.
        double factor = Math.min((double) w / destWidth, (double) h / destHeight);

        // This doubles while the next power of two still fits under the factor: a factor of 4.17
        // gives 1, 2, 4 and stops before 8; a factor below 2 keeps 1.
        while (sampleSize * 2 <= factor) {
            sampleSize *= 2;
        }

        return sampleSize;
    }

    /**
     * 计算压缩后的目标宽度
     *
     * @param w1  新图宽度
     * @param w2  新图高度
     * @param h1  原图宽
     * @param h2  原图高
     */
    private static int calcTargetSize(int w1, int w2, int h1, int h2) {
        // By the call sites, w1 is the box limit for the side being computed, w2 the limit for the
        // other side, h1 the source length of this side and h2 that of the other. A zero limit
        // means "unconstrained".
        int width;

        if (w1 == 0 && w2 == 0) {
            // When both limits are zero, the source length is kept as it is.
            width = h1;
        } else if (w1 == 0) { // 根据目标长度设置宽为原宽的百分比
            // With only the other side limited, this side keeps the source aspect ratio. Example:
            // w2=1280, h2=4000, h1=3000 gives 960.
            width = (int) (h1 * ((double) w2 / h2));
        } else {
            if (w2 == 0) {  // 根据目标宽度设置
                width = w1;
            } else { // 按比例缩放
                double f = ((double) h2) / h1; // 原长宽比
                // f is the other side's length per unit of this side. If filling w1 would push the
                // other side past w2, this side is shrunk to w2/f instead.
                if (w1 * f > w2) {
                    width = (int) (w2 / f);
                } else {
                    width = w1;
                }
            }
        }
        return width;
    }

    /**
     * 通过URI获取文件路径
     */
    private String getFilePath(Context context, Uri URI) {

        String filePath = null;
        // For a content URI, the path comes from the media DATA column of the first row. A null
        // cursor or an empty result leaves the path null, and then decodeBitmap returns null and
        // getQuality keeps 100.
        if (SCHEME_CONTENT.equalsIgnoreCase(URI.getScheme())) {
            String[] project = {MediaStore.Images.ImageColumns.DATA};
            Cursor cursor = context.getContentResolver().query(URI, project, null, null, null);
            if (cursor == null) {
                return filePath;
            }
            try {
                if (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(project[0]);
                    filePath = cursor.getString(columnIndex);
                }
            } finally {
                // The cursor is closed in finally so it is released even if reading the column
                // throws.
                cursor.close();
            }
        }
        // File URIs give their path directly; any scheme other than content or file yields null.
        if (SCHEME_FILE.equalsIgnoreCase(URI.getScheme())) {
            filePath = URI.getPath();
        }
        return filePath;
    }
}
