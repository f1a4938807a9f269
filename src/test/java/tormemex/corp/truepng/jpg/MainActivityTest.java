/*
 * Checks the app's main screen end to end under Robolectric: defaults written on first start, the
 * storage permission flow, opening the chooser, and compressing real image files into the output
 * folder. Most tests start the screen through Images.startMain and run compressions through
 * Images.compress, then read the list adapter, the written files and the snackbar. Output goes to
 * TruePng_Jpg under the fake storage unless a stored preference says otherwise, and each output
 * name gets the _1 suffix by default. The app and the test share the preferences file, so values
 * put into it change what the next started activity does.
 */
package tormemex.corp.truepng.jpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnedor.lib.filepicker.FileChooserMainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import tormemex.corp.truepng.jpg.results.OutputPaths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File storage;
    /**
     * Default output folder the app is expected to use under the fresh storage.
     */
    private File output;
    /**
     * The preferences file the app reads, opened by its name.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        storage = Images.storage();
        output = new File(storage, "TruePng_Jpg");
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsLayoutWritesAbsentDefaultsAndMakesTheFolder() throws Exception {
        // started as the launcher starts it, from the manifest
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent names the activity the manifest marks as launcher, so this also checks
        // the manifest wiring.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_tap_to_add).getVisibility());
        assertNotNull(activity.findViewById(R.id.listView));
        assertNotNull(activity.findViewById(R.id.fab));
        // RoboMenu collects the items that onCreateOptionsMenu inflates, without needing a real
        // action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int id : new int[]{R.id.add_images, R.id.action_share_all, R.id.action_settings, R.id.action_clear_all, R.id.action_close}) {
            assertNotNull(menu.findItem(id));
        }
        // OutputPaths.outputDir is static and set during startup, so it must equal the default
        // folder under the fresh storage.
        assertEquals(output.getPath(), OutputPaths.outputDir);
        assertEquals(OutputPaths.outputDir, preferences.getString("sp_output_directory", null));
        assertEquals("_1", preferences.getString("sp_file_rename_with", null));
        assertTrue(new File(OutputPaths.outputDir).isDirectory());

        // stored values stay; a folder that can't be made gives the "no storage" snackbar
        preferences.edit().putString("sp_file_rename_with", "_min")
                .putString("sp_output_directory", new File(storage, "missing/out").getPath()).apply();
        // A second start with the same launch intent reads what the edit above stored.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("_min", preferences.getString("sp_file_rename_with", null));
        assertEquals(activity.getString(R.string.sd_not_found), Images.snackbarText(activity));
    }

    @Test
    public void storagePermissionIsAskedExplainedAndAnswered() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The app asks with request code 10; the answers below reuse it so that
        // onRequestPermissionsResult takes them as replies to this request.
        assertEquals(10, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_grant), ShadowToast.getTextOfLatestToast());
        // An empty result array, as when the request is cancelled, counts as a denial.
        activity.onRequestPermissionsResult(10, request.requestedPermissions, new int[0]);
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        // after a denial the explanation comes first, and its button asks again
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the rationale flag set, no request is made until the dialog's button is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run before the new request is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pickOpensTheChooserForImagesOrTellsThatStorageIsMissing() {
        MainActivity activity = Images.startMain();
        shadowOf(activity).clickMenuItem(R.id.add_images);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The add_images menu item starts the chooser for result with request code 99, in
        // multiple-file mode.
        assertEquals(99, started.requestCode);
        assertEquals(FileChooserMainActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("in_select_multiple_files", started.intent.getStringExtra("in_mode"));
        // containsAll lets the filter carry more extensions than these four.
        assertTrue(Arrays.asList(started.intent.getStringArrayExtra("in_file_filter_extension"))
                .containsAll(Arrays.asList("jpg", "jpeg", "png", "bmp")));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.fab).performClick();
        // With storage unmounted the button starts nothing and only the snackbar appears.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.sd_not_found), Images.snackbarText(activity));
    }

    @Test
    public void compressesPngLosslesslyAndTheRestAsJpegIntoRows() throws Exception {
        File png = Images.write(new File(storage, "pics/cat.png"), "png", 120, 80);
        File jpg = Images.write(new File(storage, "pics/dog.jpg"), "jpg", 120, 80);
        File bmp = Images.write(new File(storage, "pics/bird.bmp"), "bmp", 120, 80);
        MainActivity activity = Images.startMain();

        Images.compress(activity, png, jpg, bmp);

        // An output keeps the source name, adds the default _1 suffix and keeps the extension.
        File pngOut = new File(output, "cat_1.png");
        BufferedImage before = ImageIO.read(png);
        BufferedImage after = ImageIO.read(pngOut);
        // Every pixel must match, and the varied pattern from Images.write makes this a real test
        // of lossless output.
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                assertEquals(before.getRGB(x, y), after.getRGB(x, y));
            }
        }
        // The bmp output keeps its .bmp name although its bytes are JPEG, as checked below.
        for (File out : new File[]{new File(output, "dog_1.jpg"), new File(output, "bird_1.bmp")}) {
            byte[] bytes = Files.readAllBytes(out.toPath());
            // The first two bytes are read low byte first, so the JPEG start marker FF D8 reads as
            // 0xD8FF.
            assertEquals("JPEG data", 0xD8FF, (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF));
            // A width of 120 shows the image was not scaled.
            assertEquals(120, ImageIO.read(out).getWidth());
        }

        ListView list = activity.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        // Rows follow the order the files were chosen in: row 0 is the png and row 2 the bmp.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(FileUtils.byteCountToDisplaySize(png.length()), text(row, R.id.tv_original1));
        assertEquals("(PNG)", text(row, R.id.tv_file_format));
        assertEquals(FileUtils.byteCountToDisplaySize(pngOut.length()), text(row, R.id.tv_compressed1));
        // Integer division: 1000 bytes in and 640 out gives 100 - 64 = 36, shown as "You save
        // 36.0%" with two spaces.
        assertEquals("You save  " + (100 - pngOut.length() * 100 / png.length()) + ".0%", text(row, R.id.tv_average));
        assertEquals("(BMP)", text(list.getAdapter().getView(2, null, list), R.id.tv_file_format));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tv_tap_to_add).getVisibility());
        // The progress dialog keeps its last message, the number of the last file out of all the
        // files chosen.
        assertEquals("Processing 3/3", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("3 files compressed", Images.snackbarText(activity));
    }

    @Test
    public void filesThatAreNoPictureAreSkipped() throws Exception {
        // a device's decoder gives no bitmap for them
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Both fakes carry an image extension, so only decoding, not the name, can rule them out.
        File fakeJpg = new File(storage, "fake.jpg");
        File fakePng = new File(storage, "fake.png");
        Files.write(fakeJpg.toPath(), "not a picture".getBytes());
        Files.write(fakePng.toPath(), "not a picture".getBytes());
        MainActivity main = Images.startMain();
        Images.compress(main, fakeJpg, fakePng, Images.write(new File(storage, "dog.jpg"), "jpg", 30, 30));
        // Only the real jpg gives a row, and the snackbar uses the singular for one file.
        assertEquals(1, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("1 file compressed", Images.snackbarText(main));
    }

    @Test
    public void aSecondRunAddsToTheListShownWhileItRuns() throws Exception {
        MainActivity main = Images.startMain();
        Images.compress(main, Images.write(new File(storage, "a.jpg"), "jpg", 30, 30));
        Images.compress(main, Images.write(new File(storage, "b.jpg"), "jpg", 30, 30));
        // The second run adds to the rows of the first instead of replacing them.
        assertEquals(2, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void oneResultIsShownAndShared() throws Exception {
        MainActivity main = Images.startMain();
        Images.compress(main, Images.write(new File(storage, "cat.png"), "png", 40, 40));
        ListView list = main.findViewById(R.id.listView);
        // Clicking a row opens the share screen with the output path, not the source path.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        String path = new File(output, "cat_1.png").getPath();
        assertEquals(path, intent.getStringExtra("in_clicked_image"));

        Activity_Share share = Robolectric.buildActivity(Activity_Share.class, intent).setup().get();
        // Images.shown waits for Glide, which loads the picture asynchronously.
        assertNotNull(Images.shown((ImageView) share.findViewById(R.id.imageView)));
        assertEquals(path, Images.snackbarText(share));
        // The snackbar's action opens a dialog whose message is the full path.
        share.findViewById(android.support.design.R.id.snackbar_action).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(path, ((TextView) info.findViewById(android.R.id.message)).getText().toString());

        share.findViewById(R.id.fab_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The share button starts a chooser that wraps the ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is offered through the app's content provider, with its path below external
        // storage, not as a file URI.
        assertEquals("content://tormemex.corp.truepng.jpg.provider/external/TruePng_Jpg/cat_1.png", uri.toString());

        shadowOf(share).clickMenuItem(android.R.id.home);
        assertTrue(share.isFinishing());
    }

    @Test
    public void shareAllSendsEveryOutputOrTellsThereIsNone() throws Exception {
        MainActivity main = Images.startMain();
        shadowOf(main).clickMenuItem(R.id.action_share_all);
        // With nothing compressed, no intent is started and the snackbar says so.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.cannot_share), Images.snackbarText(main));

        Images.compress(main, Images.write(new File(storage, "a.png"), "png", 30, 30),
                Images.write(new File(storage, "b.jpeg"), "jpg", 30, 30));
        shadowOf(main).clickMenuItem(R.id.action_share_all);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // There is one URI per output, in row order; b.jpeg keeps its .jpeg extension.
        assertEquals(Arrays.asList(
                Uri.parse("content://tormemex.corp.truepng.jpg.provider/external/TruePng_Jpg/a_1.png"),
                Uri.parse("content://tormemex.corp.truepng.jpg.provider/external/TruePng_Jpg/b_1.jpeg")), uris);
    }

    @Test
    public void clearAllRestartsAndCloseFinishes() {
        MainActivity main = Images.startMain();
        shadowOf(main).clickMenuItem(R.id.action_clear_all);
        // Clear all finishes the screen and starts a new MainActivity, so the list comes back
        // empty.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main = Images.startMain();
        shadowOf(main).clickMenuItem(R.id.action_close);
        assertTrue(main.isFinishing());
    }
}
