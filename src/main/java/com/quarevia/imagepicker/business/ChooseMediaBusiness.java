/*
 * Contract for loading local media as an Observable map from folder name to items, given
 * already-selected paths.
 */
package com.quarevia.imagepicker.business;

import com.xdja.baselibrary.media.AppendixBean;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Map;

public interface ChooseMediaBusiness {
    /**
     * 获得所有图片或视频，返回一个map
     * @return map
     */
    Observable<Map<String, ArrayList<AppendixBean>>> getImages(ArrayList<String> selectedPicturePaths);
}
