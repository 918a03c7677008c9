/*
 * Shows the app's preference screen from XML and keeps each summary showing its current value. The
 * first summary text is cached on create and then rebuilt as that cached text plus a formatted
 * value, either when the view is made or when a preference changes. Between onResume and onPause
 * the fragment listens for shared-preference changes, and it checks the record folder and record
 * prefix entries before they are saved. The SD-card recording option is removed from the screen
 * when a module check fails.
 */
package com.galnono.tarc.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galnono.tarc.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.ModuleLicenseChecker;
import unnamed.PatternMatcher;

public class TARCPreferenceFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = TARCPreferenceFragment.class.getSimpleName();

    /**
     * Summaries as declared in XML, keyed by preference key. Keeping them lets the current-value
     * suffix be rebuilt each time instead of being appended again and again.
     */
    private Map<String, String> originalSummaries;

    public TARCPreferenceFragment() {
        originalSummaries = new HashMap<>();
    }

    public static TARCPreferenceFragment newInstance() {
        return new TARCPreferenceFragment();
    }

    /**
     * Handles only EditTextPreference and ListPreference. A preference whose key has no cached
     * summary keeps its summary as it is.
     */
    private void updateSummary(Preference preference, String key) {
        if (preference instanceof EditTextPreference) {
            String originalSummary = originalSummaries.get(key);
            String currentValue = ((EditTextPreference) preference).getText();
            if (originalSummary != null) {
                preference.setSummary(originalSummary + String.format(
                        getString(R.string.preference_current_value_fmt),
                        currentValue));
            }

        }
        if (preference instanceof ListPreference) {
            String originalSummary = originalSummaries.get(key);
            String currentValue = ((ListPreference) preference).getValue();
            // When the stored value matches none of the list's values, it is reset to a fallback
            // index. With five entries that is index 2; with two or fewer it is index 0. The
            // summary then shows the fallback value.
            if (((ListPreference) preference).findIndexOfValue(currentValue) < 0) {
                ((ListPreference) preference).setValueIndex(((ListPreference) preference).getEntries()
                        .length <= 2 ? 0 : 2);
                currentValue = ((ListPreference) preference).getValue();
            }
            if (originalSummary != null) {
                preference.setSummary(originalSummary + String.format(
                        getString(R.string.preference_current_value_fmt),
                        currentValue));
            }
        }
    }

    /**
     * Goes only over keys that already have a value in the default shared preferences, so
     * preferences that were never stored are not cached. Empty summaries are skipped.
     */
    private void cacheSummaries() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Map<String,?> keys = sharedPrefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()) {
            String key = entry.getKey();
            Preference preference = findPreference(key);
            if (preference != null && !preference.getSummary().toString().isEmpty()) {
                String originalSummary = preference.getSummary().toString();
                originalSummaries.put(key, originalSummary);
            }
        }

    }

    /**
     * Rejects null, empty and over-long names before running the pattern. For example, with a max
     * of 15, a 16-character name fails, while "rec_01" goes on to be matched against ASCII
     * letters, digits and underscore.
     */
    static boolean isValidName(String name, int maxLength) {
        if ((name == null) || name.isEmpty() || name.length() > maxLength) {
            return false;
        }
        PatternMatcher matcher = new PatternMatcher("^[a-zA-Z0-9_]+$");
        return matcher.matches(name);
    }

    /**
     * Must run after cacheSummaries, because updateSummary builds the text from the cached
     * originals.
     */
    private void updateAllSummaries() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Map<String,?> keys = sharedPrefs.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()) {
            String key = entry.getKey();
            Preference preference = findPreference(key);
            if (preference != null && !preference.getSummary().toString().isEmpty()) {
                updateSummary(preference, key);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // Runs right after the XML is inflated, so the summaries cached are still the untouched
        // resource text.
        cacheSummaries();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        if (ret != null) {
            ret.setBackgroundColor(Color.WHITE);
        }
        // When the module check returns false, the SD-card option is taken out of its category;
        // the null checks skip this if either item is missing from the XML.
        if(!ModuleLicenseChecker.checkModuleInstalled(getActivity())){
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.preference_media_recording_category));
            Preference preference = findPreference(getString(R.string.preference_record_sdcard));
            if(category != null && preference != null){
                category.removePreference(preference);
            }
        }
        updateAllSummaries();
        return ret;
    }

    @Override
    public void onPause() {
        // Undoes what onResume registered, so no callbacks arrive while the fragment is paused.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        ((EditTextPreference) findPreference(getString(R.string.preference_record_folder))).setOnPreferenceChangeListener(null);
        ((EditTextPreference) findPreference(getString(R.string.preference_record_prefix))).setOnPreferenceChangeListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        Preference pref = findPreference(getString(R.string.preference_record_folder));
        if (pref != null) {
            // Returning false rejects the edit, so the old value stays stored. The folder name may
            // be at most 30 characters.
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    boolean nameValid = isValidName(o.toString(), 30);

                    if (!nameValid) {
                        Toast.makeText(getActivity(), getString(R.string.pref_record_folder_invalid_msg),
                                Toast.LENGTH_LONG).show();
                    }
                    return nameValid;
                }
            });
        }

        pref = findPreference(getString(R.string.preference_record_prefix));
        if (pref != null) {
            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Same check as for the folder, but with a 15-character limit for the file
                    // prefix.
                    boolean nameValid = isValidName(o.toString(), 15);

                    if (!nameValid) {
                        Toast.makeText(getActivity(), getString(R.string.pref_record_prefix_invalid_msg),
                                Toast.LENGTH_LONG).show();
                    }
                    return nameValid;
                }
            });
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A changed key with no matching preference on this screen is ignored.
        Preference preference = findPreference(key);
        if (preference != null) {
            updateSummary(preference, key);
        }
    }
}
