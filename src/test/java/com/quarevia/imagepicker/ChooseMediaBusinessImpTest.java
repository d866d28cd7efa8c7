/*
 * Checks how ChooseMediaBusinessImp builds the folder map. Each parent folder gets a list, plus
 * the 所有图片 and 所有视频 groups, all newest first, and passed-in paths come back marked selected. A
 * second test feeds operateCursor a hand-made cursor with only a _data column, to show that rows
 * for empty files, directories and absent files are dropped.
 */
package com.quarevia.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.quarevia.imagepicker.business.imp.ChooseMediaBusinessImp;
import com.xdja.baselibrary.media.AppendixBean;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseMediaBusinessImpTest extends PickerTestBase {

    /**
     * Reduces beans to their paths so whole lists can be compared in one assertion.
     */
    private static List<String> paths(List<AppendixBean> beans) {
        List<String> paths = new ArrayList<>();
        for (AppendixBean bean : beans) {
            paths.add(bean.getPath());
        }
        return paths;
    }

    @Test
    public void groupsByFolderNewestFirstWithAllEntriesAndFlagsSelectedPaths() throws Exception {
        // Dates 1000, 2000 and 3000 set the orders checked below. empty.jpg is newest, but its
        // size is 0, so it appears in no group.
        File old = picture("DCIM/Camera/old.jpg", 40, 30, 1000);
        File shot = picture("Pictures/Shots/shot.png", 40, 30, 2000);
        File newest = picture("DCIM/Camera/new.jpg", 40, 30, 3000);
        File clip = file("Movies/clip.mp4", 4096, 1500);
        file("DCIM/Camera/empty.jpg", 0, 4000);
        // A mutable list, because getImages is expected to empty it while consuming the selected
        // paths.
        ArrayList<String> selected = new ArrayList<>(Arrays.asList(shot.getPath()));

        Map<String, ArrayList<AppendixBean>> map = new ChooseMediaBusinessImp(host).getImages(selected).blockingFirst();

        assertEquals(Arrays.asList(newest.getPath(), old.getPath()), paths(map.get("Camera")));
        assertEquals(Arrays.asList(newest.getPath(), shot.getPath(), old.getPath()), paths(map.get("所有图片")));
        assertEquals(Arrays.asList(clip.getPath()), paths(map.get("所有视频")));
        assertEquals(AppendixBean.TYPE.VIDEO, map.get("Movies").get(0).getType());
        // Five keys: Camera, Shots, Movies, 所有图片 and 所有视频.
        assertEquals(5, map.size());
        assertTrue(map.get("Shots").get(0).isSelected());
        assertFalse(map.get("Camera").get(0).isSelected());
        assertTrue(selected.isEmpty());
    }

    @Test
    public void missingEmptyAndDirectoryRowsAreSkipped() throws Exception {
        File good = file("DCIM/a.jpg", 10, 1000);
        File empty = file("DCIM/b.jpg", 0, 1000);
        File dir = new File(storage, "DCIM/c.jpg");
        assertTrue(dir.mkdirs());
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
        // Only good survives: empty has no bytes, dir is a directory with a picture name, and
        // gone.jpg does not exist.
        for (String path : new String[]{good.getPath(), empty.getPath(), dir.getPath(), storage + "/DCIM/gone.jpg"}) {
            cursor.addRow(new Object[]{path});
        }

        // The result is looked up under the parent folder name DCIM and under the all-pictures
        // group.
        Map<String, ArrayList<AppendixBean>> map = new ChooseMediaBusinessImp(host)
                .operateCursor(cursor, null, new HashMap<>(), false);

        assertEquals(Arrays.asList(good.getPath()), paths(map.get("DCIM")));
        assertEquals(Arrays.asList(good.getPath()), paths(map.get("所有图片")));
    }
}
