/*
 * Holder for one folder-list entry: display name, number of media and the cover path. Nothing here
 * is checked or derived, so callers fill all three fields.
 */
package com.quarevia.imagepicker.bean;

/**
 * 一个媒体文件夹：名称、数量和封面
 */
public class ImageGroupBean {

    private String folderName;
    private int imageCounts;
    private String topImagePath;

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getImageCounts() {
        return imageCounts;
    }

    public void setImageCounts(int imageCounts) {
        this.imageCounts = imageCounts;
    }

    public String getTopImagePath() {
        return topImagePath;
    }

    public void setTopImagePath(String topImagePath) {
        this.topImagePath = topImagePath;
    }
}
