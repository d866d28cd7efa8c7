/*
 * Contract for turning the image at a Uri into one full Bitmap, given a Context.
 */
package com.quarevia.imagepicker.widget.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 加载图片位图
 *
 */

public interface ImageDecoder {

    Bitmap decode(Context context, Uri uri) throws Exception;

}
