/*
 * Runs the picker end to end under Robolectric, much as a host app would. It registers a stub
 * media provider, then fills external storage from the folder named by the media system property,
 * or with three generated pictures and one video. A bare HostActivity then calls pickImage and
 * after that pickVideo. After each call, show takes the intent the host just started for a result,
 * builds that screen from it, waits for loading to end and prints the title, folder groups and
 * grid items. The order matters: each show consumes the intent left by the call just before it.
 */
package com.quarevia.imagepicker.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarevia.imagepicker.ImagePickerComponent;
import com.quarevia.imagepicker.R;
import com.quarevia.imagepicker.bean.ImageGroupBean;
import com.quarevia.imagepicker.stubs.MediaProviderStub;
import com.xdja.baselibrary.media.AppendixBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Hosts the picker as an app would: copies the media files of -Dmedia=FOLDER (or a few generated
 * ones) into the device's storage, lets a host Activity call pickImage and then pickVideo, starts
 * each screen that was asked for and prints what it shows. Run: mvn -q test -Dtest=PickerExample
 */
@RunWith(RobolectricTestRunner.class)
public class PickerExample {

    /**
     * Empty Activity whose only role is to be the caller that pickImage and pickVideo start their
     * screens from.
     */
    public static class HostActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        // The stub is registered under MediaStore's authority before any file exists, so the
        // picker screens' MediaStore queries go to MediaProviderStub.
        Robolectric.setupContentProvider(MediaProviderStub.class, MediaStore.AUTHORITY);
        File storage = Environment.getExternalStorageDirectory();
        String media = System.getProperty("media");
        // An unset or empty -Dmedia falls back to generated files. Otherwise the path is made
        // absolute and normalized, so copy's getFileName yields a real folder name even for an
        // input like "." (the working directory's own name, not ".").
        if (media == null || media.isEmpty()) {
            generate(storage);
        } else {
            copy(Paths.get(media).toAbsolutePath().normalize(), storage.toPath());
        }
        // setup() moves the host through create, start and resume before it is used as a caller.
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        // No preselected paths, at most 9 picks, and request code 1, which comes back with the
        // result.
        new ImagePickerComponent().pickImage(host, null, 9, 1);
        show("pickImage", host, storage);
        new ImagePickerComponent().pickVideo(host, null, 1, 2);
        show("pickVideo", host, storage);
    }

    /** Starts the screen that the host asked for, as Android would. */
    private static void show(String call, Activity host, File storage) throws Exception {
        // Takes the next intent the host started for a result. Its component names the picker
        // screen class, which is loaded by name and built with that intent.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        Class<? extends Activity> screenClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        // Polls for up to 500 rounds of 10 ms, about five seconds, while the pb_loading spinner is
        // visible. Each round runs pending main-looper work so results posted by background
        // loading are delivered. After the limit the screen is printed in whatever state it is in.
        for (int i = 0; i < 500 && screen.findViewById(R.id.pb_loading).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + call + " -> " + screen.getClass().getSimpleName());
        System.out.println("title: " + ((TextView) screen.findViewById(R.id.tv_title)).getText());
        // Group rows are ImageGroupBean and grid items AppendixBean. Grid paths print relative to
        // storage, e.g. storage/DCIM/Camera/IMG_001.jpg prints as DCIM/Camera/IMG_001.jpg.
        Adapter groups = ((ListView) screen.findViewById(R.id.lv_pics)).getAdapter();
        for (int i = 0; i < groups.getCount(); i++) {
            ImageGroupBean group = (ImageGroupBean) groups.getItem(i);
            System.out.println("group: " + group.getFolderName() + " (" + group.getImageCounts() + ")");
        }
        Adapter grid = ((GridView) screen.findViewById(R.id.gv_pics)).getAdapter();
        for (int i = 0; i < grid.getCount(); i++) {
            AppendixBean item = (AppendixBean) grid.getItem(i);
            System.out.println("item: " + item.getType() + " " + storage.toPath().relativize(Paths.get(item.getPath())));
        }
    }

    /** Copies the folder, with its own name, under the storage. */
    private static void copy(Path from, Path storage) throws IOException {
        // The target root is storage/<folder name>, so copying /home/x/photos puts photos/a.jpg at
        // storage/photos/a.jpg.
        Path to = storage.resolve(from.getFileName().toString());
        // Files.walk yields the start folder first and each directory before its contents, so
        // folders exist before files are copied into them. Try-with-resources closes the walk's
        // directory handles.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The walk root relativizes to an empty path, so it maps to the target root
                // itself.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a copy overwrite a file already at the target instead
                    // of failing.
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Creates two JPEGs in DCIM/Camera, one PNG in Pictures/Screenshots and a video file in
     * Movies: three pictures across two folders, plus one video.
     */
    private static void generate(File storage) throws IOException {
        picture(new File(storage, "DCIM/Camera/IMG_001.jpg"), Color.RED, "jpg");
        picture(new File(storage, "DCIM/Camera/IMG_002.jpg"), Color.GREEN, "jpg");
        picture(new File(storage, "Pictures/Screenshots/shot.png"), Color.BLUE, "png");
        File video = new File(storage, "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        // Writes 2048 zero bytes, so the file exists with a non-zero size but holds no real video
        // data.
        Files.write(video.toPath(), new byte[2048]);
    }

    /**
     * Writes a 320x240 image of a single colour in the given ImageIO format. Parent folders are
     * created first because ImageIO.write does not create them.
     */
    private static void picture(File file, Color color, String format) throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 320, 240);
        graphics.dispose();
        file.getParentFile().mkdirs();
        ImageIO.write(image, format, file);
    }
}
