// Stand-in for the AbAndroid image cropper (com.ab.view.cropimage.CropImage).
package com.ab.view.cropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a bitmap shown in a CropImageView to a square: crop starts with the largest centred
 * square, startRotate turns the image, cropAndSave cuts the square out and saveToLocal writes it
 * as a JPEG file.
 */
public class CropImage {

    private final Context context;
    private final CropImageView view;
    private Bitmap bitmap;

    public CropImage(Context context, CropImageView view, Handler handler) {
        this.context = context;
        this.view = view;
    }

    public void crop(Bitmap bitmap) {
        this.bitmap = bitmap;
        view.setCropRect(centreSquare(bitmap));
    }

    /**
     * Turns the image clockwise by the degrees and starts the crop anew on the turned image.
     */
    public void startRotate(float degrees) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        view.setImageBitmapResetBase(bitmap, true);
        view.setCropRect(centreSquare(bitmap));
    }

    /**
     * The part of the image inside the crop square.
     */
    public Bitmap cropAndSave() {
        Rect rect = view.getCropRect();
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    /**
     * Writes the bitmap as a JPEG under the app's cache folder and returns the file path, or null
     * when it cannot be written.
     */
    public String saveToLocal(Bitmap bitmap) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static Rect centreSquare(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }
}
