/*
 * Shows local videos grouped by folder and returns one tapped video's path to the caller as a
 * "selected_media" list. initData starts the same background load as the picture screen, and
 * onGetVideosSuccess stores the folder map in the ChooseChangeManager singleton and builds the
 * folder list and grid. A grid tap looks the path up in that shared map, rejects files over 10 MiB
 * and finishes at once. The menu button returns whatever the singleton reports as chosen. The
 * selection count is always shown out of 1.
 */
package com.quarevia.imagepicker;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevia.imagepicker.adapter.ChooseChildVideoAdapter;
import com.quarevia.imagepicker.adapter.ChooseGroupPicAdapter;
import com.quarevia.imagepicker.bean.ImageGroupBean;
import com.quarevia.imagepicker.business.ChooseMediaBusiness;
import com.quarevia.imagepicker.business.imp.ChooseMediaBusinessImp;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.xdja.baselibrary.base.BaseActivity;
import com.xdja.baselibrary.media.AppendixBean;
import com.xdja.baselibrary.rx.ObservableTransfor;
import com.xdja.baselibrary.util.FileUtils;
import com.xdja.baselibrary.util.ListUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChooseVideoActivity extends BaseActivity implements View.OnClickListener, ChooseChildVideoAdapter.OnSelectedChanged {

    private ListView lvPics;
    private GridView gvPics;
    private TextView tvTitle;
    private View llClickArea;
    private ProgressBar pbLoading;
    private MenuItem operate;

    private ChooseGroupPicAdapter groupPicAdapter;
    private ChooseChildVideoAdapter childVideoAdapter;

    private Map<String, ArrayList<AppendixBean>> mGroupMap;
    private List<ImageGroupBean> list;
    private ChooseMediaBusiness business;
    private ArrayList<String> selectedPicturePaths;
    private String selectedVideo;

    @Override
    protected void initData(LifecycleProvider<Lifecycle.Event> provider) {
        // Shared selection state is initialised before anything reads it. The order here is also
        // safe because initView has already bound the views used below.
        ChooseChangeManager.getInstance().init();
        this.selectedPicturePaths = (ArrayList<String>) getIntent().getSerializableExtra("selected_media");
        // Same loader as the picture screen, here built with an extra true argument.
        business = new ChooseMediaBusinessImp(ChooseVideoActivity.this, true);
        // As on the picture screen, loading runs off the main thread and is disposed on
        // ON_DESTROY. The progress bar is shown below the io switch, so on the main thread.
        business.getImages(selectedPicturePaths)
                .compose(ObservableTransfor.io_main())
                .doOnSubscribe(disposable -> pbLoading.setVisibility(View.VISIBLE))
                .compose(provider.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                .subscribe(data -> onGetVideosSuccess(data), throwable -> {
                    pbLoading.setVisibility(View.GONE);
                    Toast.makeText(this, "读取视频失败", Toast.LENGTH_SHORT).show();
                });
        lvPics.setOnItemClickListener((parent, view, position, id) -> {
            // Re-selecting the folder already shown does nothing. Otherwise the title, grid,
            // chooser and highlight all switch to the new folder.
            if (groupPicAdapter.getCurrentSelected() == position) {
                return;
            }
            tvTitle.setText(list.get(position).getFolderName());
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0);
            childVideoAdapter.refresh(list.get(position).getFolderName());
            llClickArea.setVisibility(View.GONE);
            groupPicAdapter.setCurrentSelected(position);
            groupPicAdapter.refresh();
        });
        //grid监听
        gvPics.setOnItemClickListener((parent, view, position, id) -> {
            // The grid position is used as an index into the folder's list in the singleton map,
            // so the grid must show that list in the same order.
            String folderName = list.get(groupPicAdapter.getCurrentSelected()).getFolderName();
            String path = ChooseChangeManager.getInstance().getmGroupMap().get(folderName).get(position).getPath();
            // The limit is 10 × 1024 × 1024 = 10,485,760 bytes. A larger file shows a toast and
            // the screen stays open.
            if (FileUtils.getFileSize(path) > (10 * 1024 * 1024)) {
                Toast.makeText(this, R.string.imagepicker_video_max_size, Toast.LENGTH_SHORT).show();
                return;
            }
            // This local list hides the field of the same name and holds only the one path.
            ArrayList<String> list = new ArrayList<>();
            list.add(path);
            Intent mIntent = new Intent();
            mIntent.putExtra("selected_media", list);
            setResult(RESULT_OK, mIntent);
            finish();
        });
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0);
        tvTitle.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.moments_16dp));
        tvTitle.setOnClickListener(this);
        llClickArea.setOnClickListener(this);
    }

    @Override
    protected void initView() {
        lvPics = findViewById(R.id.lv_pics);
        gvPics = findViewById(R.id.gv_pics);
        tvTitle = findViewById(R.id.tv_title);
        llClickArea = findViewById(R.id.ll_click_area);
        pbLoading = findViewById(R.id.pb_loading);
    }

    @Override
    protected int getRootView() {
        return R.layout.moments_activity_choose_pic;
    }


    // 创建menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imagepicker_menu_ok, menu);
        operate = menu.findItem(R.id.action_ok);
        return super.onCreateOptionsMenu(menu);
    }

    // menu点击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item ends the screen. Raw paths are returned with no compression step.
        ArrayList<AppendixBean> tempImgs = ChooseChangeManager.getInstance().getChoosedImg();
        if (tempImgs != null && tempImgs.size() > 0) {
            Intent mIntent = new Intent();
            ArrayList<String> dataList = new ArrayList<>();
            for (AppendixBean tempImg : tempImgs) {
                dataList.add(tempImg.getPath());
            }
            mIntent.putExtra("selected_media", dataList);
            setResult(RESULT_OK, mIntent);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onResume() {
        super.onResume();
        int selectedCount = ChooseChangeManager.getInstance().getChoosedCount();
        // This label reads "确定", while onChanged writes "发送". The limit in both is fixed at 1.
        if (selectedCount != 0)
            operate.setTitle("确定(" + selectedCount + "/1)");
        if (list != null) {
            // Skipped until the load has produced a list, because the adapters are created only
            // then.
            childVideoAdapter.refresh(list.get(groupPicAdapter.getCurrentSelected()).getFolderName());
        }
    }

    /**
     * 首次获得视频列表
     *
     * @param data 视频组列表
     */
    protected void onGetVideosSuccess(Map<String, ArrayList<AppendixBean>> data) {
        pbLoading.setVisibility(View.GONE);
        mGroupMap = data;
        ChooseChangeManager.getInstance().setmGroupMap(mGroupMap);
        // The true argument is the only difference from the picture screen's group adapter.
        groupPicAdapter = new ChooseGroupPicAdapter(this, list = subGroupOfImage(mGroupMap), true);
        lvPics.setAdapter(groupPicAdapter);
        groupPicAdapter.setCurrentSelected(0);
        groupPicAdapter.refresh();
        // Without any folder the title reports that there are no videos, and the grid still gets
        // an adapter, with a null folder.
        if (!ListUtil.isEmpty(list)) {
            tvTitle.setText(list.get(0).getFolderName());
            childVideoAdapter = new ChooseChildVideoAdapter(this, list.get(0).getFolderName(), this);
            gvPics.setAdapter(childVideoAdapter);
        } else {
            tvTitle.setText("本地里没有视频");
            childVideoAdapter = new ChooseChildVideoAdapter(this, null, this);
            gvPics.setAdapter(childVideoAdapter);
        }
    }


    /**
     * 根据图片文件夹分组，ImageGroupBean是每组图片文件夹的数据
     * map中value是图片的信息
     *
     * @return list 是指所有的图片文件夹 Bean集合
     */
    private List<ImageGroupBean> subGroupOfImage(Map<String, ArrayList<AppendixBean>> groupMap) {
        // A null or empty map gives null, which onGetVideosSuccess treats as having no folders.
        if (mGroupMap == null) {
            return null;
        }
        if (groupMap.size() == 0) {
            return null;
        }
        List<ImageGroupBean> list = new ArrayList<>();

        Iterator<Map.Entry<String, ArrayList<AppendixBean>>> it = groupMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ArrayList<AppendixBean>> entry = it.next();
            String key = entry.getKey();
            List<AppendixBean> value = entry.getValue();
            if (value != null && value.size() > 0) {
                ImageGroupBean mImageBean = new ImageGroupBean();
                mImageBean.setFolderName(key);
                mImageBean.setImageCounts(value.size());
                mImageBean.setTopImagePath(value.get(0).getPath());// 获取该组的第一张图片
                // Both "all" groups are moved to the front. If both exist, whichever the map
                // yields later ends up at index 0 and becomes the first folder shown.
                if (TextUtils.equals(getString(R.string.imagepicker_all_picture), key) || TextUtils.equals(getString(R.string.imagepicker_all_video), key)) {//所有图片放在第一个
                    list.add(0, mImageBean);
                } else {
                    list.add(mImageBean);
                }
            }
        }
        return list;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Only tv_title is handled here because initView always binds tvTitle to that view.
        if (i == R.id.tv_title) {
            if (llClickArea.getVisibility() != View.VISIBLE) {
                llClickArea.setVisibility(View.VISIBLE);
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_up, 0);
            } else {
                llClickArea.setVisibility(View.GONE);
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0);
            }
        } else if (i == R.id.ll_click_area) {
            llClickArea.setVisibility(View.GONE);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0);
        }
    }

    @Override
    public void onChanged() {
        int selectedCount = ChooseChangeManager.getInstance().getChoosedCount();
        // Zero clears the title. For example, one chosen video gives "发送(1/1)".
        if (selectedCount == 0) {
            operate.setTitle("");
        } else {
            operate.setTitle("发送(" + selectedCount + "/1)");
        }
    }
}
