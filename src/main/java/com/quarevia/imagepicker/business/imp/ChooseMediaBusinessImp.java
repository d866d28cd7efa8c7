/*
 * Scans the device media store and groups each existing, non-empty image and video file by the
 * name of its parent folder. It also builds one combined list per media kind. getImages wraps the
 * work in an Observable that queries the store on each subscribe. It passes each cursor to
 * operateCursor, which fills one shared map. Lists come out newest first, and an entry is marked
 * selected when its path contains one of the caller's selected paths.
 */
package com.quarevia.imagepicker.business.imp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quarevia.imagepicker.R;
import com.quarevia.imagepicker.business.ChooseMediaBusiness;
import com.xdja.baselibrary.media.AppendixBean;
import com.xdja.baselibrary.util.ListUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChooseMediaBusinessImp implements ChooseMediaBusiness {

    private Context context;
    /**
     * When true, image rows are not queried at all; video rows are read either way.
     */
    private boolean isVideo;

    /**
     * Defaults to the mixed picker, which lists both images and videos.
     */
    public ChooseMediaBusinessImp(Context context) {
        this.context = context;
        this.isVideo = false;
    }

    public ChooseMediaBusinessImp(Context context, boolean isVideo) {
        this.context = context;
        this.isVideo = isVideo;
    }

    @Override
    public Observable<Map<String, ArrayList<AppendixBean>>> getImages(final ArrayList<String> selectedPicturePaths) {
        // The resolver is taken when getImages is called, but no query runs until the returned
        // Observable is subscribed, and each subscription repeats both queries.
        ContentResolver mContentResolver = context.getContentResolver();

        return Observable.create(new ObservableOnSubscribe<Map<String, ArrayList<AppendixBean>>>() {
            @Override
            public void subscribe(ObservableEmitter<Map<String, ArrayList<AppendixBean>>> emitter) throws Exception {

                // 文件夹分类
                Map<String, ArrayList<AppendixBean>> groupMap = new HashMap<>();
                // Rows come oldest first by modification date; inserting each at index 0 leaves
                // every list newest first.
                // The video picker (isVideo) lists videos only.
                Cursor imageCursor = isVideo ? null : mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, MediaStore.Images.Media.DATE_MODIFIED);
                Cursor videoCursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, MediaStore.Video.Media.DATE_MODIFIED);

                // Images go in before videos into the same map, so a folder holding both lists
                // them together. Both cursors are closed even when a row fails.
                try {
                    operateCursor(imageCursor, selectedPicturePaths, groupMap,false);
                    operateCursor(videoCursor, selectedPicturePaths, groupMap,true);
                } finally {
                    if (imageCursor != null) imageCursor.close();
                    if (videoCursor != null) videoCursor.close();
                }
                // Only onNext is sent; the map holds one entry per folder name that had files,
                // plus the combined lists that are not empty.
                emitter.onNext(groupMap);
            }
        });
    }

    /**
     * Adds the cursor's rows into groupMap in place and returns that same map, so results build up
     * across calls. The isVideo parameter shadows the field and describes this cursor only: it
     * picks the combined list's label and tags each item as video.
     */
    public Map<String, ArrayList<AppendixBean>> operateCursor(Cursor cursor, ArrayList<String> selectedPicturePaths,
                                                              Map<String, ArrayList<AppendixBean>> groupMap, boolean isVideo) {
        String allName;
        if (isVideo) allName = context.getString(R.string.imagepicker_all_video);
        else allName = context.getString(R.string.imagepicker_all_picture);
        // allPics is local to one call, so images and videos each get their own combined list
        // under a different label.
        ArrayList<AppendixBean> allPics = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // 获取文件的路径
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                //检查文件是否存在
                File file = new File(path);
                // Rows whose path is missing, zero-length or a directory are dropped before
                // grouping.
                if (!file.exists() || file.length() <= 0 || file.isDirectory()) {
                    continue;
                }

                // 获取该项目目录，比如拍摄和屏幕截图等
                String parentName = new File(path).getParentFile().getName();

                // 根据父路径名将图片放入到groupMap中
                if (!groupMap.containsKey(parentName)) {
                    ArrayList<AppendixBean> childList = new ArrayList<>();
                    AppendixBean appendixBean = new AppendixBean();
                    appendixBean.setPath(path);
                    if (isVideo)
                        appendixBean.setType(AppendixBean.TYPE.VIDEO);
                    appendixBean.setSelected(false);
                    appendixBean.setYt(false);
                    // Matching is by substring: a selected path marks this item if the item's path
                    // contains it. A matched path is removed from the caller's list, so it can
                    // mark only the first, oldest matching row. It also stays removed for later
                    // calls and subscriptions.
                    if (!ListUtil.isEmpty(selectedPicturePaths)) {
                        for (Iterator<String> it = selectedPicturePaths.iterator(); it.hasNext(); ) {
                            String selectedPicturePath = it.next();
                            if (TextUtils.isEmpty(selectedPicturePath)) continue;
                            if (path.contains(selectedPicturePath)) {
                                appendixBean.setSelected(true);
                                it.remove();
                            }
                        }
                    }
                    childList.add(appendixBean);
                    groupMap.put(parentName, childList);
                    // Prepending keeps allPics newest first: rows a (older) then b from one folder
                    // leave both the folder list and allPics as [b, a].
                    allPics.add(0, appendixBean);

                } else {
                    AppendixBean appendixBean = new AppendixBean();
                    if (isVideo)
                        appendixBean.setType(AppendixBean.TYPE.VIDEO);
                    appendixBean.setPath(path);
                    appendixBean.setSelected(false);
                    appendixBean.setYt(false);
                    // Added before the selection check, but it is the same object, so the order of
                    // these two steps does not change the result.
                    groupMap.get(parentName).add(0,appendixBean);

                    if (!ListUtil.isEmpty(selectedPicturePaths)) {
                        for (Iterator<String> it = selectedPicturePaths.iterator(); it.hasNext(); ) {
                            String selectedPicturePath = it.next();
                            if (TextUtils.isEmpty(selectedPicturePath)) continue;
                            if (path.contains(selectedPicturePath)) {
                                appendixBean.setSelected(true);
                                it.remove();
                            }
                        }
                    }
                    allPics.add(0, appendixBean);
                }
            }
            cursor.close();
        }
        // A cursor with no usable rows adds no combined key at all, rather than an empty list.
        if (allPics.size() > 0)
            groupMap.put(allName, allPics);
        return groupMap;
    }
}
