/*
 * Drives the file chooser activity under Robolectric against a fixed tree of real files, checking
 * what it lists in each mode and what it hands back. Each test starts the activity with extras
 * built by start, reads the grid through row and names, acts through tap and menu clicks, and
 * reads the answer with result. setUp rebuilds the tree for every test, so a test may delete from
 * it freely. Listings are compared by visible name, so the order the chooser sorts into is part of
 * what is checked.
 */
package com.evnedor.lib.filepicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tormemex.corp.truepng.jpg.Images;

@RunWith(RobolectricTestRunner.class)
public class FileChooserMainActivityTest {

    /**
     * Root of the fake external storage; every expected path is built under it with path.
     */
    private File storage;

    /** Folders, hidden entries, images of several extensions, another file and an empty folder. */
    @Before
    public void setUp() throws Exception {
        storage = Images.storage();
        Images.write(new File(storage, "Alpha/a.png"), "png", 8, 8);
        Images.write(new File(storage, "Alpha/b.jpg"), "jpg", 8, 8);
        Images.write(new File(storage, "Alpha/.h.png"), "png", 8, 8);
        Images.write(new File(storage, "Alpha/Inner/d.png"), "png", 8, 8);
        new File(storage, "Alpha/c.txt").createNewFile();
        Images.write(new File(storage, ".secret/e.png"), "png", 8, 8);
        new File(storage, "Beta").mkdirs();
        Images.write(new File(storage, "z.png"), "png", 8, 8);
        new File(storage, "n.txt").createNewFile();
    }

    /**
     * Turns plain words into chooser extras: "filter" limits files to png and jpg, "files first"
     * puts files before folders, and "single" makes one tap return one file. Words it does not
     * know are ignored, and setup() runs the activity through to resumed before it is returned.
     */
    private FileChooserMainActivity start(String mode, String... extras) {
        Intent intent = new Intent().putExtra("in_mode", mode);
        if (Arrays.asList(extras).contains("filter")) {
            intent.putExtra("in_file_filter_extension", new String[]{"png", "jpg"});
        }
        if (Arrays.asList(extras).contains("files first")) {
            intent.putExtra("in_show_files_first", true);
        }
        if (Arrays.asList(extras).contains("single")) {
            intent.putExtra("in_select_single_file", true);
        }
        return Robolectric.buildActivity(FileChooserMainActivity.class, intent).setup().get();
    }

    /** Lays the grid out and gives the row at that position. */
    private View row(FileChooserMainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The grid is measured to a fixed 1080 by 20000 so that every row of these small listings
        // is laid out and bound; a row off screen would have no view holder, and the lookup below
        // would throw.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 20000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first line of each row's name. */
    private List<String> names(FileChooserMainActivity activity) {
        List<String> names = new ArrayList<>();
        int count = ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // Only the first line is kept, so a name shown with more text below it still compares
            // as the bare file name.
            names.add(((TextView) row(activity, i).findViewById(R.id.fc_text_name)).getText().toString().split("\n")[0]);
        }
        return names;
    }

    private void tap(FileChooserMainActivity activity, String name, int view) {
        // A name not in the listing gives index -1, which has no view holder, so the test fails
        // with an exception instead of tapping the wrong row.
        row(activity, names(activity).indexOf(name)).findViewById(view).performClick();
    }

    private ArrayList<String> result(FileChooserMainActivity activity) {
        // Requires the chooser to have finished with result code 98 before the path list is read;
        // a missing list extra gives null.
        assertTrue(activity.isFinishing());
        assertEquals(98, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringArrayListExtra("in_selected_path");
    }

    private String path(String name) {
        return new File(storage, name).getPath();
    }

    @Test
    public void multipleFilesAreBrowsedFilteredCheckedAndReturned() {
        FileChooserMainActivity activity = start("in_select_multiple_files", "filter");
        // folders first, hidden entries left out; the first listing is not filtered
        assertEquals(Arrays.asList("Alpha", "Beta", "n.txt", "z.png"), names(activity));

        // Tapping the row's frame opens a folder; tapping its checkbox or radio button selects it
        // instead.
        tap(activity, "Alpha", R.id.fc_frame_layout);
        assertEquals(Arrays.asList("Inner", "a.png", "b.jpg"), names(activity));
        // Row 0 is the folder Inner, which gets no checkbox, while row 1, a.png, does.
        assertEquals(View.INVISIBLE, row(activity, 0).findViewById(R.id.fc_checkBox).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.fc_checkBox).getVisibility());

        // Done with nothing checked only shows a toast and keeps the chooser open.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.please_select_file), ShadowToast.getTextOfLatestToast());

        // back up: the filter now leaves n.txt out
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Arrays.asList("Alpha", "Beta", "z.png"), names(activity));
        tap(activity, "Alpha", R.id.fc_frame_layout);

        // Select all followed by deselect all leaves nothing checked, so only the checkbox tapped
        // afterwards is returned.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_deselect_all);
        tap(activity, "b.jpg", R.id.fc_checkBox);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals(Collections.singletonList(path("Alpha/b.jpg")), result(activity));
    }

    @Test
    public void selectAllTakesEveryFileAndCloseFinishes() {
        FileChooserMainActivity activity = start("in_select_multiple_files");
        tap(activity, "Alpha", R.id.fc_frame_layout);
        // without a filter every non-hidden file is listed
        assertEquals(Arrays.asList("Inner", "a.png", "b.jpg", "c.txt"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // Only files come back, in listing order; select all does not take the folder Inner.
        assertEquals(Arrays.asList(path("Alpha/a.png"), path("Alpha/b.jpg"), path("Alpha/c.txt")), result(activity));

        activity = start("in_select_multiple_files");
        // Close finishes the chooser as well; no result is checked for it here.
        shadowOf(activity).clickMenuItem(R.id.action_close);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filesFirstOrderAndTheEmptyFolderText() {
        FileChooserMainActivity activity = start("in_select_multiple_files", "files first");
        assertEquals(Arrays.asList("n.txt", "z.png", "Alpha", "Beta"), names(activity));
        View empty = activity.findViewById(R.id.tv_dir_is_empty);
        // The empty-folder text stays hidden while the listing has rows and shows once an empty
        // folder is opened.
        assertEquals(View.INVISIBLE, empty.getVisibility());

        tap(activity, "Beta", R.id.fc_frame_layout);
        assertEquals(Collections.emptyList(), names(activity));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void singleFileIsReturnedAtOnce() {
        FileChooserMainActivity activity = start("in_select_multiple_files", "single");
        // Tapping the picture, not the checkbox, answers at once, and the path comes back as one
        // string extra rather than a list.
        tap(activity, "z.png", R.id.fc_picture);
        assertTrue(activity.isFinishing());
        assertEquals(98, shadowOf(activity).getResultCode());
        assertEquals(path("z.png"), shadowOf(activity).getResultIntent().getStringExtra("in_selected_path"));
    }

    @Test
    public void oneFolderIsChosenByRadioOrByGoingIn() {
        FileChooserMainActivity activity = start("in_select_one_dir");
        List<String> names = names(activity);
        // Folder mode lists folders only; the names are sorted before comparing, so their order is
        // not part of the check.
        assertEquals(Arrays.asList("Alpha", "Beta"), names.stream().sorted().collect(java.util.stream.Collectors.toList()));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.fc_radioButton).getVisibility());
        tap(activity, "Beta", R.id.fc_radioButton);
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals(Collections.singletonList(path("Beta")), result(activity));

        activity = start("in_select_one_dir");
        // After going into Alpha, Done answers with Alpha/Inner, the only folder listed there,
        // with no radio button tapped.
        tap(activity, "Alpha", R.id.fc_frame_layout);
        assertEquals(Collections.singletonList("Inner"), names(activity));
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertEquals(Collections.singletonList(path("Alpha/Inner")), result(activity));
    }

    @Test
    public void foldersThatCannotBeListedAreShownWithoutACrash() throws Exception {
        // files mode: a folder gone since it was listed keeps its row until the view is left
        FileChooserMainActivity activity = start("in_select_multiple_files");
        // The deselect-all click is an action taken after the deletion; the rows still show Alpha
        // afterwards.
        FileUtils.deleteDirectory(new File(storage, "Alpha"));
        shadowOf(activity).clickMenuItem(R.id.action_deselect_all);
        assertEquals(Arrays.asList("Alpha", "Beta", "n.txt", "z.png"), names(activity));

        // folder mode: entering one that can't be listed leaves that folder to choose
        activity = start("in_select_one_dir");
        new File(storage, "Beta").delete();
        tap(activity, "Beta", R.id.fc_frame_layout);
        assertEquals(Collections.singletonList("Beta"), names(activity));

        // folder mode on storage that can't be listed starts with an empty grid
        ShadowEnvironment.setExternalStorageDirectory(new File(storage, "missing").toPath());
        // The storage root is pointed at a folder that does not exist, so the fresh chooser has
        // nothing to list.
        assertEquals(Collections.emptyList(), names(start("in_select_one_dir")));
    }

    @Test
    public void imageFoldersOpenANestedChooserWhoseSelectionIsPassedOn() {
        // Image mode lists folders that hold images, each name followed by its count in brackets;
        // z.png at the root is counted under the storage folder's own name.
        FileChooserMainActivity activity = start("in_select_multiple_image");
        List<String> names = names(activity);
        // folders that hold images, with their counts; the hidden one left out
        assertEquals(Arrays.asList("Alpha (3)", "Inner (1)", "storage (1)"),
                names.stream().sorted().collect(java.util.stream.Collectors.toList()));

        tap(activity, "Alpha (3)", R.id.fc_frame_layout);
        // A folder tap does not open the folder in place but starts a nested chooser for result,
        // passing the folder path as dir_path.
        ShadowActivity.IntentForResult nested = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(path("Alpha"), nested.intent.getStringExtra("dir_path"));

        // The nested chooser is built from the very intent the parent sent, and its grid shows
        // three entries.
        FileChooserMainActivity folder = Robolectric.buildActivity(FileChooserMainActivity.class, nested.intent).setup().get();
        RecyclerView grid = folder.findViewById(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
        row(folder, 0).findViewById(R.id.fc_checkBox).performClick();
        shadowOf(folder).clickMenuItem(R.id.action_done);
        // The nested chooser answers with result code 100, unlike the 98 the top-level chooser
        // gives.
        assertEquals(100, shadowOf(folder).getResultCode());
        Intent selection = shadowOf(folder).getResultIntent();
        assertEquals(1, selection.getStringArrayListExtra("in_selected_path").size());

        // Feeding that answer back makes the parent finish and pass the same path list on.
        shadowOf(activity).receiveResult(nested.intent, 100, selection);
        assertEquals(selection.getStringArrayListExtra("in_selected_path"), result(activity));
    }
}
