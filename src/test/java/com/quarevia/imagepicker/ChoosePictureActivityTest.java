/*
 * Tests the picture grid screen opened through pickImage with request code 7. It covers the first
 * group and ordering, the group list under the title, ticking up to the limit, sending compressed
 * paths and picking a video. It also covers refusals: mixing a video with pictures, a 10 MB file,
 * a deleted file and a denied query. media() builds the shared files, whose dates fix the grid
 * order. Results reach the host only after deliver.
 */
package com.quarevia.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevia.imagepicker.bean.ImageGroupBean;
import com.xdja.baselibrary.media.AppendixBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChoosePictureActivityTest extends PickerTestBase {

    /**
     * Set by media() and compared by path against grid contents and returned results.
     */
    private File old, mid, newest, clip, scanned;

    /** Three pictures in two folders, one video, and a picture waiting in moments/pic. */
    private void media() throws Exception {
        old = picture("DCIM/Camera/old.jpg", 40, 30, 1000);
        mid = picture("Pictures/Shots/mid.png", 40, 30, 2000);
        newest = picture("DCIM/Camera/new.jpg", 40, 30, 3000);
        clip = file("Movies/clip.mp4", 4096, 2500);
        // wait.png sits in moments/pic with the oldest date, 100, so it is listed last; the first
        // test also waits until it is reported scanned.
        scanned = file("moments/pic/wait.png", 64, 100);
    }

    private ChoosePictureActivity pick(ArrayList<String> selected, int max) throws Exception {
        new ImagePickerComponent().pickImage(host, selected, max, 7);
        return startNext(host);
    }

    private List<String> paths(Activity screen) {
        Adapter grid = ((GridView) screen.findViewById(R.id.gv_pics)).getAdapter();
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            paths.add(((AppendixBean) grid.getItem(i)).getPath());
        }
        return paths;
    }

    private void showGroup(Activity screen, String name) {
        ListView groups = screen.findViewById(R.id.lv_pics);
        for (int i = 0; i < groups.getCount(); i++) {
            if (((ImageGroupBean) groups.getAdapter().getItem(i)).getFolderName().equals(name)) {
                // performItemClick with a null view acts like a tap on the row at index i.
                groups.performItemClick(null, i, i);
            }
        }
    }

    private boolean arrowIs(TextView title, int drawable) {
        // Index 2 of the compound drawables is the right-hand one. The arrow is compared by
        // constant state because each getDrawable call returns a new instance.
        return title.getCompoundDrawables()[2].getConstantState() == title.getContext().getDrawable(drawable).getConstantState();
    }

    @Test
    public void opensOnAllPicturesNewestFirstWithPassedPathsTickedAndScansMomentsPic() throws Exception {
        media();
        // old.jpg is passed as already selected. It is third in the grid, so position 2 must show
        // ticked.
        ChoosePictureActivity screen = pick(new ArrayList<>(Arrays.asList(old.getPath())), 9);

        assertEquals("所有图片", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        ImageGroupBean first = (ImageGroupBean) ((ListView) screen.findViewById(R.id.lv_pics)).getAdapter().getItem(0);
        assertEquals("所有图片", first.getFolderName());
        // The count of 4 is old, mid, new and the moments/pic file; the video is not counted.
        assertEquals(4, first.getImageCounts());
        assertEquals(Arrays.asList(newest.getPath(), mid.getPath(), old.getPath(), scanned.getPath()), paths(screen));
        assertTrue(((CheckBox) gridItem(screen, 2).findViewById(R.id.cb_pic)).isChecked());
        assertFalse(((CheckBox) gridItem(screen, 0).findViewById(R.id.cb_pic)).isChecked());
        idleUntil(() -> ScanRecordingProvider.scanned.contains(scanned.getPath()));
    }

    @Test
    public void titleOpensTheGroupListAndAGroupTapShowsThatGroup() throws Exception {
        media();
        ChoosePictureActivity screen = pick(null, 9);
        TextView title = screen.findViewById(R.id.tv_title);
        // The group list is shown and hidden through the ListView's parent, and a click on that
        // parent also closes it and turns the arrow back down.
        View groupList = (View) screen.findViewById(R.id.lv_pics).getParent();

        title.performClick();
        assertEquals(View.VISIBLE, groupList.getVisibility());
        assertTrue(arrowIs(title, R.drawable.icon_arrow_up));
        showGroup(screen, "Camera");
        assertEquals("Camera", title.getText().toString());
        assertEquals(Arrays.asList(newest.getPath(), old.getPath()), paths(screen));
        assertEquals(View.GONE, groupList.getVisibility());
        assertTrue(arrowIs(title, R.drawable.icon_arrow_down));

        title.performClick();
        groupList.performClick();
        assertEquals(View.GONE, groupList.getVisibility());
        assertTrue(arrowIs(title, R.drawable.icon_arrow_down));
    }

    @Test
    public void ticksAreCountedInTheMenuUpToMax() throws Exception {
        media();
        // With max 2, a third tick is refused with a toast and its box stays clear. Once nothing
        // is ticked, the menu title is empty.
        ChoosePictureActivity screen = pick(null, 2);

        tick(screen, 0);
        tick(screen, 1);
        assertEquals("发送(2/2)", menuItem(screen).getTitle().toString());
        tick(screen, 2);
        assertEquals("最多只能选2张照片", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) gridItem(screen, 2).findViewById(R.id.cb_pic)).isChecked());
        tick(screen, 0);
        assertEquals("发送(1/2)", menuItem(screen).getTitle().toString());
        tick(screen, 1);
        assertEquals("", menuItem(screen).getTitle().toString());
    }

    @Test
    public void sendCompressesTheTickedPicturesAndReturnsTheirPaths() throws Exception {
        media();
        // big.jpg at 4000 is newest, so it is position 0, and position 2 is mid. big's copy is
        // smaller because 1600 pixels is sampled down by 2.
        File big = picture("DCIM/Camera/big.jpg", 1600, 1200, 4000);
        ChoosePictureActivity screen = pick(null, 9);
        tick(screen, 0);
        tick(screen, 2);

        // The send action is the options menu item whose title shows the count.
        screen.onOptionsItemSelected(menuItem(screen));
        deliver(screen, host);

        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(7, host.requestCode);
        ArrayList<String> sent = host.data.getStringArrayListExtra("selected_media");
        assertEquals(2, sent.size());
        for (String path : sent) {
            assertTrue(path, path.startsWith(new File(storage, "moments/file_scale").getPath()));
        }
        assertTrue(new File(sent.get(0)).length() < big.length());
    }

    @Test
    public void tappingAVideoReturnsItsPath() throws Exception {
        media();
        ChoosePictureActivity screen = pick(null, 9);
        // In the video group, one tap returns at once with the clip's path, with no ticking.
        showGroup(screen, "所有视频");

        tapGridItem(screen, 0);
        deliver(screen, host);

        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(Arrays.asList(clip.getPath()), host.data.getStringArrayListExtra("selected_media"));
    }

    @Test
    public void aVideoIsNotSentBesideTickedPictures() throws Exception {
        media();
        ChoosePictureActivity screen = pick(null, 9);
        tick(screen, 0);
        // A picture is ticked first, so tapping the video in Movies is refused and the screen
        // stays open.
        showGroup(screen, "Movies");

        tapGridItem(screen, 0);

        assertEquals("已选图片时不能发送视频", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPictureOf10MbIsRefused() throws Exception {
        // The only file in storage, so it is position 0 of all pictures; 10 MiB is refused and
        // nothing is counted.
        file("DCIM/Big/huge.jpg", 10 * 1024 * 1024, 5000);
        ChoosePictureActivity screen = pick(null, 9);

        tick(screen, 0);

        assertEquals("图片不能超过10M", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ChooseChangeManager.getInstance().getChoosedCount());
    }

    @Test
    public void aTickedFileThatIsGoneIsNotSent() throws Exception {
        media();
        ChoosePictureActivity screen = pick(null, 9);
        tick(screen, 0);
        // The file is deleted after ticking, so the refusal comes at send time; its toast arrives
        // asynchronously, hence the idle wait.
        assertTrue(newest.delete());

        screen.onOptionsItemSelected(menuItem(screen));

        idleUntil(() -> "图片无效或已被删除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRefusedQueryEndsTheLoadingWithAMessage() throws Exception {
        // The recording provider refuses queries, so loading must end with the 读取相册失败 toast while
        // the screen stays open.
        ScanRecordingProvider.denied = true;
        ChoosePictureActivity screen = pick(null, 9);

        assertEquals("读取相册失败", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
