/*
 * Runs a grid-based picker that lets a caller choose one directory, one or more files, or several
 * images, and returns the chosen paths through the activity result. onCreate reads the mode and
 * options from the launching intent. It then fills the shared paths list from external storage, or
 * from the file system root when storage isn't mounted, and hands that list to FileAdapter, which
 * draws each row and refills the same list in place as the user opens folders. Picks are kept as
 * row indexes in selectedPositions, which checkboxes and radio buttons update and the Done menu
 * item turns back into paths. The image mode nests: tapping an album starts a fresh instance of
 * this activity for that folder, and onActivityResult forwards its answer and closes the parent.
 */
package com.evnedor.lib.filepicker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public class FileChooserMainActivity extends AppCompatActivity {
    private ActionBar supportActionBar;
    private RecyclerView.Adapter adapter;
    /**
     * Row data for the grid: full paths in directory and file modes and in the nested image view,
     * but bare folder names in the top-level image view. FileAdapter receives this same list
     * object as rowLabels, so adding to or clearing either name changes what the grid shows.
     */
    private List<String> paths;
    /**
     * Request code used when an album row starts a nested instance; onActivityResult only reacts
     * to answers carrying this code.
     */
    private int requestCode = 1;
    /**
     * Result code an image-mode instance sets from Done; a parent instance recognizes it in
     * onActivityResult and re-sends the data with 98, the code the other modes use directly.
     */
    private int resultCode = 100;
    private String tag = "FileChooserMainActivity";
    /**
     * Directory whose contents are on screen; the navigation handlers move it to a child or to the
     * parent.
     */
    private File currentDir;
    private List<File> files;
    /**
     * Indexes into paths of the rows the user has picked, in the order they were picked, which is
     * also the order Done returns them in. It stays null until the FileAdapter constructor creates
     * it at the end of onCreate, so nothing may read it earlier.
     */
    private List<Integer> selectedPositions;
    /**
     * Menu chosen by onCreate for the current mode and inflated later by onCreateOptionsMenu, so
     * it must be set before the first menu build.
     */
    private int menuResId = R.menu.file_chooser_menu_main;

    /**
     * Grid column count; onCreate replaces it per mode (3 for directories, 4 for files, 2 or 3 for
     * images) before the layout manager is built.
     */
    private int spanCount = 2;
    /**
     * Count of preview-eligible or filter-matching files seen since the last reset;
     * onPrepareOptionsMenu enables the select-all items when it is positive and then zeroes it.
     */
    private int imageCount = 0;
    /**
     * Stays empty unless the intent names one of the three recognized modes; with an empty mode
     * none of the branches below fills the grid.
     */
    private String mode = "";
    /**
     * Extensions are compared without a leading dot; an empty array means no filter.
     */
    private String[] filterExtensions = new String[]{};
    private boolean singleFile = false;

    private boolean hasExtensionFilter() {
        return filterExtensions.length > 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the nested image picker's answer is handled: it returns resultCode 100 with data,
        // and this instance re-sends that same intent with 98 and closes, so the caller receives
        // one result. A cancel, with no data or another code, leaves this screen open.
        if (requestCode == this.requestCode && resultCode == this.resultCode && data != null) {
            Log.i(tag, "onActivityResult()");
            this.setResult(98, data);
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_chooser_activity_main);

        supportActionBar = getSupportActionBar();

        // Each of the three accepted strings is copied into mode; any other value keeps the empty
        // default.
        if (this.getIntent().hasExtra("in_mode")) {
            String mode = this.getIntent().getStringExtra("in_mode");
            if (mode.equals("in_select_multiple_image")) {
                this.mode = mode;
            }
            if (mode.equals("in_select_one_dir")) {
                this.mode = mode;
            }
            if (mode.equals("in_select_multiple_files")) {
                this.mode = mode;
            }
        }

        // Read only by file mode, where it swaps in a one-file menu and lets a tap on a file's
        // picture return at once.
        if (this.getIntent().hasExtra("in_select_single_file")) {
            singleFile = this.getIntent().getBooleanExtra("in_select_single_file", false);
        }

        if (this.getIntent().hasExtra("in_file_filter_extension")) {
            filterExtensions = this.getIntent().getStringArrayExtra("in_file_filter_extension");
        }

        // The up arrow is offered at start only in directory and file modes; the top-level image
        // view has nothing to go back to, and the nested image view enables it itself further
        // down.
        if (this.getSupportActionBar() != null && (this.mode.equals("in_select_one_dir") || this.mode.equals("in_select_multiple_files"))) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Start at external storage when it is mounted, otherwise at the file system root.
        currentDir = new File("/");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            currentDir = Environment.getExternalStorageDirectory();
        }

        // get list of folders only
        if (this.mode.equals("in_select_one_dir")) {
            // The file filter rejects every plain file while DirectoryFileFilter recurses into
            // every folder, so this walks the whole tree below currentDir and gathers only
            // directories.
            files = (List<File>) FileUtils.listFilesAndDirs(currentDir, new NotFileFilter(TrueFileFilter.INSTANCE), DirectoryFileFilter.DIRECTORY);
        }

        if (this.mode.equals("in_select_multiple_image")) {
            // Default image extensions, used only when the caller supplied none.
            String[] allowedFileExtension = new String[]{"jpg", "jpeg", "png", "bmp", "gif"};
            if (!hasExtensionFilter()) {
                filterExtensions = allowedFileExtension;
            }
            // Recursive search for every matching file anywhere below currentDir; the album
            // grouping further down reduces this to one row per folder.
            files = (List<File>) FileUtils.listFiles(currentDir, filterExtensions, true);
        }

        // For a storage root such as /storage/emulated/0 the subtitle reads /storage/emulated/ and
        // the title 0.
        supportActionBar.setSubtitle(currentDir.getParent() + "/");
        setTitle(currentDir.getName());

        paths = new ArrayList<String>();
        List<String> thumbnailPathList = new ArrayList<String>();
        List<String> dirPathList = new ArrayList<>();
        // These three lists run parallel to paths in the top-level image view: entry i holds the
        // folder path, matching-file count and thumbnail for album row i. Other modes leave them
        // empty.
        List<Integer> rowCountList = new ArrayList<Integer>();

        FileFilter directoryFileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        if (this.mode.equals("in_select_one_dir")) {
            spanCount = 3;
            menuResId = R.menu.file_chooser_menu_select_single_dir;
            // listFiles returns null when the folder can't be read, which leaves the grid empty.
            File[] filesList = currentDir.listFiles(directoryFileFilter);
            if (filesList != null) {
                for (File file : filesList) {
                    if (!file.getName().startsWith(".")) { //remove hidden folders from view
                        paths.add(file.getPath());
                    }
                }
            }
        }
        if (this.mode.equals("in_select_multiple_files")) {
            spanCount = 4;
            menuResId = R.menu.file_chooser_menu_file;
            // One-file selection only swaps in a different menu here; the pick itself happens on a
            // tap inside FileAdapter.
            if (singleFile) {
                menuResId = R.menu.file_chooser_menu_select_single_file;
            }

            File[] filesList = currentDir.listFiles();
            if (filesList != null) {
                Arrays.sort(filesList, fileSorter);
                for (File file : filesList) {
                    if (!file.getName().startsWith(".")) { //remove hidden folders from view
                        paths.add(file.getPath());
                    }
                }
            }
        }
        if (this.mode.equals("in_select_multiple_image")) {
            // A dir_path extra marks the nested album view started from an album row: it lists
            // that one folder's matching files, not recursively, as full paths.
            if (this.getIntent().hasExtra("dir_path")) {
                Log.v(tag, "has extra...");
                menuResId = R.menu.file_chooser_menu_file;
                String dirPath = this.getIntent().getStringExtra("dir_path");
                File dir = new File(dirPath);
                List<File> filesList = (List<File>) FileUtils.listFiles(dir, filterExtensions, false);
                for (File file : filesList) {
                    paths.add(file.getPath());
                }
                spanCount = 3;
                // Title shows the folder and how many rows it got, e.g. Camera (12).
                setTitle(dir.getName() + " (" + paths.size() + ")");
                if (this.getSupportActionBar() != null) {
                    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    this.getSupportActionBar().setHomeButtonEnabled(true);
                }
                this.mode = "in_select_multiple_image";

            } else {
                Log.v(tag, "no extra...");
                menuResId = R.menu.file_chooser_menu_main;

                // Groups the recursive results into albums. A folder is added only the first time
                // its name appears, so two folders with the same name in different places share
                // one row, the first one met; folders whose names start with a dot are skipped.
                for (File file : files) {
                    File dir = new File(file.getParent());
                    if (!paths.contains(dir.getName()) && !dir.getName().startsWith(".")) {
                        paths.add(dir.getName());
                        dirPathList.add(dir.getPath());

                        // Counts only the folder's own matching files, not those in its
                        // subfolders. The folder holds at least the file that led here, so get(0)
                        // has an element to use as the thumbnail.
                        List<File> filesList = (List<File>) FileUtils.listFiles(dir, filterExtensions, false);
                        int count = filesList.size();
                        rowCountList.add(count);
                        thumbnailPathList.add(filesList.get(0).toString());
                    }
                }
                spanCount = 2;
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The grid shape depends on the spanCount chosen above, so this must run after the mode
        // branches.
        GridLayoutManager layoutManager = new GridLayoutManager(this, spanCount);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the paths list itself rather than a copy, and its constructor creates
        // selectedPositions.
        adapter = new FileAdapter(this, paths, thumbnailPathList, rowCountList, dirPathList);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(menuResId, menu);
        return true;
    }

    /**
     * Sort folders before files (files first when requested), then by path
     */
    Comparator fileSorter = new Comparator() {
        // Default return values: a directory compared with a file returns -1, so folders sort
        // ahead of files.
        int fileFirst = 1;
        int dirFirst = -1;

        public int compare(Object f1, Object f2) {
            // The intent is read on every comparison; once files-first is asked for, both fields
            // are flipped and stay flipped for this activity's life.
            if (getIntent().hasExtra("in_show_files_first")) {
                boolean choice = getIntent().getBooleanExtra("in_show_files_first", false);
                if (choice) {
                    fileFirst = -1; // reverse the order
                    dirFirst = 1;
                }
            }

            // Mixed pairs are ordered by type alone; two directories or two files fall through to
            // File.compareTo, which compares the path strings, e.g. /sdcard/Music before
            // /sdcard/Pictures.
            if (
                    ((File) f1).isDirectory() && !((File) f2).isDirectory()
                    )
                return dirFirst;
            else if (
                    !((File) f1).isDirectory() && ((File) f2).isDirectory()
                    )
                return fileFirst;
            else
                return ((File) f1).compareTo((File) f2);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow walks toward the root; what it rebuilds depends on the mode.
        if (id == android.R.id.home) {
            if (mode.equals("in_select_one_dir")) {
                // The title is taken from the parent before currentDir moves to it.
                setTitle(currentDir.getParentFile().getName());
                FileFilter directoryFileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };

                currentDir = new File(currentDir.getParent());
                // Reaching the root closes the picker instead of listing /, and a parent that
                // can't be read closes it too.
                if (!currentDir.getPath().equals("/")) {
                    File[] filesList = currentDir.listFiles(directoryFileFilter);
                    paths.clear();
                    if (filesList != null) {
                        for (File file : filesList) {
                            if (!file.getName().startsWith(".")) { //remove hidden folders from view
                                paths.add(file.getPath());
                            }
                        }
                        // The adapter reads this same list, so notifying it redraws the parent's
                        // folders.
                        adapter.notifyDataSetChanged();
                    } else {
                        this.finish();
                    }
                } else {
                    this.finish();
                }
            }

            if (mode.equals("in_select_multiple_files")) {
                // clear selected file paths before going back
                selectedPositions.clear();

                // check if current directory has name, if none then close this activity
                if (!TextUtils.isEmpty(currentDir.getName())) {
                    currentDir = new File(currentDir.getParent());
                } else {
                    this.finish();
                }

                // if the directory can't be listed, close at root or show its parent
                File[] filesList = currentDir.listFiles();
                // If the new directory can be read, its subtitle, title and rows are rebuilt; if
                // not, the root closes the picker and any other folder is shown as a single row
                // holding its parent's path.
                if (filesList != null) {
                    supportActionBar.setSubtitle(currentDir.getParent() + "/");
                    setTitle(currentDir.getName());

                    filesList = currentDir.listFiles();
                    paths.clear();

                    if (filesList.length > 0) {
                        Arrays.sort(filesList, fileSorter);
                        for (File file : filesList) {
                            if (!file.getName().startsWith(".")) { //remove hidden folders from view
                                // Folders always pass; a file is kept when its extension equals
                                // one filter entry exactly, e.g. photo.png stays under the filter
                                // png while photo.PNG does not.
                                if (hasExtensionFilter() && file.isFile()) {
                                    for (String fileExtension : filterExtensions) {
                                        if (FilenameUtils.getExtension(file.getPath()).equals(fileExtension)) {
                                            paths.add(file.getPath());
                                        }
                                    }
                                } else {
                                    paths.add(file.getPath());
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else if (currentDir.getPath().equals("/")) {
                    this.finish();
                } else {
                    // The single row is an ordinary folder row, so tapping it opens that parent.
                    supportActionBar.setSubtitle(currentDir.getParent() + "/");
                    setTitle(currentDir.getName());

                    paths.clear();
                    paths.add(currentDir.getParent());
                    adapter.notifyDataSetChanged();
                }
            }

            // Up in either image view just closes this instance, returning to the album grid or to
            // the caller.
            if (mode.equals("in_select_multiple_image")) {
                this.finish();
            }
        }


        // Turns the selected indexes back into paths from the current list, in selection order,
        // e.g. picking rows 3 then 1 returns paths[3] then paths[1] as an ArrayList of strings.
        if (id == R.id.action_done) {
            ArrayList output = new ArrayList();
            for (int i = 0; i < selectedPositions.size(); i++) {
                Log.d(tag, "Done: " + paths.get(selectedPositions.get(i)));
                output.add(paths.get(selectedPositions.get(i)));
            }
            // With nothing chosen the picker stays open and only shows a hint.
            if (output.size() == 0) {
                Toast.makeText(this, R.string.please_select_file, Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("in_selected_path", output);
                // Directory and file modes answer with 98 directly; the image mode uses resultCode
                // so a parent image instance can catch and forward it.
                if (mode.equals("in_select_one_dir")) {
                    this.setResult(98, intent);
                }
                if (mode.equals("in_select_multiple_image")) {
                    this.setResult(resultCode, intent);
                }
                if (mode.equals("in_select_multiple_files")) {
                    this.setResult(98, intent);
                }
                this.finish();
            }
            return true;
        }

        // Image mode selects every row; file mode selects only plain files, so folder rows stay
        // unchecked.
        if (id == R.id.action_select_all) {
            selectedPositions.clear();
            if (mode.equals("in_select_multiple_image")) {
                for (int i = 0; i < paths.size(); i++) {
                    selectedPositions.add(i);
                }
            }
            if (mode.equals("in_select_multiple_files")) {
                selectedPositions.clear();

                for (int i = 0; i < paths.size(); i++) {
                    File file = new File(paths.get(i));
                    if (file.isFile()) {
                        selectedPositions.add(i);
                    }
                }
            }

            // Rebinding re-reads selectedPositions, which redraws every checkbox and highlight.
            adapter.notifyDataSetChanged();
            return true;
        }

        if (id == R.id.action_deselect_all) {
            selectedPositions.clear();
            adapter.notifyDataSetChanged();
            return true;
        }

        if (id == R.id.action_close) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enables the select-all pair when previews or filtered files were counted since the last
        // menu build, then resets the counter so the next build starts from zero.
        if (imageCount > 0) {
            // Enable select all menus when previews were shown
            menu.findItem(R.id.action_select_all).setEnabled(true);
            menu.findItem(R.id.action_deselect_all).setEnabled(true);
            imageCount = 0;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds each entry of the shared list to a grid cell and, in directory and file modes, handles
     * folder taps by refilling that same list in place. Its three parallel lists are read only by
     * the top-level image view.
     */
    class FileAdapter extends RecyclerView.Adapter {
        private Context context;
        /**
         * Row whose radio button is checked in directory mode; starts at 0, so the first folder is
         * the default choice.
         */
        private int selectedRadio;
        /**
         * Same list object as the activity's paths.
         */
        private List<String> rowLabels;
        private List<String> thumbnailPaths;
        private List<Integer> rowCounts;
        private List<String> dirPaths;
        /**
         * Message shown when a folder opened in file mode leaves no rows.
         */
        private TextView emptyView = findViewById(R.id.tv_dir_is_empty);

        FileAdapter(Context context, List<String> rowLabels, List<String> thumbnailPaths, List<Integer> rowCounts, List<String> dirPaths) {
            this.context = context;
            this.rowLabels = rowLabels;
            this.thumbnailPaths = thumbnailPaths;
            this.rowCounts = rowCounts;
            this.dirPaths = dirPaths;
            // Creates the activity's selection list; every reader of selectedPositions depends on
            // this having run.
            selectedPositions = new ArrayList<>();
        }

        @Override
        public int getItemCount() {
            return this.rowLabels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // All rows share one cell layout, whatever the view type.
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindRow((ItemViewHolder) viewHolder, i);
        }

        public void bindRow(final ItemViewHolder holder, final int position) {
            // Any row being bound means the list isn't empty, so the message is hidden; it stays
            // up only while no row is bound.
            emptyView.setVisibility(View.INVISIBLE);
            if (mode.equals("in_select_one_dir")) {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.radioButton.setVisibility(View.VISIBLE);

                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(new File(rowLabels.get(position)).getName());
                holder.rowCountText.setVisibility(View.INVISIBLE);
                holder.picture.setImageResource(R.drawable.ic_fc_folder_yellow);

                // With nothing chosen yet, row 0 is recorded as selected, so Done returns the
                // first folder even if the user never taps a radio button.
                if (selectedPositions.isEmpty()) {
                    selectedPositions.add(0);
                    holder.radioButton.setChecked(true);
                }
                // Holders are recycled, so the checked state is set from selectedRadio on every
                // bind rather than left over from a previous row.
                holder.radioButton.setChecked(position == selectedRadio);
                holder.radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position != selectedRadio) {
                            // clear selectedPositions to prevent more than 1 item can be selected when using radio button mode
                            selectedPositions.clear();

                            selectedRadio = position;
                            selectedPositions.add(selectedRadio);
                            notifyDataSetChanged();
                        }
                    }
                });

                holder.frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FileFilter directoryFileFilter = new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return file.isDirectory();
                            }
                        };
                        // The tapped folder becomes currentDir and its subfolders replace the
                        // rows; position is this row's index in the list as it was when it was
                        // bound.
                        currentDir = new File(paths.get(position));
                        setTitle(currentDir.getName());
                        File[] filesList = currentDir.listFiles(directoryFileFilter);
                        rowLabels.clear();

                        // When a folder has no subfolders or can't be listed, the folder itself
                        // becomes the only row so it can still be chosen. If every subfolder is
                        // hidden, no rows remain.
                        if (filesList == null || filesList.length == 0) {
                            rowLabels.add(currentDir.getPath());
                        } else {
                            for (File file : filesList) {
                                if (!file.getName().startsWith(".")) { //remove hidden folders from view
                                    rowLabels.add(file.getPath());
                                }
                            }
                        }
                        // The new list starts with its first row chosen, matching the default in
                        // the bind above.
                        selectedRadio = 0;
                        selectedPositions.clear();
                        selectedPositions.add(0);
                        notifyDataSetChanged();
                    }
                });
            }

            if (mode.equals("in_select_multiple_files")) {
                holder.radioButton.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.nameText.setVisibility(View.VISIBLE);

                // Folders show their bare name; file rows overwrite this text below with a
                // shortened name and a size.
                String folderName = new File(rowLabels.get(position)).getName();
                holder.nameText.setText(folderName);

                holder.rowCountText.setVisibility(View.INVISIBLE);
                File file = new File(rowLabels.get(position));
                if (file.isFile()) {
                    String fileSize = FileUtils.byteCountToDisplaySize(file.length());
                    String fileName = new File(rowLabels.get(position)).getName();
                    String fileExtension = FilenameUtils.getExtension(fileName);
                    String fileNameWithSize = fileName + "\n" + fileSize;

                    // Long names are cut to eight characters plus the extension, e.g.
                    // holiday_photo.jpg of 2048 bytes shows holiday_..jpg over 2 KB.
                    if (fileName.length() > 8) {
                        fileNameWithSize = fileName.substring(0, 8) + ".." + fileExtension + "\n" + fileSize;
                    }

                    holder.nameText.setText(fileNameWithSize);
                    holder.picture.setImageResource(R.drawable.ic_fc_file);

                    // In single-file mode a tap on the picture ends the picker at once, returning
                    // that one path as a plain string extra rather than the list Done sends.
                    if (singleFile) {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                        holder.picture.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra("in_selected_path", rowLabels.get(position));
                                FileChooserMainActivity.this.setResult(98, intent);
                                FileChooserMainActivity.this.finish();
                            }
                        });
                    } else {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }

                    // show image preview for images files
                    // if have extension filter, show image preview only for extension filter, and vice versa
                    if (!hasExtensionFilter()) {
                        String[] allowedFileExtension = new String[]{"jpg", "jpeg", "png", "bmp", "gif"};
                        for (String extension : allowedFileExtension) {
                            // Each matching file counts toward imageCount, which lets
                            // onPrepareOptionsMenu enable select-all at the next menu build.
                            if (FilenameUtils.getExtension(file.getPath()).equals(extension)) {
                                imageCount++;
                                Glide.with(context).load(file).into(holder.picture);
                            }
                        }
                    } else {
                        for (String extension : filterExtensions) {
                            if (FilenameUtils.getExtension(file.getPath()).equals(extension)) {
                                imageCount++;
                                Glide.with(context).load(file).into(holder.picture);
                            }
                        }
                    }
                    // File rows need two lines for name and size; folder rows are held to one.
                    holder.nameText.setMaxLines(Integer.MAX_VALUE);
                } else {
                    holder.nameText.setLines(1);
                    holder.picture.setImageResource(R.drawable.ic_fc_folder_yellow);

                    // With a filter the badge counts the folder's own files that pass
                    // extensionFilter; without one it counts non-hidden entries minus subfolders,
                    // e.g. 5 visible entries of which 2 are folders gives 3. A folder that can't
                    // be read counts 0 and shows no badge.
                    int fileCount = 0;
                    if (hasExtensionFilter()) {
                        fileCount = file.listFiles(extensionFilter) != null ? file.listFiles(extensionFilter).length : 0;
                    } else {
                        FileFilter visibleFileFilter = new FileFilter() {
                            @Override
                            public boolean accept(File file) {
                                return !file.isHidden();
                            }
                        };
                        File[] filesList = file.listFiles(visibleFileFilter) != null ? file.listFiles(visibleFileFilter) : new File[0];

                        int dirCount = 0;
                        for (File tmpFile : filesList) {
                            if (tmpFile.isDirectory()) {
                                dirCount++;
                            }
                        }
                        fileCount = filesList.length - dirCount;
                    }

                    if (fileCount > 0) {
                        holder.rowCountText.setVisibility(View.VISIBLE);
                        holder.rowCountText.setText(String.valueOf(fileCount));
                    }
                }


                // Recycled holders may carry another row's check and highlight, so both are
                // cleared here and restored from selectedPositions below.
                holder.checkBox.setChecked(false);
                holder.frameLayout.setBackgroundResource(0);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (holder.checkBox.isChecked()) {
                            selectedPositions.add(position);
                            holder.frameLayout.setBackgroundResource(R.color.colorAccent);
                        } else {
                            // indexOf finds where this row's index sits and remove(int) drops that
                            // slot; passing position itself would remove by slot number, not by
                            // value.
                            int p = selectedPositions.indexOf(position);
                            selectedPositions.remove(p);
                            Log.i(tag, "onClick: " + p);
                            holder.frameLayout.setBackgroundResource(0);
                        }
                    }
                });
                if (selectedPositions.contains(position)) {
                    holder.checkBox.setChecked(true);
                    holder.frameLayout.setBackgroundResource(R.color.colorAccent);
                }
                holder.frameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // paths and rowLabels are one list, so this reads the tapped row; only
                        // folders rebuild the grid, and a tap on a file changes no rows.
                        currentDir = new File(paths.get(position));
                        imageCount = 0; // reset image count every time frameLayout clicked

                        if (currentDir.isDirectory()) {

                            String currentDirPath = currentDir.getParent();
                            supportActionBar.setSubtitle(currentDirPath + "/");
                            setTitle(currentDir.getName());

                            // Rows are rebuilt from the folder's sorted contents: names starting
                            // with a dot are skipped, folders always stay, and with a filter only
                            // files whose extension matches an entry are kept and counted in
                            // imageCount.
                            File[] filesList = currentDir.listFiles();
                            rowLabels.clear();
                            if (filesList != null) {
                                Arrays.sort(filesList, fileSorter);
                                for (File file : filesList) {
                                    if (!file.getName().startsWith(".")) { //remove hidden folders from view
                                        if (file.isFile()) {
                                            if (hasExtensionFilter()) {
                                                for (String fileExtension : filterExtensions) {
                                                    if (FilenameUtils.getExtension(file.getPath()).equals(fileExtension)) {
                                                        rowLabels.add(file.getPath());
                                                        imageCount++;
                                                    }
                                                }
                                            } else {
                                                // paths is the same list as rowLabels, so this adds
                                                // the row just as the filtered branch does.
                                                paths.add(file.getPath());
                                            }
                                        } else {
                                            rowLabels.add(file.getPath());
                                        }
                                    }
                                }
                                // With no rows no bind will hide the message, so it stays visible.
                                if (rowLabels.isEmpty()) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                                // clear selectedPositions to prevent select more than 1 item when switching to new folder
                                selectedRadio = 0;
                                selectedPositions.clear();
                                notifyDataSetChanged();
                                // update select all/deselect all menu when changing folder
                                // to prevent if there are no files within current folder
                                invalidateOptionsMenu();
                            } else { // handle folders that can't be listed
                                // For a folder that can't be read, the rows, already cleared
                                // above, become just the storage root when it is mounted, giving a
                                // way back; otherwise the grid is left empty.
                                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                    paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
                                }
                                selectedPositions.clear();
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            if (mode.equals("in_select_multiple_image")) {
                // A row that is an existing file belongs to the nested album view, where rows are
                // full paths; otherwise the row is an album name and the parallel lists supply its
                // thumbnail, count and folder path.
                if (new File(rowLabels.get(position)).isFile()) {
                    Glide.with(context).load(new File(rowLabels.get(position))).into(holder.picture);
                    holder.rowCountText.setVisibility(View.INVISIBLE);
                    holder.nameText.setVisibility(View.INVISIBLE);
                    holder.radioButton.setVisibility(View.INVISIBLE);
                    holder.checkBox.setChecked(false);
                    holder.frameLayout.setBackgroundResource(0);
                    holder.checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.checkBox.isChecked()) {
                                selectedPositions.add(position);
                                holder.frameLayout.setBackgroundResource(R.color.colorAccent);
                            } else {
                                // Integer.valueOf picks the remove(Object) overload, dropping the
                                // value rather than the slot at that index.
                                selectedPositions.remove(Integer.valueOf(position));
                                holder.frameLayout.setBackgroundResource(0);
                            }
                        }
                    });
                    if (selectedPositions.contains(position)) {
                        holder.checkBox.setChecked(true);
                        holder.frameLayout.setBackgroundResource(R.color.colorAccent);
                    }
                } else {
                    Glide.with(context).load(new File(thumbnailPaths.get(position))).into(holder.picture);
                    holder.nameText.setVisibility(View.VISIBLE);
                    // Shows e.g. Camera (12) from the album name and the matching-file count
                    // gathered in onCreate.
                    String folderName = rowLabels.get(position) + " (" + rowCounts.get(position) + ")";
                    holder.nameText.setText(folderName);
                    holder.checkBox.setVisibility(View.INVISIBLE);
                    holder.radioButton.setVisibility(View.INVISIBLE);
                    holder.frameLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens a new instance for this album with the same filters; its Done
                            // result comes back to onActivityResult here through requestCode.
                            Intent intent = new Intent(context, FileChooserMainActivity.class);
                            intent.putExtra("dir_path", dirPaths.get(position));
                            intent.putExtra("in_mode", "in_select_multiple_image");
                            intent.putExtra("in_file_filter_extension", filterExtensions);
                            FileChooserMainActivity.this.startActivityForResult(intent, requestCode);
                            holder.checkBox.setChecked(true);
                        }
                    });
                }
            }
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView adds the cell to the parent itself.
            View view = LayoutInflater.from(this.context).inflate(R.layout.file_chooser_row_grid, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Keeps the views of one grid cell so binding doesn't search the layout each time.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView nameText, rowCountText;
            SquareImageView picture;
            CheckBox checkBox;
            FrameLayout frameLayout;
            RadioButton radioButton;

            ItemViewHolder(View view) {
                super(view);

                nameText = view.findViewById(R.id.fc_text_name);
                frameLayout = view.findViewById(R.id.fc_frame_layout);
                picture = view.findViewById(R.id.fc_picture);
                checkBox = view.findViewById(R.id.fc_checkBox);
                radioButton = view.findViewById(R.id.fc_radioButton);
                rowCountText = view.findViewById(R.id.fc_text_row_count);
            }
        }

        /**
         * Accepts only plain files whose extension, the text after the last dot, equals one entry
         * exactly; case counts, so a.JPG fails the filter jpg.
         */
        FileFilter extensionFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                boolean accept = false;
                if (pathname.isFile()) {
                    for (String fileExtension : filterExtensions) {
                        if (FilenameUtils.getExtension(pathname.getPath()).equals(fileExtension)) {
                            accept = true;
                        }
                    }
                }
                return accept;
            }
        };
    }
}
