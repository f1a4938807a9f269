/*
 * Shows the app's settings as a single preference fragment and keeps its entries in step with a
 * private SharedPreferences file named "preferences". The activity swaps its content for
 * SettingsFragment. The fragment loads the general preference XML, shows the stored output
 * directory and rename text, and wires click and change listeners. Choosing the output directory
 * starts an external file chooser with request code 99. When the chooser returns result code 98,
 * onActivityResult saves the first selected path and shows it as the summary. The about entry
 * opens a separate activity.
 */
package tormemex.corp.truepng.jpg;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.evnedor.lib.filepicker.FileChooserMainActivity;

import java.util.ArrayList;

public class SettingsActivity extends DelegatePreferenceActivity {
    private static String TAG = "SettingActivity";

    /**
     * Masks the size bits out of screenLayout and counts only xlarge or bigger as large, so a
     * normal or large layout falls below the threshold and onIsMultiPane returns false.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts only the generic PreferenceFragment and SettingsFragment class names; the
        // activity refuses any other fragment name.
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                SettingsFragment.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the whole content area with a fresh SettingsFragment each time onCreate runs.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment()).commit();
        Log.i(TAG, "onCreate: SettingActivity");
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragment extends PreferenceFragment {

        /**
         * Set in onCreate and used again by onActivityResult to refresh the summary after a
         * directory is picked.
         */
        private Preference outputDirPreference;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            SharedPreferences sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();

            Log.v(TAG, "onActivityResult");

            // Only request 99, the directory chooser, together with result 98 writes anything;
            // every other pair of codes just returns, leaving the editor unused.
            switch (requestCode) {
                case 99: {
                    switch (resultCode) {
                        case 98:
                            Log.d(TAG, "onActivityResult() returned 1: ok");
                            if (data != null) {
                                // The chooser returns its choice as a string list; the first entry
                                // becomes the directory, is saved under sp_output_directory and is
                                // shown as the summary.
                                ArrayList<String> list = data.getStringArrayListExtra("in_selected_path");
                                Log.d(TAG, "onActivityResult() returned 2: " + list.get(0));
                                spEditor.putString("sp_output_directory", list.get(0)).apply();
                                outputDirPreference.setSummary(list.get(0));
                            }
                    }
                    break;
                }
            }

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.i(TAG, "onCreate: GeneralPreferenceFragment");
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            final SharedPreferences sp = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
            final SharedPreferences.Editor spEditor = sp.edit();

            // Output directory
            outputDirPreference = findPreference(getString(R.string.key_output_dir));
            // The summary starts as the saved directory, or empty when none has been chosen yet.
            outputDirPreference.setSummary(sp.getString("sp_output_directory", ""));
            outputDirPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity().getBaseContext(), FileChooserMainActivity.class);
                    // Asks the chooser for a single directory; its answer comes back to
                    // onActivityResult under request code 99.
                    intent.putExtra("in_mode", "in_select_one_dir");
                    // pass intent to the startActivityForResult
                    startActivityForResult(intent, 99);
                    // Returning false reports the click as not handled by this listener.
                    return false;
                }
            });

            // File rename text
            EditTextPreference renamePref = (EditTextPreference) findPreference(getString(R.string.key_file_rename));
            // Fills the edit box from the private "preferences" file, not from the default
            // preference store.
            renamePref.setText(sp.getString("sp_file_rename_with", ""));
            renamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Copies each accepted value into sp_file_rename_with; returning true lets the
                    // preference keep the new value too.
                    spEditor.putString("sp_file_rename_with", newValue.toString()).apply();
                    return true;
                }
            });

            findPreference(getString(R.string.about)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity().getBaseContext(), Activity_About.class));
                    return false;
                }
            });

        }
    }
}
