/*
 * Formats a byte count in 1024-based units. Below 1024 it shows bytes, below 1 MiB whole kilobytes
 * rounded down, and above that megabytes to one decimal. Examples: 1500 gives 1K, and 2621440
 * gives 2.5M.
 */
package com.quarevia.imagepicker.util;

import java.util.Locale;

/**
 * 文件大小的显示，如 "356K"、"2.4M"
 */
public class FileSizeFormat {

    public static String getSizeString(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return size / 1024 + "K";
        }
        return String.format(Locale.US, "%.1fM", size / (1024f * 1024f));
    }
}
