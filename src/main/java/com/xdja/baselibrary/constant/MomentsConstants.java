/*
 * Shared constant choosing which title view screens use, currently the centred one.
 */
package com.xdja.baselibrary.constant;

public class MomentsConstants {
    /**
     * 标题位置：1 居中（tv_title），0 居左（tv_title_left）
     */
    public static final int TITLE_GRAVITY = 1;
}
