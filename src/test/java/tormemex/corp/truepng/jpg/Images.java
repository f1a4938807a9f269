/*
 * Shared test helpers: a fresh fake external storage, real image files made with ImageIO, and a
 * driver that runs one compression the way a user would. compress clicks the floating button and
 * answers the chooser it started with result code 98 and the given paths. It then runs the
 * background task on a paused executor, so the test controls when that work happens. Call storage
 * before the app starts, because it sets the storage path and the mounted state on
 * ShadowEnvironment.
 */
package tormemex.corp.truepng.jpg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.design.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Test helpers: real image files, the compression run as the chooser answers it, the snackbar. */
public final class Images {

    /** Mounts one storage folder for the whole run, emptied for each test (the app keeps its path). */
    public static File storage() throws Exception {
        // Placed under target so the files can be looked at after a run; deleted first so nothing
        // from an earlier test is listed.
        File storage = new File("target/storage").getAbsoluteFile();
        FileUtils.deleteDirectory(storage);
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return storage;
    }

    /** Starts the app with the storage permission granted. */
    public static MainActivity startMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Writes a w x h image with a varied pattern in the given ImageIO format. */
    public static File write(File file, String format, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each pixel gets red 7x, green 5y and blue x times y, all mod 256, so x 3, y 2
                // gives 0x150A06; neighbouring pixels differ, which lets a lossy output be told
                // apart from a lossless one.
                image.setRGB(x, y, (x * 7 % 256) << 16 | (y * 5 % 256) << 8 | (x * y) % 256);
            }
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, format, file);
        return file;
    }

    /** Opens the chooser with the floating button, answers it with the paths and runs the task. */
    public static void compress(Activity activity, File... files) {
        PausedExecutorService executor = new PausedExecutorService();
        // From here on, AsyncTasks queue on this executor instead of running, until runAll below.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        Intent data = new Intent().putStringArrayListExtra("in_selected_path", paths);
        activity.findViewById(tormemex.corp.truepng.jpg.R.id.fab).performClick();
        // The started intent is the chooser's, and receiving a result for it is what makes the
        // activity start the task.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 98, data);
        // The main looper is drained first, so that work posted while the result was handled has
        // run before the queued tasks do.
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
        // until the task's end reaches the screen, the list shown must agree with its adapter
        ListView list = activity.findViewById(tormemex.corp.truepng.jpg.R.id.listView);
        if (list.getAdapter() != null) {
            Assert.assertEquals(list.getCount(), list.getAdapter().getCount());
        }
        // A second idle delivers what the task posted back to the main thread, such as the rows
        // and the snackbar.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, a few seconds at most, for Glide to put a picture into the view. */
    public static Drawable shown(ImageView view) throws InterruptedException {
        // At most 50 rounds of 50 ms, about 2.5 s; Glide decodes off the main thread, so real
        // sleeping is needed as well as idling the looper.
        for (int i = 0; i < 50 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return view.getDrawable();
    }

    public static String snackbarText(Activity activity) {
        // Idling first lets a pending snackbar show; null means none is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.findViewById(R.id.snackbar_text);
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private Images() {
    }
}
