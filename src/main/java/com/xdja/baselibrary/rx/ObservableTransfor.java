/*
 * Supplies one transformer: upstream is subscribed on the io scheduler, and each result is handed
 * to the main looper through a Handler post.
 */
package com.xdja.baselibrary.rx;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

public class ObservableTransfor {

    /**
     * 在 io 线程订阅，在主线程接收结果
     */
    public static <T> ObservableTransformer<T, T> io_main() {
        // A new Handler is made for each task, but all of them target the main looper, so
        // downstream runs on the main thread.
        return upstream -> upstream.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command)));
    }
}
