/*
 * Backs a grid of one folder's videos from the ChooseChangeManager folder map, showing each as a
 * Glide thumbnail with a video marker. The constructor and refresh look the folder up by name, and
 * a missing folder gives a null list that getCount reports as zero rows. Rows hide their checkbox
 * and click area. getView still wires a checkbox listener that allows only one chosen item and
 * caps the file size. An accepted change is recorded only on the item's selected flag, not in the
 * manager's shared selected list, before OnSelectedChanged is called.
 */
package com.quarevia.imagepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.quarevia.imagepicker.ChooseChangeManager;
import com.quarevia.imagepicker.R;
import com.xdja.baselibrary.media.AppendixBean;
import com.xdja.baselibrary.util.FileUtils;
import com.xdja.baselibrary.widget.SmoothCheckBox;

import java.util.List;

public class ChooseChildVideoAdapter extends BaseAdapter {
    private LayoutInflater   inflater;
    private Context          mContext;
    private List<AppendixBean> pics;
    private OnSelectedChanged onSelectedChanged;

    public ChooseChildVideoAdapter(Context context, String folderName,
                                   OnSelectedChanged changed) {
        super();
        this.mContext = context;
        inflater = LayoutInflater.from(context);
        pics = ChooseChangeManager.getInstance().getmGroupMap().get(folderName);
        this.onSelectedChanged = changed;
    }

    /**
     * 刷新
     *
     * @param folderName
     */
    public void refresh(String folderName) {
        // Swaps in the manager's current list for the folder and redraws; a name absent from the
        // map empties the grid.
        pics = ChooseChangeManager.getInstance().getmGroupMap().get(folderName);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        if (pics != null) {
            return pics.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.moments_choose_pic_item, null);
            viewHolder = new ViewHolder();
            viewHolder.img = convertView.findViewById(R.id.img_pic);
            viewHolder.videoImg = convertView.findViewById(R.id.img_video);
            viewHolder.ll_click_area = convertView.findViewById(R.id.ll_click_area);
            viewHolder.cb = convertView.findViewById(R.id.cb_pic);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Resets the image the recycled row showed before Glide's request for this item is issued.
        viewHolder.img.setImageResource(R.drawable.img_video_default_big);
        // The video marker is set from this row's item, not left from the recycled row.
        viewHolder.videoImg.setVisibility(pics.get(position).getType() == AppendixBean.TYPE.VIDEO ? View.VISIBLE : View.GONE);
        // Loads by path string, with the transformed result cached on disk, cropped to fill the
        // view and faded in; the listener's String model type matches this path argument.
        Glide.with(mContext).load(pics.get(position).getPath())
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .crossFade()
                .centerCrop()
                .placeholder(R.drawable.img_pic_default)
                .error(R.drawable.img_pic_default).listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                // Returning false lets Glide show the error drawable itself. The video marker keeps
                // the state set for this row's item.
                return false;
            }
            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target,boolean isFromMemoryCache, boolean isFirstResource) {
                // The video marker is set again after a successful load, shown for VIDEO items and
                // hidden otherwise.
                if (pics.get(position).getType() == AppendixBean.TYPE.VIDEO) {
                    viewHolder.videoImg.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.videoImg.setVisibility(View.GONE);
                }
                // Returning false here too leaves Glide to set the drawable into the target.
                return false;
            }
        }).into(new GlideDrawableImageViewTarget(viewHolder.img));

        // Both views are hidden for every row, so the click and checkbox listeners below cannot be
        // reached by tapping this row.
        viewHolder.cb.setVisibility(View.GONE);
        viewHolder.ll_click_area.setVisibility(View.GONE);
        viewHolder.ll_click_area.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewHolder.cb.setChecked(!viewHolder.cb.isChecked());
            }
        });
        viewHolder.cb.setOnCheckedChangeListener(new SmoothCheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
                // The limit is fixed at one. While any item is chosen, ticking an unselected item
                // is refused, but the already-selected item itself still passes.
                if (ChooseChangeManager.getInstance().getChoosedCount() >= 1 && isChecked
                        && !pics.get(position).isSelected()) {
                    Toast.makeText(mContext, "只能发送1个视频", Toast.LENGTH_SHORT).show();
                    viewHolder.cb.setChecked(false);
                    return;
                }
                // files larger than 10 MB are rejected
                if (isChecked && FileUtils.getFileSize(pics.get(position).getPath())
                        > 10485760L) {
                    // The check is a strict greater-than, so a file of exactly 10485760 bytes (10
                    // × 1024 × 1024) is accepted here, unlike in the image grid's check.
                    Toast.makeText(mContext, R.string.imagepicker_video_max_size, Toast.LENGTH_SHORT).show();
                    viewHolder.cb.setChecked(false);
                    return;
                }
                // Only the item's flag changes here; unlike in the image grid, nothing is added to
                // or removed from the manager's selected list.
                pics.get(position).setSelected(isChecked);
                onSelectedChanged.onChanged();
            }
        });
        // The listener is attached before this call, so any callback from setting the box from the
        // item's flag reaches this row's item and position.
        viewHolder.cb.setChecked(pics.get(position).isSelected());
        return convertView;
    }

    public static class ViewHolder {
        public ImageView       img;
        public ImageView       videoImg;
        public SmoothCheckBox cb;
        public LinearLayout    ll_click_area;
    }

    /**
     * Called after each accepted change to an item's selected flag.
     */
    public static interface OnSelectedChanged {

        public void onChanged();
    }

}
