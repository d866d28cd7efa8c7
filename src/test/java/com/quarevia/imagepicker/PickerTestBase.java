package com.quarevia.imagepicker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import com.quarevia.imagepicker.stubs.MediaProviderStub;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The host app, the device's media and the taps that the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class PickerTestBase {

    /** The caller's Activity: keeps what comes back in onActivityResult. */
    public static class HostActivity extends Activity {
        int requestCode;
        int resultCode = Integer.MIN_VALUE;
        Intent data;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    /**
     * The media-store stand-in, noting what the scanner is asked to index. As on a device, the
     * media arrive after the screen is first drawn: queries wait until startNext has shown it.
     * With denied set, queries are refused as without the storage permission.
     */
    public static class ScanRecordingProvider extends MediaProviderStub {
        static final List<String> scanned = new CopyOnWriteArrayList<>();
        static volatile CountDownLatch screenShown = new CountDownLatch(0);
        static volatile boolean denied;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            try {
                screenShown.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (denied) {
                throw new SecurityException("storage permission denied");
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(arg);
            return super.call(method, arg, extras);
        }
    }

    protected File storage;
    protected HostActivity host;

    @Before
    public void setUpDevice() {
        ScanRecordingProvider.scanned.clear();
        ScanRecordingProvider.denied = false;
        Robolectric.setupContentProvider(ScanRecordingProvider.class, MediaStore.AUTHORITY);
        storage = Environment.getExternalStorageDirectory();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    /** A file of the given size (contents zero), modified at the given second. */
    protected File file(String path, long size, long modified) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        file.setLastModified(modified * 1000);
        return file;
    }

    /** A real picture of noise, in the format its name ends with. */
    protected File picture(String path, int width, int height, long modified) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(path.hashCode());
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ImageIO.write(image, path.substring(path.lastIndexOf('.') + 1), file);
        file.setLastModified(modified * 1000);
        return file;
    }

    protected void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Starts the screen that `from` asked for, as Android would, and waits for its media. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        Class<T> screenClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ScanRecordingProvider.screenShown = new CountDownLatch(1);
        T screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        ScanRecordingProvider.screenShown.countDown();
        View loading = screen.findViewById(R.id.pb_loading);
        idleUntil(() -> loading == null || loading.getVisibility() == View.GONE);
        return screen;
    }

    /** Hands the finished screen's result back to the Activity that started it. */
    protected void deliver(Activity screen, Activity to) throws InterruptedException {
        idleUntil(screen::isFinishing);
        shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    protected View gridItem(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.gv_pics);
        shadowOf(Looper.getMainLooper()).idle();
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    protected void tapGridItem(Activity screen, int position) {
        GridView grid = screen.findViewById(R.id.gv_pics);
        grid.performItemClick(gridItem(screen, position), position, 0);
    }

    /** Taps the box of a grid item. */
    protected void tick(Activity screen, int position) {
        gridItem(screen, position).findViewById(R.id.ll_click_area).performClick();
    }

    protected MenuItem menuItem(Activity screen) {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.action_ok);
    }
}
