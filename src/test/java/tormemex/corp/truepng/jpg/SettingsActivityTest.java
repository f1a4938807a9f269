/*
 * Checks the settings screen that the main screen opens: the output folder choice, the rename
 * suffix and the about link. setUp keeps the main activity alive next to the settings screen. A
 * compression run after a change therefore shows that the main screen reads the stored values each
 * time it compresses. Preference clicks call the click listener directly, so a preference without
 * a listener would throw here.
 */
package tormemex.corp.truepng.jpg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnedor.lib.filepicker.FileChooserMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private File storage;
    /**
     * Kept running so compressions can be started after a setting changes.
     */
    private MainActivity main;
    private SettingsActivity settings;
    private PreferenceFragment fragment;
    private SharedPreferences preferences;

    /** Starts the app and opens the settings from its menu. */
    @Before
    public void setUp() throws Exception {
        storage = Images.storage();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        main = Images.startMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The settings fragment is placed straight into the content view, so it is found by that
        // id.
        fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference preference(int key) {
        return fragment.findPreference(settings.getString(key));
    }

    private void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void outputFolderChosenIsStoredShownAndUsedByTheNextCompression() throws Exception {
        Preference folder = preference(R.string.key_output_dir);
        // The summary shows the current folder, which starts as the default under the fresh
        // storage.
        assertEquals(new File(storage, "TruePng_Jpg").getPath(), folder.getSummary());

        click(folder);
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(99, chooser.requestCode);
        assertEquals(FileChooserMainActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals("in_select_one_dir", chooser.intent.getStringExtra("in_mode"));

        File chosen = new File(storage, "small");
        chosen.mkdirs();
        Intent data = new Intent().putStringArrayListExtra("in_selected_path", new ArrayList<>(Collections.singletonList(chosen.getPath())));
        // Result code 98 with a one-path list is taken as the chosen folder, which is both stored
        // and shown.
        shadowOf(settings).receiveResult(chooser.intent, 98, data);
        assertEquals(chosen.getPath(), preferences.getString("sp_output_directory", null));
        assertEquals(chosen.getPath(), folder.getSummary());

        Images.compress(main, Images.write(new File(storage, "cat.jpg"), "jpg", 20, 20));
        // The next run writes into the chosen folder with the default _1 suffix.
        assertTrue(new File(chosen, "cat_1.jpg").isFile());
    }

    @Test
    public void anotherResultThanDoneChangesNothing() {
        Preference folder = preference(R.string.key_output_dir);
        String before = preferences.getString("sp_output_directory", null);
        click(folder);
        Intent data = new Intent().putStringArrayListExtra("in_selected_path", new ArrayList<>(Collections.singletonList("/elsewhere")));
        // Any code other than the done code, here 0, leaves the preference and the summary as they
        // were, whatever path comes with it.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivity(), 0, data);
        assertEquals(before, preferences.getString("sp_output_directory", null));
        assertEquals(before, folder.getSummary());
    }

    @Test
    public void renameSuffixEditedIsStoredAndUsedByTheNextCompression() throws Exception {
        EditTextPreference rename = (EditTextPreference) preference(R.string.key_file_rename);
        assertEquals("_1", rename.getText());

        // the user taps the preference, types and presses OK
        fragment.getPreferenceScreen().onItemClick(null, null, 1, 0);
        // Position 1 of the screen's list opened the rename preference's dialog, and its edit text
        // is filled before OK is pressed.
        rename.getEditText().setText("-min");
        ((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work of the OK click finish before the value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-min", preferences.getString("sp_file_rename_with", null));

        Images.compress(main, Images.write(new File(storage, "dog.png"), "png", 20, 20));
        // The next png output takes the new suffix in place of _1.
        assertTrue(new File(storage, "TruePng_Jpg/dog-min.png").isFile());
    }

    @Test
    public void aboutOpensItsScreen() {
        click(preference(R.string.about));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Activity_About.class.getName(), intent.getComponent().getClassName());
        Activity_About about = Robolectric.buildActivity(Activity_About.class, intent).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        // The text sits as the second child of the about layout's root view.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
    }
}
