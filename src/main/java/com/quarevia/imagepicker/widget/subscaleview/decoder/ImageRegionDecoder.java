/*
 * Contract for decoding parts of an image: init prepares a Uri and returns a Point, and
 * decodeRegion returns a Bitmap for a Rect and sample size.
 */
package com.quarevia.imagepicker.widget.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * 从图像区域加载位图
 *
 */

public interface ImageRegionDecoder {

    Point init(Context context, Uri uri) throws Exception;

    Bitmap decodeRegion(Rect sRect, int sampleSize);

    boolean isReady();

    void recycle();

}
