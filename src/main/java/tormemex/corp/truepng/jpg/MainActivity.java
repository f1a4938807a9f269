/*
 * Lets the user pick images, compresses each one into an output folder and lists the results with
 * their size savings. onCreate prepares preferences and the output folder; the button or menu then
 * opens the file picker, whose result in onActivityResult fills selectedPaths and starts a
 * CompressTask. That task writes each output on a background thread, appending to outputPaths and
 * images in step, and calls showResults when done. Because both lists grow together, a row's
 * position indexes the matching output path for sharing. Stored preferences supply the output
 * directory and the suffix added to each file name.
 */
package tormemex.corp.truepng.jpg;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnedor.lib.filepicker.FileChooserMainActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tormemex.corp.truepng.jpg.results.OutputPaths;
import tormemex.corp.truepng.jpg.results.ResultAdapter;
import tormemex.corp.truepng.jpg.results.ResultItem;

public class MainActivity extends AppCompatActivity {

    private String tag = "MainActivity";
    private CoordinatorLayout coordinatorLayout;
    private ProgressDialog progressDialog;
    /**
     * One ResultItem per output that was written, appended in the same loop iteration as
     * outputPaths, so the two lists keep equal length and matching order.
     */
    private ArrayList<ResultItem> images = new ArrayList<ResultItem>();
    /**
     * Replaced on each picker result; CompressTask reads it both for its loop and for the progress
     * total.
     */
    private ArrayList<String> selectedPaths = new ArrayList<String>();
    /**
     * Grows across runs in this activity instance; it is emptied only by the recreation that the
     * clear-all menu item triggers.
     */
    private ArrayList<String> outputPaths = new ArrayList<String>();
    private SharedPreferences preferences;

    static {
        // The native library has to be loaded before png() is called; the static block runs once
        // when the class is first loaded.
        System.loadLibrary("icompress");
    }

    private String percentReduction(long source, long target) {
        // Long division truncates before widening to double. Example: source 1000 bytes and target
        // 333 give 33300 / 1000 = 33, so "67.0%"; target 1200 gives 120, so "-20.0%".
        double val = target * 100 / source;
        return 100 - val + "%";
    }

    /*
      Storage Permission handling methods()
     */
    private boolean hasStoragePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    //Request External Storage Permission
    private void requestStoragePermission() {

        // If the user has denied before, a dialog explains first and the request is made only from
        // its positive button. Both branches use request code 10, which onRequestPermissionsResult
        // checks.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.permission_denied));
            builder.setMessage(getString(R.string.permission_details));
            builder.setPositiveButton(getString(R.string.grant_permission), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this, new
                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
        }
    }

    // Opens the In-App File manager to select multiple Images from.
    private void openFilePicker() {

        // The picker is launched only when external storage is mounted; request code 99 is what
        // onActivityResult matches.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent i = new Intent(MainActivity.this, FileChooserMainActivity.class);
            //To select multiple Files , put the key value as  "in_select_multiple_files".
            i.putExtra("in_mode", "in_select_multiple_files");
            //String array to extension filter.
            String filterList[] = {"jpg", "JPG", "jpeg", "JPEG", "png", "PNG", "bmp", "BMP"};
            i.putExtra("in_file_filter_extension", filterList);
            startActivityForResult(i, 99);
        } else {
            Snackbar.make(coordinatorLayout, getString(R.string.sd_not_found), Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();
        }

    }

    private void showResults() {
        TextView textView = findViewById(R.id.tv_tap_to_add);
        // Hides the empty-list prompt once there are results to show.
        textView.setVisibility(View.INVISIBLE);

        // The adapter gets a copy, so a later run can add to images without changing the list shown.
        ResultAdapter resultAdapter = new ResultAdapter(this, new ArrayList<ResultItem>(images));
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(resultAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Directly launch Activity_Share class.
                Intent share = new Intent(getApplicationContext(), Activity_Share.class);
                // position indexes outputPaths because the rows come from images, which is
                // appended in step with outputPaths.
                share.putExtra("in_clicked_image", outputPaths.get(position));
                startActivity(share);

            }
        });
    }

    /**
     * Has to run before openFilePicker can show its Snackbar, because coordinatorLayout is looked
     * up here.
     */
    private void setupOutputDirectory() {
        //Setting Coordinator Layout
        coordinatorLayout = findViewById(R.id.main_coordinator_layout);

        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Defaults are written only when a key is absent, so values stored earlier survive
        // restarts.
        if (!preferences.contains("sp_output_directory"))
        {
            editor.putString("sp_output_directory", OutputPaths.outputDir);
        }

        if (!preferences.contains("sp_file_rename_with")) {
            editor.putString("sp_file_rename_with", "_1");
        }
        // apply writes to disk asynchronously, but the in-memory preferences already hold the
        // edit, so the getString below sees the defaults.
        editor.apply();

        File file = new File(preferences.getString("sp_output_directory", OutputPaths.outputDir));
        // mkdir creates only the last folder level; if a parent is missing it returns false and
        // the Snackbar reports it.
        boolean result = file.exists() || file.mkdir();
        if (!result) {
            Snackbar.make(coordinatorLayout, getString(R.string.sd_not_found), Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();
        }
    }

    /**
     * A native method that is implemented by the 'icompress' native library,
     * which is packaged with this application.
     */
    private native int png(String source, String destination);


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Paths of the selected images will be returned.
        if (requestCode == 99 && resultCode == 98 && data != null) {
            // Reached only for the picker's request code 99 with result code 98 and non-null data.
            ArrayList<String> returnedValues = data.getStringArrayListExtra("in_selected_path");
            // Cleared so only the latest selection is compressed; earlier outputs stay in
            // outputPaths and images.
            selectedPaths.clear();
            for (String s : returnedValues) {
                Log.d(tag, "onActivityResult() returned: " + s);
                selectedPaths.add(s);
            }

            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user waits for the whole batch; CompressTask dismisses it in
            // onPostExecute.
            progressDialog.setCancelable(false);
            // A fresh task per selection, since an AsyncTask instance can execute only once.
            new CompressTask().execute();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setupOutputDirectory();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });

        // External storage runtime permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission requests apply from Android M on; earlier versions grant the
            // permission at install time.
            if (!hasStoragePermission()) {
                requestStoragePermission();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating the options menu
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.add_images) {
            openFilePicker();
            return true;
        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_share_all) {
            // Each output becomes a FileProvider content URI under the app's authority, and all
            // are sent in one ACTION_SEND_MULTIPLE; with no outputs yet, a Snackbar is shown
            // instead.
            if (outputPaths.size() > 0) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/*");
                ArrayList<Uri> uris = new ArrayList<>();
                for (int i = 0; i < outputPaths.size(); i++) {
                    uris.add(FileProvider.getUriForFile(this, "tormemex.corp.truepng.jpg.provider", new File(outputPaths.get(i))));
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_all)));
            } else {
                ViewGroup viewGroup = findViewById(android.R.id.content);
                ViewGroup layoutRoot = (ViewGroup) viewGroup.getChildAt(0);
                Snackbar.make(layoutRoot, getString(R.string.cannot_share), Snackbar.LENGTH_LONG)
                        .setAction("Action", null)
                        .show();
            }
            return true;

        } else if (id == R.id.action_clear_all) {
            // Finishing and restarting with the same intent creates a fresh instance, which
            // empties all lists and the results view; this branch does not return and falls
            // through to the super call.
            finish();
            startActivity(getIntent());
        }
        if (id == R.id.action_close) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Enable the "SHARE" button only when atleast one output file is received.
        if (outputPaths.size() > 0) {
            // Only enables the item; nothing here disables it, so its initial state comes from the
            // menu resource.
            MenuItem shareVisible = menu.findItem(R.id.action_share_all);
            shareVisible.setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback received when a permissions request has been completed.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String[] permissions, int[] grantResults) {

        if (requestCode == 10) {

            // grantResults can be empty if the request was interrupted, hence the length check
            // before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.permission_grant, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Compresses the selected images asynchronously in the background.
     */
    @SuppressLint("StaticFieldLeak")
    private class CompressTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Incremented once a second on the timer's thread and used only in log output.
         */
        int seconds;
        /**
         * Counts files started, not files written: it increments before each attempt, so with
         * three files the dialog shows "1/3" while the first is processed.
         */
        int processedCount;
        Timer timer = new Timer();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows "0/N" before any work begins.
            progressDialog.setMessage(getString(R.string.processing) + processedCount + "/" + selectedPaths.size());
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The directory is read again from preferences here, so a value changed since onCreate
            // takes effect.
            File outputDir = new File(preferences.getString("sp_output_directory", OutputPaths.outputDir));

            boolean result = outputDir.exists() || outputDir.mkdir();
            if (result) {

                Log.v(tag, "Start At Second = " + seconds);

                // The first tick runs at once (delay 0), then every 1000 ms, so seconds counts
                // started seconds; the timer is cancelled in onPostExecute.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        seconds++;
                    }
                }, 0, 1000);

                for (int i = 0; i < selectedPaths.size(); i++) {
                    processedCount++;
                    publishProgress(processedCount);
                    Log.v(tag, "path= " + selectedPaths.get(i));
                    File file = new File(selectedPaths.get(i));
                    // Example: source "/x/photo.JPG" with suffix "_1" gives "<dir>/photo_1.JPG";
                    // the name keeps the source extension and its case.
                    File destFile = new File(preferences.getString("sp_output_directory", OutputPaths.outputDir)
                            + "/"
                            + FilenameUtils.getBaseName(file.getName())
                            + preferences.getString("sp_file_rename_with", "")
                            + "."
                            + FilenameUtils.getExtension(file.getName()));

                    // A label such as "(jpg)", upper-cased to "(JPG)" when stored in the row.
                    String extension = "(" + FilenameUtils.getExtension(file.getName()) + ")";
                    // A value equal to "png" in any letter case goes to the native png(); every
                    // other type is decoded and re-encoded. A file that can't be read or written
                    // gets no row.
                    if (FilenameUtils.getExtension(file.getName()).equalsIgnoreCase("png")) {
                        // A non-zero result skips the file, so no output path or row is added for
                        // it.
                        if (png(file.getPath(), destFile.getPath()) != 0) {
                            continue;
                        }
                    } else {
                        // decodeFile returns null for files it cannot decode, and those are
                        // skipped.
                        Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
                        if (bmp == null) {
                            continue;
                        }
                        try {
                            FileOutputStream out = new FileOutputStream(destFile.getPath());
                            // Encodes as JPEG at quality 60 whatever the source format was.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            continue;
                        }
                    }

                    ResultItem resultItem = new ResultItem();
                    // Added together with images below, keeping indices aligned for list clicks
                    // and for share-all.
                    outputPaths.add(destFile.getPath());
                    String saving = percentReduction(FileUtils.sizeOf(file), FileUtils.sizeOf(destFile));
                    resultItem.set(FileUtils.byteCountToDisplaySize(file.length()), extension.toUpperCase(), FileUtils.byteCountToDisplaySize(destFile.length()), saving, destFile.getPath());
                    images.add(resultItem);
                }

            } else {
                Snackbar.make(coordinatorLayout, getString(R.string.sd_not_found), Snackbar.LENGTH_LONG)
                        .setAction("Action", null)
                        .show();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Reads the processedCount field rather than values; both hold the same number.
            progressDialog.setMessage(getString(R.string.processing) + processedCount + "/" + selectedPaths.size());
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // Stops the timer thread so seconds stops counting.
            timer.cancel();
            showResults();

            Log.v(tag, "Work Complete in = " + seconds + " seconds");

            ViewGroup viewGroup = findViewById(android.R.id.content);
            ViewGroup layoutRoot = (ViewGroup) viewGroup.getChildAt(0);
            // The count is outputPaths size, which includes outputs from earlier runs in this
            // activity instance.
            Snackbar.make(layoutRoot, getResources().getQuantityString(R.plurals.p_files_compressed, outputPaths.size(), outputPaths.size()), Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();
        }

    }
}
