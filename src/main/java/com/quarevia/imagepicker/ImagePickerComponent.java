package com.quarevia.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.xdja.baselibrary.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片组件
 */
public class ImagePickerComponent {

    /**
     * 选择图片，需要在 Activity 的 onActivityResult 中获取返回的数据，参照返回数据的规则解析。
     *
     * @param activity          上下文
     * @param selectedImageList 已经选择了的图片
     * @param maxLimit          最多支持选几张，等于 1 表示单选，大于 1 表示多选。
     * @param requestCode       在 onActivityResult 中获取返回的数据的标识，用来回调的时候区分是哪个业务的逻辑
     */
    public void pickImage(Activity activity, List<String> selectedImageList, int maxLimit, int requestCode) {
        Intent intent = new Intent(activity, ChoosePictureActivity.class);
        if (!ListUtil.isEmpty(selectedImageList)) {
            // Omitted for a null or empty list. Any other list is copied into an ArrayList.
            intent.putExtra("selected_media", new ArrayList<>(selectedImageList));
        }
        intent.putExtra("select_max_value", maxLimit);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 选择视频，需要在 Activity 的 onActivityResult 中获取返回的数据，参照返回数据的规则解析。
     *
     * @param activity          上下文
     * @param selectedImageList 已经选择了的视频
     * @param maxLimit          最多支持选几个
     * @param requestCode       在 onActivityResult 中获取返回的数据的标识，用来回调的时候区分是哪个业务的逻辑
     */
    public void pickVideo(Activity activity, List<String> selectedImageList, int maxLimit, int requestCode) {
        // Uses the same extra keys as pickImage, so both picker screens read selected_media and
        // select_max_value.
        Intent intent = new Intent(activity, ChooseVideoActivity.class);
        if (!ListUtil.isEmpty(selectedImageList)) {
            intent.putExtra("selected_media", new ArrayList<>(selectedImageList));
        }
        intent.putExtra("select_max_value", maxLimit);
        activity.startActivityForResult(intent, requestCode);
    }

}
