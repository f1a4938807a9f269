/*
 * Displays one compressed image whose path arrives in the "in_clicked_image" extra, and lets the
 * user share it or read its full path. onCreate reads the path, stores it in imageFile, loads it
 * into the ImageView with Glide and raises an indefinite Snackbar whose action opens
 * showInfoDialog. The share button and the dialog both read imageFile, so they rely on onCreate
 * having found a non-empty path. The up arrow closes the screen.
 */
package tormemex.corp.truepng.jpg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Shows the compressed image that was selected in the Main Activity.
 */
public class Activity_Share extends AppCompatActivity {

    /**
     * Set in onCreate only when the extra holds a non-empty path; otherwise it stays null.
     */
    private File imageFile;

    /**
     * Shows the full path of imageFile in a dialog; both buttons have empty handlers, so either
     * one just closes the dialog.
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Share.this);
        builder.setTitle(getString(R.string.more_info));
        builder.setMessage(imageFile.getPath());
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * getSupportActionBar returns null when the theme provides no action bar, hence the check
     * before showing the up arrow.
     */
    private void enableUpNavigation() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        enableUpNavigation();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setContentView(R.layout.activity_share);
            String path = extras.getString("in_clicked_image");
            if (!TextUtils.isEmpty(path)) {
                imageFile = new File(path);
                ImageView imageView = findViewById(R.id.imageView);
                Glide.with(this)
                        .load(imageFile)
                        .into(imageView);

                // The Snackbar is anchored to the first child of the content frame, which is the
                // root view inflated from activity_share.
                ViewGroup viewGroup = findViewById(android.R.id.content);
                ViewGroup layoutRoot = (ViewGroup) viewGroup.getChildAt(0);
                assert path != null;
                // LENGTH_INDEFINITE keeps the path on screen until it is dismissed or replaced, so
                // the more-info action stays reachable.
                Snackbar.make(layoutRoot, path, Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.more_info), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showInfoDialog();
                            }
                        })
                        .show();
            }

        } else {
            Log.e(this.getClass().getSimpleName(), "Error (Bundle is null)");
        }

        FloatingActionButton fabShare = findViewById(R.id.fab_share);
        fabShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Share the compressed image.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // FileProvider turns the file into a content URI under this authority, which has
                // to match the provider declared for the app; the receiving app reads the image
                // through that URI.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Activity_Share.this, "tormemex.corp.truepng.jpg.provider", imageFile));
                shareIntent.setType("image/*");
                startActivity(Intent.createChooser(shareIntent, Activity_Share.this.getResources().getString(R.string.share)));
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow ends this activity, returning to whichever screen started it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
