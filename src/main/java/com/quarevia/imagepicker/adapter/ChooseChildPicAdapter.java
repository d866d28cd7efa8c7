/*
 * Backs a grid of one folder's media items, taken from the folder map held by the
 * ChooseChangeManager singleton, and lets the user tick images into the manager's shared selected
 * list. The constructor and refresh both look the folder up by name. A folder missing from the map
 * leaves the list null, which getCount reports as zero rows. getView binds each row's thumbnail
 * and checkbox. The checkbox listener checks the selection limit, the gif rule when isFlash is on
 * and a size cap, then adds or removes the item, sets its selected flag and calls
 * OnSelectedChanged.
 */
package com.quarevia.imagepicker.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quarevia.imagepicker.ChooseChangeManager;
import com.quarevia.imagepicker.R;
import com.xdja.baselibrary.media.AppendixBean;
import com.xdja.baselibrary.util.FileUtils;
import com.xdja.baselibrary.widget.SmoothCheckBox;

import java.io.File;
import java.util.List;

public class ChooseChildPicAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context mContext;
    private List<AppendixBean> pics;
    private OnSelectedChanged onSelectedChanged;
    /**
     * Upper bound on the manager's chosen count; once getChoosedCount() reaches it, ticking a
     * further unselected item is refused.
     */
    private int              maxSelect;
    /**
     * When true, gif files cannot be ticked; it stays false until setIsFlash is called.
     */
    private boolean          isFlash  = false;

    public ChooseChildPicAdapter(Context context, String folderName,
                                 OnSelectedChanged changed, boolean isScan, int maxSelect) {
        super();
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        pics = ChooseChangeManager.getInstance().getmGroupMap().get(folderName);
        this.onSelectedChanged = changed;
        this.maxSelect = maxSelect;
    }
    /**
     * 刷新
     *
     * @param folderName
     *
     */
    public void refresh(String folderName) {
        // Rereads the map instead of keeping a copy, so the grid shows whatever list the manager
        // now holds for that folder; a name absent from the map empties the grid.
        pics = ChooseChangeManager.getInstance().getmGroupMap().get(folderName);
        notifyDataSetChanged();
    }

    /**
     * 设置是否可闪信
     *
     * @param flag
     */
    public void setIsFlash(boolean flag) {
        isFlash = flag;
    }

    public int getCount() {
        if (pics != null) {
            return pics.size();
        } else {
            return 0;
        }
    }

    @Override
    public AppendixBean getItem(int position) {
        if (pics != null) {
            return pics.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            // Rows are reused through the holder kept in the view's tag, so each bind below sets
            // visibility, image and checked state afresh for the current item.
            convertView = inflater.inflate(R.layout.moments_choose_pic_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img = convertView.findViewById(R.id.img_pic);
            viewHolder.imgVideo = convertView.findViewById(R.id.img_video);
            viewHolder.ll_click_area = convertView.findViewById(R.id.ll_click_area);
            viewHolder.cb = convertView.findViewById(R.id.cb_pic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads the list without the null check getItem has, relying on getCount having reported
        // its size.
        final AppendixBean m = pics.get(position);
        // Video items get no checkbox or click area, so they cannot be ticked from this grid.
        if (m.getType() == AppendixBean.TYPE.VIDEO) {
            viewHolder.ll_click_area.setVisibility(View.GONE);
            viewHolder.cb.setVisibility(View.GONE);
        } else {
            viewHolder.ll_click_area.setVisibility(View.VISIBLE);
            viewHolder.cb.setVisibility(View.VISIBLE);
        }
        // Only IMAGE items load from the path as given, with source caching. Any other type loads
        // as a file Uri with the video placeholder and shows the video marker.
        if (m.getType() == AppendixBean.TYPE.IMAGE) {
            viewHolder.imgVideo.setVisibility(View.GONE);
            Glide.with(mContext).load(m.getPath()).asBitmap()
                    .placeholder(R.drawable.img_pic_default)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.img_pic_default)
                    .into(viewHolder.img);
        } else {
            viewHolder.imgVideo.setVisibility(View.VISIBLE);
            File file = new File(m.getPath());
            Glide.with(mContext).load(Uri.fromFile(file)).asBitmap()
                    .placeholder(R.drawable.img_video_default_big)
                    .error(R.drawable.img_video_default_big)
                    .into(viewHolder.img);
        }

        // Tapping the area flips the box, which runs the same checked-change listener as tapping
        // the box itself.
        viewHolder.ll_click_area.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewHolder.cb.setChecked(!viewHolder.cb.isChecked());
            }
        });
        viewHolder.cb.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                // Example: with maxSelect 9 and 9 already chosen, ticking a tenth unselected item
                // shows the toast and unticks the box. An item that is already selected passes, so
                // re-checking it is not counted twice.
                if (ChooseChangeManager.getInstance().getChoosedCount() >= maxSelect && isChecked
                        && !m.isSelected()) {
                    Toast.makeText(mContext, "最多只能选" + maxSelect + "张照片", Toast.LENGTH_SHORT).show();
                    viewHolder.cb.setChecked(false);
                    return;
                }
                // Case-sensitive match, so only a lowercase .gif suffix is caught. This returns
                // before the selection list and the item flag are updated, and puts the box back
                // to the item's flag; that re-entry matches the flag and shows no second toast.
                if (m.getPath().endsWith(".gif") && isFlash) {
                    if (isChecked != m.isSelected()) {
                        Toast.makeText(mContext, "不支持gif闪信", Toast.LENGTH_SHORT).show();
                        viewHolder.cb.setChecked(m.isSelected());
                    }
                    return;
                }
                // files of 10 MB or more are rejected
                if (isChecked && FileUtils.getFileSize(m.getPath()) >= 10485760L) {
                    // 10485760 is 10 × 1024 × 1024 bytes; only ticking is checked, so unticking
                    // skips this cap.
                    Toast.makeText(mContext, R.string.imagepicker_picture_max_size, Toast.LENGTH_SHORT).show();
                    viewHolder.cb.setChecked(false);
                    return;
                }
                // The contains check keeps the shared list free of duplicates when the box is set
                // to a state the item already had.
                if (isChecked) {
                    if (!ChooseChangeManager.getmSelectedImgs().contains(m)) {
                        ChooseChangeManager.getmSelectedImgs().add(m);
                    }
                } else {
                    ChooseChangeManager.getmSelectedImgs().remove(m);
                }
                m.setSelected(isChecked);
                onSelectedChanged.onChanged();
            }
        });
        // The listener is attached before this call, so any callback from setting the box from the
        // item's flag reaches this row's item, not the item the recycled view showed before.
        viewHolder.cb.setChecked(m.isSelected());
        return convertView;
    }

    public static class ViewHolder {
        public ImageView       img;
        public ImageView       imgVideo;
        public SmoothCheckBox cb;
        public LinearLayout    ll_click_area;
    }

    /**
     * Called after each accepted change, once the item's flag and the shared list are updated.
     */
    public static interface OnSelectedChanged {

        void onChanged();
    }

}
