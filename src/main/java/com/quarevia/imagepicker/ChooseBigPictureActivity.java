/*
 * Shows one folder's media from the ChooseChangeManager group map in a full-screen pager, where
 * the user can page through items, toggle "select" and "original" flags, and return a result.
 * initData reads the intent extras "index", "foldername" and "workCircle" and wires the pager,
 * using the views that initView looks up, so initView must have run first. Each page change
 * updates index and calls showBottomView to sync the two checkboxes. onCheckedChanged edits the
 * manager's selection list and the beans' flags, then onChanged refreshes the confirm label.
 * Confirm either returns beans directly (workCircle) or runs CompPicTask, which compresses off the
 * main thread and reports failures through mHandler.
 */
package com.quarevia.imagepicker;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevia.imagepicker.adapter.ChooseBigPicAdapter;
import com.quarevia.imagepicker.adapter.ChooseChildPicAdapter;
import com.quarevia.imagepicker.util.BitmapUtils;
import com.quarevia.imagepicker.util.FileSizeFormat;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.xdja.baselibrary.base.BaseActivity;
import com.xdja.baselibrary.media.AppendixBean;
import com.xdja.baselibrary.media.AppendixBean.TYPE;
import com.xdja.baselibrary.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 类描述：点击图片后显示大图浏览图，左右滑动<br/>
 */
public class ChooseBigPictureActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
    ChooseBigPicAdapter.OnPhotoTapListener, ChooseChildPicAdapter.OnSelectedChanged {
    private TextView tvTitle; //标题
    private CheckBox cbYt;    //原图选择框
    private CheckBox cbSelect;//选择框
    private ViewPager vPager;//显示图片
    private ImageButton imgbtnBack;
    private TextView tvOperate;
    private View titleBar;
    private View caMenuLayoutRl;

    /**
     * The list taken from the group map for folderName; flag changes made through it act on the
     * beans that list holds.
     */
    private List<AppendixBean> images;
    private String folderName;//图片目录名称
    /**
     * Zero-based position of the page on screen; the checkbox handlers use it to decide which bean
     * to change.
     */
    private int index; //大图位置
    /**
     * True selects the "完成" path that returns beans unchanged and hides the original checkbox;
     * false selects the "发送" path that compresses first.
     */
    private boolean workCircle;

    @Override
    protected void initData(LifecycleProvider<Lifecycle.Event> provider) {
        index = getIntent().getIntExtra("index", 0);
        folderName = getIntent().getStringExtra("foldername");
        workCircle = getIntent().getBooleanExtra("workCircle", false);
        // folderName must be a key of the group map, since the next line calls size() on the list
        // it returns.
        images = ChooseChangeManager.getInstance().getmGroupMap().get(folderName);
        // The title is one-based, so index 2 in a list of 10 shows "3/10".
        tvTitle.setText((index + 1) + "/" + images.size());
        if (workCircle) {
            cbYt.setVisibility(View.GONE);
        } else {
            cbYt.setVisibility(View.VISIBLE);
        }
        // This runs before the listeners are attached, so its setChecked calls only set up the UI
        // and do not change the selection.
        showBottomView(index);
        cbYt.setOnCheckedChangeListener(this);
        cbSelect.setOnCheckedChangeListener(this);
        ChooseBigPicAdapter adapter = new ChooseBigPicAdapter(ChooseBigPictureActivity.this, images);
        adapter.setOnPhotoTapListener(this);
        vPager.setAdapter(adapter);
        // The page is set before the change listener is attached, so onPageSelected does not fire
        // for the first page; showBottomView above has already handled it.
        vPager.setCurrentItem(index);
        vPager.setOnPageChangeListener(this);
        tvOperate.setOnClickListener(this);//发送
    }

    @Override
    protected void initView() {
        toolbar.setBackgroundColor(Color.BLACK);
        tvTitle = findViewById(R.id.tv_title);
        cbYt = findViewById(R.id.cb_yt);
        cbSelect = findViewById(R.id.cb_select);
        vPager = findViewById(R.id.vPager);
        tvOperate = findViewById(R.id.tv_confirm);
        titleBar = findViewById(R.id.toolbar);
        caMenuLayoutRl = findViewById(R.id.ca_menu_layout_rl);
        imgbtnBack = findViewById(R.id.imgbtn_back);
        imgbtnBack.setOnClickListener(this);
    }

    @Override
    protected int getRootView() {
        // The fullscreen flag is applied here, before the layout id is returned.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//全屏
        return R.layout.moments_activity_choose_big_pic;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds the same label as onChanged. For example, 3 chosen with workCircle false gives
        // "发送(3/9)", and 0 chosen gives plain "发送".
        int choosed = ChooseChangeManager.getInstance().getChoosedCount();//当前已选个数
        if (choosed != 0) {
            if (workCircle) {
                tvOperate.setText("完成(" + choosed + "/9)");
            } else {
                tvOperate.setText("发送(" + choosed + "/9)");
            }
        } else {
            if (workCircle) {
                tvOperate.setText("完成");
            } else {
                tvOperate.setText("发送");
            }
        }
    }

    @Override
    public void onChanged() {
        int choosed = ChooseChangeManager.getInstance().getChoosedCount();//当前已选个数
        if (choosed == 0) {
            if (workCircle) {
                tvOperate.setText("完成");
            } else {
                tvOperate.setText("发送");
            }
        } else {
            if (workCircle) {
                tvOperate.setText("完成(" + choosed + "/9)");
            } else {
                tvOperate.setText("发送(" + choosed + "/9)");
            }
        }
    }

    public void showBottomView(int index) {
        // The bottom menu uses the field index while the lines below use the parameter; both
        // callers pass the field, so they refer to the same item. Video pages and a hidden title
        // bar keep the menu hidden.
        if (images.get(this.index).getType() != TYPE.VIDEO && titleBar.getVisibility() == View.VISIBLE) {
            caMenuLayoutRl.setVisibility(View.VISIBLE);
        } else {
            caMenuLayoutRl.setVisibility(View.GONE);
        }
        // The size label changes only when the file exists; otherwise the previous page's label
        // stays.
        File file = new File(images.get(index).getPath());
        if (file.exists()) {
            cbYt.setText("原图(" + FileSizeFormat.getSizeString(file.length()) + ")");
        }
        // Once the listeners are attached, setChecked calls onCheckedChanged only when the state
        // actually changes, so a page change can run those handlers against the new index.
        if (images.get(index).isYt()) {
            cbYt.setChecked(true);
        } else {
            cbYt.setChecked(false);
        }
        if (images.get(index).isSelected()) {
            cbSelect.setChecked(true);
        } else {
            cbSelect.setChecked(false);
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        tvTitle.setText((position + 1) + "/" + images.size());
        index = position;
        showBottomView(index);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.tv_confirm) {
            if (workCircle) {
                ArrayList<AppendixBean> tempImgs = ChooseChangeManager.getInstance().getChoosedImg();//已选个数大于0,直接返回
                if (tempImgs != null && tempImgs.size() > 0) {
                    Intent mIntent = new Intent();
                    mIntent.putExtra("intent_selected_picture", tempImgs);
                    setResult(RESULT_OK, mIntent);
                    finish();
                } else {
                    // With nothing chosen, the item on the current page is returned by itself,
                    // provided its file exists.
                    AppendixBean appendixBean = ChooseChangeManager.getInstance().getmGroupMap().get(folderName).get(vPager.getCurrentItem());
                    if (FileUtils.isFileExist(appendixBean.getPath())) {
                        if (tempImgs == null) {
                            tempImgs = new ArrayList<>();
                        }
                        tempImgs.add(appendixBean);
                        Intent mIntent = new Intent();
                        mIntent.putExtra("intent_selected_picture", tempImgs);
                        setResult(RESULT_OK, mIntent);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.imagepicker_pic_invalid, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // The current position is passed as params[0] and read back in doInBackground when
                // nothing is chosen.
                new CompPicTask().execute(vPager.getCurrentItem());
            }
        } else if (i == R.id.imgbtn_back) {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        int i = compoundButton.getId();
        if (i == R.id.cb_select) {
            // At 9 chosen, checking an item that is not already selected is refused. Unchecking
            // the box runs this handler again with b false, which removes the bean (absent from
            // the list) and refreshes the label.
            if (ChooseChangeManager.getInstance().getChoosedCount() >= 9 && b) {
                if (!images.get(index).isSelected()) {
                    Toast.makeText(this, "最多只能选9张照片", Toast.LENGTH_SHORT).show();
                    cbSelect.setChecked(false);
                    if (cbYt.isChecked()) {
                        cbYt.setChecked(false);
                    }
                    return;
                }
            }
            // 10485760 is 10*1024*1024, so files of 10 MiB or more cannot be selected.
            if (FileUtils.getFileSize(images.get(index).getPath()) >= 10485760 && b) {
                Toast.makeText(this, R.string.imagepicker_picture_max_size, Toast.LENGTH_SHORT).show();
                cbSelect.setChecked(false);
                return;
            } else {
                if (b) {
                    // The selected list is reached through a static accessor, and getChoosedCount
                    // drives the 9-item limit.
                    ChooseChangeManager.getmSelectedImgs().add(images.get(index));
                } else {
                    ChooseChangeManager.getmSelectedImgs().remove(images.get(index));
                }
                images.get(index).setSelected(b);
                if (!b) {
                    // Clearing the original box runs the cb_yt branch with b false, which resets
                    // the bean's original flag.
                    cbYt.setChecked(false);
                }
                onChanged();
            }
        } else if (i == R.id.cb_yt) {
            if (ChooseChangeManager.getInstance().getChoosedCount() >= 9 && b) {
                if (!images.get(index).isSelected()) {
                    Toast.makeText(this, "最多只能选9张照片", Toast.LENGTH_SHORT).show();
                    cbYt.setChecked(false);
                    return;
                }
            }
            // Same 10 MiB limit as the select box.
            if (FileUtils.getFileSize(images.get(index).getPath()) >= 10*1024*1024 && b) {
                Toast.makeText(this, R.string.imagepicker_picture_max_size, Toast.LENGTH_SHORT).show();
                cbYt.setChecked(false);
                return;
            } else {
                if (b) {
                    // Checking "original" also checks "select", which runs the cb_select branch
                    // and adds the bean to the selection.
                    cbSelect.setChecked(true);
                }
                images.get(index).setYt(b);
            }
        }
    }

    @Override
    public void onPhotoTap() {
        // Tapping toggles the bars. Once hidden, the title bar comes back only on a non-video
        // page.
        if (titleBar.getVisibility() == View.VISIBLE) {
            titleBar.setVisibility(View.GONE);
            caMenuLayoutRl.setVisibility(View.GONE);
        } else {
            tvTitle.setVisibility(View.VISIBLE);
            if (images.get(index).getType() == TYPE.VIDEO) {
                caMenuLayoutRl.setVisibility(View.GONE);
            } else {
                titleBar.setVisibility(View.VISIBLE);
                caMenuLayoutRl.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 异步压缩图片
     */
    class CompPicTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            ArrayList<AppendixBean> tempImgs = ChooseChangeManager.getInstance().getChoosedImg();//已选图片
            if (tempImgs != null && tempImgs.size() > 0) {
                boolean fileFound = false;
                // remove(i--) keeps the loop aligned after a removal. For example, with [missing
                // A, B], A is removed, i goes from 0 to -1 and then back to 0, and B is processed
                // next.
                for (int i = 0; i < tempImgs.size(); i++) {
                    AppendixBean appendixBean = tempImgs.get(i);
                    if (!FileUtils.isFileExist(appendixBean.getPath())) {//判断文件是否存在
                        // A missing file ends the task only when it is the sole selection.
                        // Otherwise it is dropped from the result, and fileFound records whether
                        // any file was found.
                        if (tempImgs.size() <= 1) {
                            mHandler.sendEmptyMessage(0);
                            // A null result reaches onPostExecute, which leaves the screen open.
                            return null;
                        }
                        tempImgs.remove(i--);
                    } else {
                        fileFound = true;
                        // GIFs are forced to "original", so their compressed path is never stored.
                        if (appendixBean.getPath().toLowerCase(Locale.getDefault()).endsWith("gif")) {
                            appendixBean.setYt(true);
                        }
                        String scalePath = BitmapUtils.compPicture(appendixBean.getPath());//进行压缩
                        // The compressed path is kept only for non-original beans. A null path
                        // triggers the -1 toast, but the bean is still returned.
                        if (!appendixBean.isYt()) {
                            if (scalePath == null) {
                                mHandler.sendEmptyMessage(-1);
                            } else {
                                appendixBean.setScalePath(scalePath);//压缩后图片路径
                            }
                        }
                    }
                }
                // Every listed file was missing, so the screen stays open after the toast.
                if (!fileFound) {
                    mHandler.sendEmptyMessage(0);
                    return null;
                }
            } else {
                if (tempImgs == null) {
                    tempImgs = new ArrayList<>();
                }
                // With nothing chosen, a new bean is built from the current page's path instead of
                // reusing the folder's bean.
                AppendixBean appendixBean = new AppendixBean();
                String path = ChooseChangeManager.getInstance().getmGroupMap().get(folderName).get((Integer) params[0]).getPath();
                if (!FileUtils.isFileExist(path)) {
                    mHandler.sendEmptyMessage(0);
                    return null;
                }
                appendixBean.setPath(path);
                appendixBean.setYt(false);
                if (appendixBean.getPath().toLowerCase(Locale.getDefault()).endsWith("gif")) {
                    appendixBean.setYt(true);
                }
                appendixBean.setSelected(true);
                String scalePath = BitmapUtils.compPicture(appendixBean.getPath());
                // Unlike the loop above, this stores the scale path even when compression returned
                // null.
                appendixBean.setScalePath(scalePath);
                tempImgs.add(appendixBean);
            }
            return tempImgs;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is dismissed in onPostExecute, on both the null and the
            // success paths.
            showProgressDialog("正在发送中");
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            dismissProgressDialog();
            if (o == null) {
                return;
            }
            Intent mIntent = new Intent();
            // This path returns under "selected_media", while the workCircle path uses
            // "intent_selected_picture".
            mIntent.putExtra("selected_media", (ArrayList<AppendixBean>) o);
            ChooseBigPictureActivity.this.setResult(RESULT_OK, mIntent);
            ChooseBigPictureActivity.this.finish();
        }
    }

    /**
     * The handler is created with the activity on the main thread, so the background task can post
     * toast requests: 0 for a missing file and -1 for a compression failure.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(ChooseBigPictureActivity.this, R.string.imagepicker_pic_invalid, Toast.LENGTH_SHORT).show();
            }
            if (msg.what == -1) {
                Toast.makeText(ChooseBigPictureActivity.this, "图片压缩出错，请检查图片是否受损？", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
