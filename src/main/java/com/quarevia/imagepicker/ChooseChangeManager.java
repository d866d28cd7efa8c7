/*
 * Holds, in one process-wide instance, the folder-to-media map and the ordered list of explicitly
 * selected media that several screens share. init resets both before a new pick, and getChoosedImg
 * merges them into the current selection.
 */
package com.quarevia.imagepicker;

import com.xdja.baselibrary.media.AppendixBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择页和大图页共用的数据：按文件夹分组的媒体，以及已选的媒体
 */
public class ChooseChangeManager {

    private static final ChooseChangeManager instance = new ChooseChangeManager();
    /**
     * Static and handed out by reference from getmSelectedImgs, so every caller edits the same
     * live list; only init clears it.
     */
    private static final ArrayList<AppendixBean> mSelectedImgs = new ArrayList<>();
    private Map<String, ArrayList<AppendixBean>> mGroupMap = new HashMap<>();

    public static ChooseChangeManager getInstance() {
        return instance;
    }

    public void init() {
        mGroupMap = new HashMap<>();
        mSelectedImgs.clear();
    }

    public Map<String, ArrayList<AppendixBean>> getmGroupMap() {
        return mGroupMap;
    }

    public void setmGroupMap(Map<String, ArrayList<AppendixBean>> groupMap) {
        // A null map is replaced by an empty one, so getChoosedImg and getmGroupMap never see
        // null.
        mGroupMap = groupMap == null ? new HashMap<>() : groupMap;
    }

    public static ArrayList<AppendixBean> getmSelectedImgs() {
        return mSelectedImgs;
    }

    /**
     * 已选的媒体，每个只出现一次：先按选择的先后，再是分组里其余标记为选中的
     */
    public ArrayList<AppendixBean> getChoosedImg() {
        // LinkedHashSet keeps first-insertion order and drops repeats. AppendixBean does not
        // override equals, so a repeat means the same object. Example: selected [B, A] and one
        // group [A, C], all ticked, gives [B, A, C].
        Set<AppendixBean> chosen = new LinkedHashSet<>(mSelectedImgs);
        for (List<AppendixBean> beans : mGroupMap.values()) {
            chosen.addAll(beans);
        }
        // Filtering runs after the merge, so a bean left in mSelectedImgs after being unticked is
        // dropped too.
        chosen.removeIf(bean -> !bean.isSelected());
        return new ArrayList<>(chosen);
    }

    /**
     * Rebuilds the whole merged list on each call, so its cost grows with all grouped media.
     */
    public int getChoosedCount() {
        return getChoosedImg().size();
    }
}
