/*
 * Robolectric tests of the video picker screen, each started through
 * ImagePickerComponent.pickVideo and then handed to startNext, which waits until the loading view
 * is gone. The media are real files written under external storage. The provider lists them by
 * extension, so the .jpg in the first test never reaches the screen. Taps on the folder list and
 * grid come from PickerTestBase, and deliver passes the finished screen's result to host, whose
 * fields the assertions read.
 */
package com.quarevia.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevia.imagepicker.bean.ImageGroupBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class ChooseVideoActivityTest extends PickerTestBase {

    private ChooseVideoActivity pickVideo() throws Exception {
        // Request code 5 is what host.requestCode must report after deliver.
        new ImagePickerComponent().pickVideo(host, null, 1, 5);
        return startNext(host);
    }

    @Test
    public void listsVideosOnlyAndReturnsTheTappedOne() throws Exception {
        picture("DCIM/Camera/a.jpg", 40, 30, 3000);
        File older = file("DCIM/Camera/old.mp4", 4096, 1000);
        file("Movies/new.3gp", 4096, 2000);
        ChooseVideoActivity screen = pickVideo();

        assertEquals("所有视频", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        ListView groups = screen.findViewById(R.id.lv_pics);
        // Three entries: the all-videos group plus one per folder (DCIM/Camera and Movies), each
        // holding one video.
        assertEquals(3, groups.getCount());
        assertEquals(2, ((ImageGroupBean) groups.getAdapter().getItem(0)).getImageCounts());
        assertEquals(2, ((GridView) screen.findViewById(R.id.gv_pics)).getCount());
        // The folder order at position 1 is not fixed here, so the expected title is read back
        // from the adapter.
        groups.performItemClick(null, 1, 1);
        ImageGroupBean shown = (ImageGroupBean) groups.getAdapter().getItem(1);
        assertEquals(shown.getFolderName(), ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        showAll(screen);

        // The grid lists newest first: new.3gp (second 2000) is at 0 and old.mp4 (second 1000) is
        // at 1, which is why the result is older's path.
        tapGridItem(screen, 1);
        deliver(screen, host);

        assertEquals(Activity.RESULT_OK, host.resultCode);
        assertEquals(5, host.requestCode);
        assertEquals(Arrays.asList(older.getPath()), host.data.getStringArrayListExtra("selected_media"));
    }

    private void showAll(ChooseVideoActivity screen) {
        ((ListView) screen.findViewById(R.id.lv_pics)).performItemClick(null, 0, 0);
    }

    @Test
    public void onlyVideosOver10MbAreRefused() throws Exception {
        // One byte over 10 MiB is refused, while limit.mp4 at exactly 10 MiB is accepted, so the
        // bound is inclusive; huge.mp4 is newer and sits at position 0.
        file("Movies/huge.mp4", 10 * 1024 * 1024 + 1, 2000);
        File limit = file("Movies/limit.mp4", 10 * 1024 * 1024, 1000);
        ChooseVideoActivity screen = pickVideo();

        tapGridItem(screen, 0);
        assertEquals("视频不能超过10M", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        tapGridItem(screen, 1);
        deliver(screen, host);
        assertEquals(Arrays.asList(limit.getPath()), host.data.getStringArrayListExtra("selected_media"));
    }

    @Test
    public void theMenuWithNothingChosenClosesWithNoResult() throws Exception {
        file("Movies/a.mp4", 4096, 1000);
        ChooseVideoActivity screen = pickVideo();

        // Nothing has been ticked, so the OK action finishes with RESULT_CANCELED and no result
        // Intent.
        screen.onOptionsItemSelected(menuItem(screen));

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertNull(shadowOf(screen).getResultIntent());
    }

    @Test
    public void aRefusedQueryEndsTheLoadingWithAMessage() throws Exception {
        // The provider throws SecurityException on query; setUpDevice resets this flag before each
        // test.
        ScanRecordingProvider.denied = true;
        ChooseVideoActivity screen = pickVideo();

        assertEquals("读取视频失败", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
