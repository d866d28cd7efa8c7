/*
 * Produces a T from make, which can fail with IllegalAccessException or InstantiationException.
 */
package com.quarevia.imagepicker.widget.subscaleview.decoder;

/**
 * 实例化图像解码器
 *
 */
public interface DecoderFactory<T> {
    T make() throws IllegalAccessException, InstantiationException;
}
