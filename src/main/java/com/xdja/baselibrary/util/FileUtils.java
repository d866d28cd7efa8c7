/*
 * File checks by path. A null path counts as absent, and the size is the byte length, or 0 for a
 * null or absent path.
 */
package com.xdja.baselibrary.util;

import java.io.File;

public class FileUtils {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * @return 文件字节数，文件不存在时为 0
     */
    public static long getFileSize(String path) {
        return isFileExist(path) ? new File(path).length() : 0;
    }
}
