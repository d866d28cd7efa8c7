/*
 * Shows the device's media grouped by folder and lets the user pick pictures, or one video, then
 * returns the chosen paths to the caller as a "selected_media" string list. initData starts a
 * background load whose folder map is stored in the ChooseChangeManager singleton and becomes both
 * the folder list and the grid for the current folder. The singleton also holds the current
 * selection, which onChanged and onResume read to title the send button. Sending compresses the
 * chosen images on a worker thread, and mHandler brings the outcome back to the main thread to set
 * the result and finish. A media scanner connection opened at start scans the files in the moments
 * pic directory.
 */
package com.quarevia.imagepicker;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarevia.imagepicker.adapter.ChooseChildPicAdapter;
import com.quarevia.imagepicker.adapter.ChooseGroupPicAdapter;
import com.quarevia.imagepicker.bean.ImageGroupBean;
import com.quarevia.imagepicker.business.ChooseMediaBusiness;
import com.quarevia.imagepicker.business.imp.ChooseMediaBusinessImp;
import com.quarevia.imagepicker.util.BitmapUtils;
import com.trello.rxlifecycle2.LifecycleProvider;
import com.xdja.baselibrary.base.BaseActivity;
import com.xdja.baselibrary.constant.MomentsConstants;
import com.xdja.baselibrary.media.AppendixBean;
import com.xdja.baselibrary.rx.ObservableTransfor;
import com.xdja.baselibrary.util.FileUtils;
import com.xdja.baselibrary.util.ListUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The three interfaces are served by onClick (title and overlay taps), onChanged (selection count)
 * and the two media scanner callbacks.
 */
public class ChoosePictureActivity extends BaseActivity implements View.OnClickListener, ChooseChildPicAdapter.OnSelectedChanged, MediaScannerConnection.MediaScannerConnectionClient {

    private ListView lvPics;
    private GridView gvPics;
    private TextView tvTitle;
    private View llClickArea;
    private ProgressBar pbLoading;
    /**
     * Send button whose title shows the selection count; it is null until onCreateOptionsMenu has
     * run.
     */
    private MenuItem operate;

    private ChooseGroupPicAdapter groupPicAdapter;
    private ChooseChildPicAdapter childPicAdapter;

    private Map<String, ArrayList<AppendixBean>> mGroupMap;
    /**
     * One entry per non-empty folder, in the order of the folder list rows, so groupPicAdapter's
     * current selection indexes it directly.
     */
    private List<ImageGroupBean> list;
    /**
     * Marks the result that comes back from the preview screen in onActivityResult.
     */
    private static final int REQUEST_CODE = 4096;
    private int maxSelect;
    private ArrayList<String> selectedPicturePaths;
    private int currentPosition;
    private String fileFolder = Environment.getExternalStorageDirectory().getPath() + "/moments/file_scale/";
    private MediaScannerConnection conn;
    private ChooseMediaBusiness business;

    /**
     * 返回选择的媒体的路径集合，未原图且压缩文件存在时取压缩路径
     */
    private ArrayList<String> generatePicString(List<AppendixBean> list) {
        // For example, a bean whose isYt is false and whose scale file exists gives its scale
        // path, while a bean whose isYt is true gives its original path. A null or empty input
        // gives an empty list.
        ArrayList<String> returnList = new ArrayList<>();
        if (ListUtil.isEmpty(list)) {
            return returnList;
        }
        for (AppendixBean mediaBean : list) {
            // Falling back to getPath covers images whose compression failed, because no scale
            // file then exists.
            if (!mediaBean.isYt() && FileUtils.isFileExist(mediaBean.getScalePath()))
                returnList.add(mediaBean.getScalePath());
            else
                returnList.add(mediaBean.getPath());
        }
        return returnList;
    }

    @Override
    protected void initView() {
        lvPics = findViewById(R.id.lv_pics);
        gvPics = findViewById(R.id.gv_pics);
        // Points tvTitle at one of two inherited title views. Any other TITLE_GRAVITY value leaves
        // tvTitle null, and initData dereferences it.
        if (MomentsConstants.TITLE_GRAVITY == 1)
            tvTitle = centerTitle;
        else if (MomentsConstants.TITLE_GRAVITY == 0)
            tvTitle = leftTitle;
        llClickArea = findViewById(R.id.ll_click_area);
        pbLoading = findViewById(R.id.pb_loading);
    }

    @Override
    protected void initData(LifecycleProvider<Lifecycle.Event> provider) {
        // This activity is its own scanner client, so onMediaScannerConnected runs once the
        // connection is up.
        conn = new MediaScannerConnection(ChoosePictureActivity.this, ChoosePictureActivity.this);
        conn.connect();
        business = new ChooseMediaBusinessImp(ChoosePictureActivity.this);

        // With no extra the limit is 1. Here it is used only in the button title and passed to the
        // grid adapter.
        maxSelect = getIntent().getIntExtra("select_max_value", 1);
        this.selectedPicturePaths = (ArrayList<String>) getIntent().getSerializableExtra("selected_media");
        // The shared selection state is initialised before the load so that the callbacks below
        // work on it.
        ChooseChangeManager.getInstance().init();

        // The progress bar appears on subscribe, on the main thread. The load runs off the main
        // thread and results come back on it. The subscription is disposed on ON_DESTROY, so this
        // callback cannot reach views after the screen is destroyed.
        business.getImages(selectedPicturePaths)
                .compose(ObservableTransfor.io_main())
                .doOnSubscribe(disposable -> pbLoading.setVisibility(View.VISIBLE))
                .compose(provider.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                .subscribe(data -> {
                    pbLoading.setVisibility(View.GONE);
                    mGroupMap = data;
                    // Also kept in the singleton so a folder's items can be looked up there by
                    // folder name.
                    ChooseChangeManager.getInstance().setmGroupMap(mGroupMap);
                    groupPicAdapter = new ChooseGroupPicAdapter(this, list = subGroupOfImage(mGroupMap), false);
                    lvPics.setAdapter(groupPicAdapter);
                    // Index 0 is the "all pictures" group whenever it is present, because
                    // subGroupOfImage places it first.
                    groupPicAdapter.setCurrentSelected(0);
                    groupPicAdapter.refresh();
                    // list is null when the loaded map is null or empty, so the grid is still
                    // given an adapter, with no folder.
                    if (list != null && !list.isEmpty()) {
                        tvTitle.setText(list.get(0).getFolderName());
                        childPicAdapter = new ChooseChildPicAdapter(this, list.get(0).getFolderName(), this, false, maxSelect);
                        gvPics.setAdapter(childPicAdapter);
                    } else {
                        tvTitle.setText("相册里没有图像");
                        childPicAdapter = new ChooseChildPicAdapter(this, null, this, false, maxSelect);
                        gvPics.setAdapter(childPicAdapter);
                    }
                }, throwable -> {
                    pbLoading.setVisibility(View.GONE);
                    Toast.makeText(this, "读取相册失败", Toast.LENGTH_SHORT).show();
                });
        //lv监听
        lvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the folder that is already shown does nothing.
                if (groupPicAdapter.getCurrentSelected() == position) {
                    return;
                }
                tvTitle.setText(list.get(position).getFolderName());
                tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0);
                childPicAdapter.refresh(list.get(position).getFolderName());
                // Picking a folder also closes the folder chooser, as a tap on the overlay does.
                llClickArea.setVisibility(View.GONE);
                groupPicAdapter.setCurrentSelected(position);
                groupPicAdapter.refresh();
            }
        });
        //grid监听
        gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPosition = position;
                AppendixBean item = childPicAdapter.getItem(position);
                // Images open the preview, which receives the grid position and the current folder
                // name. Any other type is returned alone and ends the screen.
                if (item != null && item.getType() == AppendixBean.TYPE.IMAGE) {
                    Intent mIntent = new Intent(ChoosePictureActivity.this, ChooseBigPictureActivity.class);
                    mIntent.putExtra("index", position);
                    mIntent.putExtra("foldername", list.get(groupPicAdapter.getCurrentSelected()).getFolderName());
                    startActivityForResult(mIntent, REQUEST_CODE);
                } else {//如果已选图片，视频不能发送
                    ArrayList<AppendixBean> tempImgs = ChooseChangeManager.getInstance().getChoosedImg();
                    // A non-image item is rejected while any images are chosen, so one result
                    // never mixes the two.
                    if (tempImgs != null && tempImgs.size() > 0) {
                        Toast.makeText(ChoosePictureActivity.this, R.string.imagepicker_not_pic_and_video, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent mIntent = new Intent();
                        ArrayList<String> pics = new ArrayList<>();
                        pics.add(item.getPath());
                        mIntent.putExtra("selected_media", pics);
                        setResult(RESULT_OK, mIntent);
                        finish();
                    }

                }
            }
        });
        // The title starts with the down arrow, meaning the folder chooser is closed, and each tap
        // on it toggles the chooser in onClick.
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down, 0);
        tvTitle.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.moments_16dp));
        tvTitle.setOnClickListener(this);
        llClickArea.setOnClickListener(this);
    }

    @Override
    protected int getRootView() {
        return R.layout.moments_activity_choose_pic;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imagepicker_menu_ok, menu);
        operate = menu.findItem(R.id.action_ok);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item starts sending. The dialog is shown before the thread starts, and
        // mHandler is what dismisses it.
        showProgressDialog(getString(R.string.imagepicker_pics_compress));
        new Thread(new CompPicRunnable()).start();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks each chosen image and compresses it, then reports to mHandler: 0 for invalid files,
     * -1 for a compression failure, 1 to finish. If the only chosen file is missing, it reports 0
     * and stops. With several chosen, missing ones are dropped and 0 is sent only when none exist.
     * For example, with 3 chosen and 1 missing, the other 2 are compressed and sent with 1. A null
     * or empty selection goes straight to 1.
     */
    class CompPicRunnable implements Runnable {
        @Override
        public void run() {
            ArrayList<AppendixBean> tempImgs = ChooseChangeManager.getInstance().getChoosedImg();
            // A null or empty selection skips the checks and goes to message 1 with that list,
            // which generatePicString turns into an empty path list.
            if (tempImgs != null && tempImgs.size() > 0) {
                boolean fileFound = false;
                for (int i = 0; i < tempImgs.size(); ++i) {
                    AppendixBean appendixBean = tempImgs.get(i);
                    if (!FileUtils.isFileExist(appendixBean.getPath())) {
                        // The size is read after any earlier removals. So with two chosen where
                        // both are missing, the first is removed and the second then reports 0.
                        if (tempImgs.size() <= 1) {
                            mHandler.sendEmptyMessage(0);
                            return;
                        } else {
                            // Stepping i back keeps the element that slides into the freed slot.
                            // For example, removing index 1 of 3 moves the old index 2 to index 1,
                            // which is checked next.
                            tempImgs.remove(i--);
                            continue;
                        }
                    } else {
                        fileFound = true;
                    }
                    if (!appendixBean.isYt()) {
                        // Only images whose isYt is false are compressed. The new path is stored
                        // on the bean, where generatePicString picks it up.
                        String scalePath = BitmapUtils.compPicture(appendixBean.getPath());
                        if (scalePath == null) {
                            // A failure does not stop the loop. Message 1 still follows, and the
                            // image is then sent under its original path unless an older scale
                            // file exists.
                            mHandler.sendEmptyMessage(-1);
                        } else {
                            appendixBean.setScalePath(scalePath);
                        }
                    }
                }
                if (!fileFound) {
                    mHandler.sendEmptyMessage(0);
                    return;
                }
            }
            Message message = mHandler.obtainMessage();
            message.what = 1;
            // The list sent is the singleton's own selection list, so any removals above are also
            // visible in the shared state.
            message.obj = tempImgs;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Code 0 dismisses the progress dialog and leaves the screen open; what == 1 dismisses it and
     * finishes. Code -1 just shows a toast, and 1 still follows it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                dismissProgressDialog();
                Toast.makeText(ChoosePictureActivity.this, R.string.imagepicker_pic_invalid, Toast.LENGTH_SHORT).show();
            }
            if (msg.what == -1) {
                Toast.makeText(ChoosePictureActivity.this, "图片压缩出错，请检查图片是否受损？", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 1) {
                dismissProgressDialog();
                ArrayList<AppendixBean> picList = (ArrayList<AppendixBean>) msg.obj;
                Intent mIntent = new Intent();
                mIntent.putExtra("selected_media", generatePicString(picList));
                setResult(RESULT_OK, mIntent);
                finish();
            }
        }
    };


    @Override
    public void onMediaScannerConnected() {
        try {
            String path = Environment.getExternalStorageDirectory().getPath() + "/moments/pic";
            File filePath = new File(path);
            if (filePath.isDirectory()) {//文件夹
                File[] files = filePath.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (!files[i].isDirectory()) {//文件不需要递归
                            conn.scanFile(files[i].getAbsolutePath(), "image/*");
                        }
                    }
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // The connection is closed on the first scan-completed callback.
        conn.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again when returning from the preview, where the selection may have changed. A zero
        // count leaves the title as it was, while onChanged clears it.
        int selectedCount = ChooseChangeManager.getInstance().getChoosedCount();
        if (selectedCount != 0)
            operate.setTitle("发送(" + selectedCount + "/" + maxSelect + ")");
        if (list != null) {
            // Re-draws the current folder so the grid shows the changed selection.
            childPicAdapter.refresh(list.get(groupPicAdapter.getCurrentSelected()).getFolderName());
        }
    }

    /**
     * 根据图片文件夹分组，ImageGroupBean是每组图片文件夹的数据
     * map中value是图片的信息
     *
     * @return list 是指所有的图片文件夹 Bean集合
     */
    private List<ImageGroupBean> subGroupOfImage(Map<String, ArrayList<AppendixBean>> groupMap) {
        // The field is checked here, and it is the same map that initData passes in. Null or an
        // empty map gives null.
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
            // Empty folders are skipped, so the list can be shorter than the map and can end up
            // empty.
            if (value != null && value.size() > 0) {
                ImageGroupBean mImageBean = new ImageGroupBean();
                mImageBean.setFolderName(key);
                mImageBean.setImageCounts(value.size());
                mImageBean.setTopImagePath(value.get(0).getPath());// 获取该组的第一张图片
                // The "all pictures" group is moved to index 0. The rest, "all videos" among them,
                // keep the map's iteration order.
                if (TextUtils.equals(getString(R.string.imagepicker_all_picture), key)) {//所有图片放在第一个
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
        // Both ids are accepted because initView may have bound tvTitle to either title view.
        if (i == R.id.tv_title || i == R.id.tv_title_left) {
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
        // For example, 2 chosen with maxSelect 9 gives "发送(2/9)". No selection gives an empty
        // title.
        int selectedCount = ChooseChangeManager.getInstance().getChoosedCount();
        if (selectedCount == 0) {
            operate.setTitle("");
        } else {
            operate.setTitle("发送(" + selectedCount + "/" + maxSelect + ")");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A preview result is passed on as paths, as from this screen's own send. A cancel or null
        // data leaves this screen open.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            Intent mIntent = new Intent();
            mIntent.putExtra("selected_media", generatePicString((List<AppendixBean>) data.getSerializableExtra("selected_media")));
            setResult(RESULT_OK, mIntent);
            finish();
        }
    }
}
