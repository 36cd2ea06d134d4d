/*
 * Settings screen built from the preferences XML: it drops three entries, keeps each list or text
 * setting's summary showing its current value, and fills the two aspect-ratio lists from static
 * lists supplied by setExtraEntries0 and setExtraEntries1. The change listener is registered in
 * onResume and removed in onPause, so summaries follow edits only while the screen is in the
 * foreground. A hidden reset button clears all default preferences and restarts the screen.
 */
package com.torvonix.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

import com.torvonix.CameraUtils;
import com.torvonix.neat_camera.R;

import java.util.ArrayList;

public class MyPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Static, so lists set before the screen opens are shared by every instance and survive its
   * restarts; each must hold CharSequence values, or copying into a CharSequence array in onResume
   * throws ArrayStoreException.
   */
  private static ArrayList extraEntries0 = new ArrayList();
  private static ArrayList extraEntries1 = new ArrayList();

  Button resetButton;

  private void refreshSummaries(Preference p) {
    if (p instanceof PreferenceCategory) {
      PreferenceCategory pCat = (PreferenceCategory) p;
      for (int i = 0; i < pCat.getPreferenceCount(); i++) {
        refreshSummaries(pCat.getPreference(i));
      }
    } else {
      updateSummary(p);
    }
  }

  private void removeFromCategory(PreferenceCategory cat, Preference pref) {
    cat.removePreference(pref);
  }

  /**
   * Does nothing if the key is not found; otherwise removes the preference from every top-level
   * category and from the root screen, so it disappears wherever it sat at that level.
   */
  private void removePreferenceByKey(String key) {
    Preference pref = findPreference(key);
    if (pref == null) return;
    PreferenceScreen root = this.getPreferenceScreen();
    for (int i = 0; i < root.getPreferenceCount(); i++) {
      Preference pref0 = root.getPreference(i);
      if (pref0 instanceof PreferenceCategory) {
        PreferenceCategory cat = (PreferenceCategory) pref0;
        removeFromCategory(cat, pref);
      }
    }
    root.removePreference(pref);
  }

  public static void setExtraEntries0(ArrayList moreList) {
    MyPreferencesActivity.extraEntries0 = moreList;
  }

  private void refreshAllSummaries() {
    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
      refreshSummaries(getPreferenceScreen().getPreference(i));
    }
  }

  /**
   * A list shows its selected entry and a text field its text; any other type, or null, keeps its
   * summary unchanged.
   */
  private void updateSummary(Preference p) {
    if (p instanceof ListPreference) {
      ListPreference listPref = (ListPreference) p;
      p.setSummary(listPref.getEntry());
    }
    if (p instanceof EditTextPreference) {
      EditTextPreference editTextPref = (EditTextPreference) p;
      p.setSummary(editTextPref.getText());
    }
  }

  public static void setExtraEntries1(ArrayList moreList) {
    MyPreferencesActivity.extraEntries1 = moreList;
  }

  /**
   * commit writes the cleared values before finish, and restarting with the same intent rebuilds
   * the screen so it shows default values again.
   */
  protected void resetPreferences() {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = pref.edit();
    editor.clear();
    editor.commit();
    finish();
    startActivity(getIntent());
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    removePreferenceByKey("pictureSizeLimit");
    removePreferenceByKey("selectEffects");
    removePreferenceByKey("adOptions");
    setContentView(R.layout.preferences_main);
    resetButton = (Button) findViewById(R.id.resetPreferencesButton);
    resetButton.setOnClickListener(new ResetPreferencesListener(this));
    // The listener is attached but the button is set GONE, so it takes no space and gets no clicks
    // until made visible.
    resetButton.setVisibility(View.GONE);
  }

  protected void onPause() {
    super.onPause();
    PreferenceScreen screen = getPreferenceScreen();
    screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  protected void onResume() {
    super.onResume();
    PreferenceScreen screen = getPreferenceScreen();
    screen.getSharedPreferences().
        registerOnSharedPreferenceChangeListener(this);

    Preference selectedCameraPref = findPreference("selectedCamera");
    // Camera choice is enabled only when getCameraCount() is 2 or more; ratio 0 needs 1 or more,
    // ratio 1 needs 2 or more.
    selectedCameraPref.setEnabled(CameraUtils.getCameraCount() >= 2);

    // The list always starts with "auto"; supplied entries follow, and with none supplied the
    // current entry is kept as the only extra choice so the saved value stays selectable.
    ListPreference aspectListPref0 = (ListPreference) findPreference("cameraAspectRatio0");
    ArrayList ratios0 = new ArrayList();
    ratios0.add("auto");
    if (extraEntries0.size() > 0) {
      ratios0.addAll(extraEntries0);
    } else {
      // String.valueOf turns a missing entry into the text "null", which counts as covered; a
      // current entry X other than "auto" gives the choices ["auto", X].
      String currentSelected = String.valueOf(aspectListPref0.getEntry());
      boolean alreadyCovered = currentSelected.equals("auto") || (currentSelected.equals("null"));

      if (!alreadyCovered) ratios0.add(currentSelected);
    }

    CharSequence[] ratios0Seq = (CharSequence[]) ratios0.toArray(new CharSequence[]{});
    aspectListPref0.setEntries(ratios0Seq);
    // Entries and entry values are the same array, so the stored value equals the displayed text.
    aspectListPref0.setEntryValues(ratios0Seq);
    aspectListPref0.setEnabled(CameraUtils.getCameraCount() >= 1);

    ListPreference aspectListPref1 = (ListPreference) findPreference("cameraAspectRatio1");
    ArrayList ratios1 = new ArrayList();
    ratios1.add("auto");
    if (extraEntries1.size() > 0) {
      ratios1.addAll(extraEntries1);
    } else {
      String currentSelected = String.valueOf(aspectListPref1.getEntry());
      boolean alreadyCovered = currentSelected.equals("auto") || (currentSelected.equals("null"));

      if (!alreadyCovered) ratios1.add(currentSelected);
    }
    CharSequence[] ratios1Seq = (CharSequence[]) ratios1.toArray(new CharSequence[]{});
    aspectListPref1.setEntries(ratios1Seq);
    aspectListPref1.setEntryValues(ratios1Seq);
    aspectListPref1.setEnabled(CameraUtils.getCameraCount() >= 2);

    // Runs after both lists are replaced so list summaries read entries from the new arrays.
    refreshAllSummaries();
  }

  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {

    // A key with no preference on this screen gives null, which updateSummary leaves alone because
    // null fails both instanceof checks.
    Preference pref = findPreference(key);
    updateSummary(pref);
  } // onSharedPreferenceChanged()
}
