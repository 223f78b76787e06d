/*
 * Shrinks a picture file and saves it as JPEG. compressImage first reads only the image size and
 * derives a power-of-two sample size from it with calculateInSampleSize. It then decodes the
 * reduced bitmap and writes it with the given quality. It returns the source path instead when
 * decoding or opening the output fails.
 */
package com.valrimex.xql.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩
 */
public class PictureUtil {
    private static final int MAX_WIDTH = 480;
    private static final int MAX_HEIGHT = 800;

    /**
     * 把srcPath的图片缩小到480x800以内，按quality存成JPEG到dstPath
     *
     * @return 压缩后的路径dstPath；原图读不出或写不进时返回srcPath
     */
    public static String compressImage(String srcPath, String dstPath, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile returns no bitmap but fills outWidth and
        // outHeight, so the full-size image is never loaded here.
        BitmapFactory.decodeFile(srcPath, options);
        options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return srcPath;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return srcPath;
        } finally {
            // The bitmap is recycled on both the success and the error path, because it is only
            // needed for this one compress call.
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dstPath;
    }

    /**
     * 每次减半，直到宽高都不超过要求
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Only doubles are tried, so the result is always a power of two. Example: for 2000x1500,
        // 2000/1, 2000/2 and 2000/4 are all over 480; at 8, 250 ≤ 480 and 187 ≤ 800, so the result
        // is 8.
        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > reqWidth || options.outHeight / inSampleSize > reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
