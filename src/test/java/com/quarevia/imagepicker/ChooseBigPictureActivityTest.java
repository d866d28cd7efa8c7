/*
 * Reaches the large-picture preview as a user would. The host asks for pictures with request code
 * 3, the picture screen opens, a grid item is tapped, and the preview starts from the intent that
 * tap produced, with any boolean flags added first. The tests cover paging and the title counter,
 * hiding and showing the bars, the select and original boxes and the count they drive, the 10 MB
 * and nine-picture limits, and what is sent back. Results travel preview to picture screen to
 * host, so the host is read only after both hops.
 */
package com.quarevia.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.xdja.baselibrary.media.AppendixBean;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ChooseBigPictureActivityTest extends PickerTestBase {

    /**
     * The picture screen the preview was opened from; send needs it to relay the result on to the
     * host.
     */
    private ChoosePictureActivity pick;

    /** Opens the picture screen on "all pictures" and taps the picture at that position. */
    private ChooseBigPictureActivity preview(int position, String... flags) throws Exception {
        new ImagePickerComponent().pickImage(host, null, 9, 3);
        pick = startNext(host);
        tapGridItem(pick, position);
        for (String flag : flags) {
            // peek leaves the intent queued, so extras put on it here are present when the preview
            // is built from it.
            shadowOf(pick).peekNextStartedActivityForResult().intent.putExtra(flag, true);
        }
        return startNext(pick);
    }

    private ArrayList<String> send(ChooseBigPictureActivity preview) throws Exception {
        // The result goes from preview to picture screen, then from picture screen to host, and is
        // read only after both deliveries.
        preview.findViewById(R.id.tv_confirm).performClick();
        deliver(preview, pick);
        deliver(pick, host);
        assertEquals(Activity.RESULT_OK, host.resultCode);
        return host.data.getStringArrayListExtra("selected_media");
    }

    private void page(ChooseBigPictureActivity preview, int index) {
        ((ViewPager) preview.findViewById(R.id.vPager)).setCurrentItem(index);
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Compressed copies are expected under moments/file_scale, where BitmapUtils.compPicture
     * writes them.
     */
    private boolean scaled(String path) {
        return path.startsWith(new File(storage, "moments/file_scale").getPath());
    }

    @Test
    public void previewPagesTogglesItsBarsAndCloses() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Times 1000, 2000 and 3000 with newest first put p2 at position 1, so the title reads
            // 2/3, that is index + 1 over the count.
            picture("DCIM/Camera/p" + i + ".jpg", 40, 30, i * 1000);
        }
        ChooseBigPictureActivity preview = preview(1);
        ViewPager pager = preview.findViewById(R.id.vPager);
        ImageView shown = (ImageView) pager.getChildAt(0);
        // Waits until Glide replaces the placeholder with the decoded picture. Drawables are
        // compared by constant state because each lookup returns a new instance.
        Object placeholder = preview.getDrawable(R.drawable.img_pic_default).getConstantState();
        idleUntil(() -> shown.getDrawable() != null && shown.getDrawable().getConstantState() != placeholder);

        assertEquals("2/3", text(preview, R.id.tv_title));
        page(preview, 2);
        assertEquals("3/3", text(preview, R.id.tv_title));
        // One tap hides the toolbar and the bottom menu bar, and a second tap shows both again.
        shown.performClick();
        assertEquals(View.GONE, preview.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.ca_menu_layout_rl).getVisibility());
        shown.performClick();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.ca_menu_layout_rl).getVisibility());
        preview.findViewById(R.id.imgbtn_back).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void selectAndOriginalBoxesCountTheSelection() throws Exception {
        picture("DCIM/Camera/a.jpg", 40, 30, 1000);
        // raw.jpg is newer, so it is page 0. 2621440 bytes is exactly 2.5 MiB, which
        // FileSizeFormat turns into the 原图(2.5M) label.
        file("DCIM/Camera/raw.jpg", 2621440, 2000);
        ChooseBigPictureActivity preview = preview(0);
        CheckBox select = preview.findViewById(R.id.cb_select);
        CheckBox original = preview.findViewById(R.id.cb_yt);

        assertEquals("原图(2.5M)", original.getText().toString());
        select.performClick();
        assertEquals("发送(1/9)", text(preview, R.id.tv_confirm));
        // On page 1 (a.jpg) nothing is ticked yet. Ticking the original box there selects the
        // picture as well, and unselecting it clears the original box, so the count goes 1, 2,
        // then back to 1.
        page(preview, 1);
        assertFalse(select.isChecked());
        original.performClick();
        assertTrue(select.isChecked());
        assertEquals("发送(2/9)", text(preview, R.id.tv_confirm));
        select.performClick();
        assertFalse(original.isChecked());
        assertEquals("发送(1/9)", text(preview, R.id.tv_confirm));
    }

    @Test
    public void sendCompressesTheTickedPicturesAndReturnsPathsThroughThePictureScreen() throws Exception {
        // big.jpg is newest, so page 0. At 1600 pixels wide it is sampled by 2 when compressed,
        // which is why its copy comes out smaller.
        File big = picture("DCIM/Camera/big.jpg", 1600, 1200, 2000);
        picture("DCIM/Camera/small.png", 40, 30, 1000);
        ChooseBigPictureActivity preview = preview(0);
        preview.findViewById(R.id.cb_select).performClick();
        page(preview, 1);
        preview.findViewById(R.id.cb_select).performClick();

        ArrayList<String> sent = send(preview);

        assertEquals(2, sent.size());
        assertTrue(scaled(sent.get(0)) && scaled(sent.get(1)));
        assertTrue(new File(sent.get(0)).length() < big.length());
        // The host gets back the request code 3 that preview passed to pickImage.
        assertEquals(3, host.requestCode);
    }

    @Test
    public void withNothingTickedTheCurrentPictureIsSent() throws Exception {
        picture("DCIM/Camera/a.jpg", 40, 30, 1000);
        picture("DCIM/Camera/b.jpg", 60, 20, 2000);
        // b.jpg is newest, so position 1 is a.jpg. With nothing ticked, the shown picture is sent.
        // Its 40-pixel width stays because 40 is below 1280, so the sample is 1.
        ChooseBigPictureActivity preview = preview(1);

        ArrayList<String> sent = send(preview);

        assertEquals(1, sent.size());
        assertTrue(scaled(sent.get(0)));
        assertEquals(40, ImageIO.read(new File(sent.get(0))).getWidth());
    }

    @Test
    public void originalsAndGifsAreSentUncompressed() throws Exception {
        // a.jpg is newer, so it is page 0 and gets the original box, which also selects it; b.gif
        // is selected plainly. Both come back as their own paths, with no compressed copy.
        File original = picture("DCIM/Camera/a.jpg", 40, 30, 2000);
        File gif = picture("DCIM/Camera/b.gif", 40, 30, 1000);
        ChooseBigPictureActivity preview = preview(0);
        preview.findViewById(R.id.cb_yt).performClick();
        page(preview, 1);
        preview.findViewById(R.id.cb_select).performClick();

        assertEquals(Arrays.asList(original.getPath(), gif.getPath()), send(preview));
    }

    @Test
    public void atMostNinePicturesUnder10Mb() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Ten 100-byte pictures dated 1000 to 1009, plus huge.jpg at 5000. So huge is page 0,
            // and p9 down to p0 fill pages 1 to 10.
            file("DCIM/Camera/p" + i + ".jpg", 100, 1000 + i);
        }
        // Exactly 10 MiB is already refused, so the limit excludes 10 MiB itself.
        file("DCIM/Camera/huge.jpg", 10 * 1024 * 1024, 5000);
        ChooseBigPictureActivity preview = preview(0);
        CheckBox select = preview.findViewById(R.id.cb_select);

        select.performClick();
        assertEquals("图片不能超过10M", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isChecked());
        for (int i = 1; i <= 9; i++) {
            page(preview, i);
            select.performClick();
        }
        // Page 10 would be a tenth pick. It is refused with the limit toast, and the count stays
        // 9/9.
        page(preview, 10);
        select.performClick();
        assertEquals("最多只能选9张照片", ShadowToast.getTextOfLatestToast());
        assertFalse(select.isChecked());
        assertEquals("发送(9/9)", text(preview, R.id.tv_confirm));
    }

    @Test
    public void workCircleReturnsTheChosenItemsUncompressedWithoutTheOriginalBox() throws Exception {
        File a = picture("DCIM/Camera/a.jpg", 40, 30, 1000);
        // With workCircle the original box is hidden and confirm reads 完成. Confirm finishes the
        // preview itself, returning the chosen AppendixBean list in intent_selected_picture. The
        // null scale path shows that nothing was compressed.
        ChooseBigPictureActivity preview = preview(0, "workCircle");
        assertEquals(View.GONE, preview.findViewById(R.id.cb_yt).getVisibility());
        preview.findViewById(R.id.cb_select).performClick();
        assertEquals("完成(1/9)", text(preview, R.id.tv_confirm));

        preview.findViewById(R.id.tv_confirm).performClick();

        assertTrue(preview.isFinishing());
        ArrayList<?> chosen = (ArrayList<?>) shadowOf(preview).getResultIntent()
                .getSerializableExtra("intent_selected_picture");
        assertEquals(a.getPath(), ((AppendixBean) chosen.get(0)).getPath());
        assertNull(((AppendixBean) chosen.get(0)).getScalePath());
    }
}
