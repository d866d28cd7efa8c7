/*
 * Feeds a ViewPager one full-page ImageView per AppendixBean, loaded by Glide from the bean's
 * path. The default picture is shown as placeholder and on error. A click on any page forwards to
 * the single OnPhotoTapListener if one is set. Pages are added to and removed from the container
 * through the pager's instantiateItem and destroyItem calls.
 */
package com.quarevia.imagepicker.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.quarevia.imagepicker.R;
import com.xdja.baselibrary.media.AppendixBean;

import java.util.List;

/**
 * 大图浏览：每页一张原尺寸图片，点击回调 OnPhotoTapListener
 */
public class ChooseBigPicAdapter extends PagerAdapter {
    private Context mContext;
    private List<AppendixBean> images;
    private OnPhotoTapListener onPhotoTapListener;

    public ChooseBigPicAdapter(Context context, List<AppendixBean> images) {
        this.mContext = context;
        this.images = images;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener onPhotoTapListener) {
        this.onPhotoTapListener = onPhotoTapListener;
    }

    @Override
    public int getCount() {
        // A null list counts as no pages.
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(mContext).load(images.get(position).getPath())
                .placeholder(R.drawable.img_pic_default)
                .error(R.drawable.img_pic_default)
                .into(imageView);
        // The listener field is read at click time, so a listener set after the page was built
        // still gets taps.
        imageView.setOnClickListener(v -> {
            if (onPhotoTapListener != null) {
                onPhotoTapListener.onPhotoTap();
            }
        });
        // The page has to be added to the container here, because the pager only keeps the
        // returned object. destroyItem later removes that same view.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public interface OnPhotoTapListener {
        void onPhotoTap();
    }
}
