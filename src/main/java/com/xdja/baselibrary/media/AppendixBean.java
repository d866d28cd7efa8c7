/*
 * Serializable media entry, so it can travel in intent extras. It holds the source path, an
 * optional compressed path, its kind and two flags, selected and yt. It does not override equals,
 * so collections compare entries by identity.
 */
package com.xdja.baselibrary.media;

import java.io.Serializable;

/**
 * 附件：图片或视频文件，以及它的压缩路径和选中、原图标记
 */
public class AppendixBean implements Serializable {

    public enum TYPE {
        IMAGE, VIDEO
    }

    private String path;
    private String scalePath;
    /**
     * A new bean counts as a picture until setType says otherwise.
     */
    private TYPE type = TYPE.IMAGE;
    private boolean selected;
    private boolean yt;//原图

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getScalePath() {
        return scalePath;
    }

    public void setScalePath(String scalePath) {
        this.scalePath = scalePath;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isYt() {
        return yt;
    }

    public void setYt(boolean yt) {
        this.yt = yt;
    }
}
