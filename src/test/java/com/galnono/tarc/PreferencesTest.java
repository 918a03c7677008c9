/*
 * Drives the settings screen the way a user does and checks what it shows and stores. openSettings
 * taps the settings icon and looks the fragment up by tag, tap finds a row by key in the list
 * adapter and clicks it, and enter types into that row's edit dialog and presses OK. Each test
 * logs in to the radio process through Radio.login first, and every helper idles the main looper
 * after a click so the work it posted has run before anything is checked. The tests compare shown
 * summaries, stored shared preferences and toasts.
 */
package com.galnono.tarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnono.tarc.activity.MainActivity;
import com.galnono.tarc.fragment.TARCPreferenceFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings screen the settings icon on the main screen toggles. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
  @After
  public void closeSession() throws Exception {
    // Destroys every service Radio.prepareApp bound during the test, so no session carries into
    // the next test.
    Radio.endSessions();
  }


  /** Taps the settings icon and returns the settings screen it shows. */
  static PreferenceFragment openSettings(Activity main) {
    main.findViewById(R.id.ivSettings).performClick();
    // Runs everything the click posted to the main looper before the lookup by tag, which returns
    // null if no fragment carries that tag.
    Radio.idle();
    return (PreferenceFragment) main.getFragmentManager().findFragmentByTag(TARCPreferenceFragment.TAG);
  }

  /** Taps the settings row with the given key, as a user taps it in the list. */
  static Preference tap(PreferenceFragment settings, String key) {
    ListView list = settings.getView().findViewById(android.R.id.list);
    ListAdapter adapter = list.getAdapter();
    // Walks adapter positions instead of using findPreference, so the click takes the list's
    // item-click path as a user's tap would; throws AssertionError when no row has the key.
    for (int i = 0; i < adapter.getCount(); i++) {
      if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
        // No view is passed; only the position and the adapter's id identify the row.
        list.performItemClick(null, i, adapter.getItemId(i));
        Radio.idle();
        return (Preference) adapter.getItem(i);
      }
    }
    throw new AssertionError("no setting " + key);
  }

  /** Opens a text setting, types the value and taps OK. */
  static EditTextPreference enter(PreferenceFragment settings, String key, String value) {
    EditTextPreference pref = (EditTextPreference) tap(settings, key);
    // The text is set on the dialog's EditText before OK, so the preference reads the typed value
    // when the positive button closes the dialog.
    pref.getEditText().setText(value);
    ((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Radio.idle();
    return pref;
  }

  @Test
  public void settingsShowValuesAndTheMapSwitchReachesTheDashboard() throws Exception {
    MainActivity main = Radio.login();
    PreferenceFragment settings = openSettings(main);
    assertNotNull(settings);
    // Summaries end with "Current: " plus the stored value, so endsWith checks the defaults
    // whatever descriptive text comes before.
    assertTrue(settings.findPreference("RECORD_FOLDER").getSummary().toString().endsWith("Current: TARCRecordings"));
    assertTrue(settings.findPreference("MEDIAPLAY_CONNECTION_BUFFERING").getSummary().toString().endsWith("Current: 3000"));
    // The dashboard has no network map view until DISPLAY_NETWORK_MAP is switched on.
    assertNull(main.findViewById(R.id.vDashboardNetworkMap));

    tap(settings, "DISPLAY_NETWORK_MAP");
    // Kept before the screen closes so its change listener can still be checked after the fragment
    // is gone.
    Preference prefix = settings.findPreference("RECORD_PREFIX");
    // A second tap on the same icon closes the settings screen, which is why the tag lookup then
    // gives null and the map now appears.
    main.findViewById(R.id.ivSettings).performClick();
    Radio.idle();
    assertNull(main.getFragmentManager().findFragmentByTag(TARCPreferenceFragment.TAG));
    assertNotNull(main.findViewById(R.id.vDashboardNetworkMap));
    // Leaving the screen drops the entry checks it set on resume.
    assertNull(prefix.getOnPreferenceChangeListener());
  }

  @Test
  public void entriesAreKeptValid() throws Exception {
    MainActivity main = Radio.login();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
    // An out-of-range split time is stored before the screen opens; opening alone replaces 45 with
    // 300, both in the preferences and in the summary.
    prefs.edit().putString("RECORD_SPLIT_TIME", "45").commit();
    PreferenceFragment settings = openSettings(main);
    assertEquals("300", prefs.getString("RECORD_SPLIT_TIME", null));
    assertTrue(settings.findPreference("RECORD_SPLIT_TIME").getSummary().toString().endsWith("Current: 300"));

    // The space makes the name invalid, so the entry is refused with the toast checked below.
    enter(settings, "RECORD_FOLDER", "my clips");
    assertEquals("Folder names use 1 to 30 letters, digits or _", ShadowToast.getTextOfLatestToast());
    // 31 characters, one over the limit of 30, so RECORD_FOLDER keeps its default TARCRecordings.
    enter(settings, "RECORD_FOLDER", "a234567890123456789012345678901");
    assertEquals("TARCRecordings", prefs.getString("RECORD_FOLDER", null));
    Preference folder = enter(settings, "RECORD_FOLDER", "Patrol_7");
    assertEquals("Patrol_7", prefs.getString("RECORD_FOLDER", null));
    assertTrue(folder.getSummary().toString().endsWith("Current: Patrol_7"));

    // 16 characters, one over the prefix limit of 15; the next entry drops the last character and
    // is stored.
    enter(settings, "RECORD_PREFIX", "a234567890123456");
    assertEquals("Prefixes use 1 to 15 letters, digits or _", ShadowToast.getTextOfLatestToast());
    Preference prefix = enter(settings, "RECORD_PREFIX", "a23456789012345");
    assertEquals("a23456789012345", prefs.getString("RECORD_PREFIX", null));
    assertTrue(prefix.getSummary().toString().endsWith("Current: a23456789012345"));
  }
}
