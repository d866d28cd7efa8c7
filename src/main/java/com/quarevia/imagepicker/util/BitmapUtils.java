/*
 * Shrinks a picture for sending. It reads the size without decoding, picks a power-of-two sample
 * so the longer side is at most 1280 pixels, and decodes at that sample. It then writes a
 * quality-80 JPEG under moments/file_scale on external storage, named after the source path's
 * hash.
 */
package com.quarevia.imagepicker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    /**
     * 把图片压缩成较小的 JPEG，写到外部存储的 moments/file_scale/ 下
     *
     * @return 压缩后的路径，无法解码或写入时为 null
     */
    public static String compPicture(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A file that is unreadable or not an image leaves the bounds at zero or below and gives
        // null.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Example: a 4000x3000 picture tries sample 1 (4000), then 2 (2000, still above 1280), and
        // stops at 4 (1000). A 1280x960 picture keeps sample 1.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        File folder = new File(Environment.getExternalStorageDirectory(), "moments/file_scale");
        // The name depends only on the path's hashCode, so compressing the same path again
        // overwrites the earlier output.
        File scaleFile = new File(folder, "scale_" + Integer.toHexString(path.hashCode()) + ".jpg");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(scaleFile)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out) ? scaleFile.getPath() : null;
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every exit after a successful decode, including a failed compress or write.
            bitmap.recycle();
        }
    }
}
