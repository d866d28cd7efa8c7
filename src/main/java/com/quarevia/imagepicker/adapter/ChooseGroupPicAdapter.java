/*
 * Backs the folder list. Each row shows a cover loaded by Glide, the folder name, and the count
 * followed by 个 for videos or 张 for pictures. The row at currentSelected is drawn activated. The
 * list is read live, so calling setCurrentSelected and then refresh redraws the rows with the new
 * highlight and data.
 */
package com.quarevia.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quarevia.imagepicker.R;
import com.quarevia.imagepicker.bean.ImageGroupBean;

import java.util.List;

/**
 * 文件夹列表：封面、名称和数量，标出当前选中的文件夹
 */
public class ChooseGroupPicAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context mContext;
    private List<ImageGroupBean> groups;
    private boolean isVideo;
    /**
     * Index of the highlighted row. It starts at 0, so the first group is highlighted until it is
     * set otherwise.
     */
    private int currentSelected;

    public ChooseGroupPicAdapter(Context context, List<ImageGroupBean> groups, boolean isVideo) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.groups = groups;
        this.isVideo = isVideo;
    }

    public void setCurrentSelected(int currentSelected) {
        this.currentSelected = currentSelected;
    }

    public int getCurrentSelected() {
        return currentSelected;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public ImageGroupBean getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a reused view keeps its old content, so every field is set again on
        // each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.moments_choose_group_item, parent, false);
        }
        ImageGroupBean group = groups.get(position);
        // Videos and pictures use different placeholder drawables, which also show when loading
        // the cover fails.
        int defaultImg = isVideo ? R.drawable.img_video_default_big : R.drawable.img_pic_default;
        Glide.with(mContext).load(group.getTopImagePath()).centerCrop()
                .placeholder(defaultImg)
                .error(defaultImg)
                .into((ImageView) convertView.findViewById(R.id.img_cover));
        ((TextView) convertView.findViewById(R.id.tv_folder_name)).setText(group.getFolderName());
        ((TextView) convertView.findViewById(R.id.tv_count)).setText(group.getImageCounts() + (isVideo ? "个" : "张"));
        // Set for every row, not just the selected one, so a recycled row that was highlighted
        // before gets cleared.
        convertView.setActivated(position == currentSelected);
        return convertView;
    }
}
