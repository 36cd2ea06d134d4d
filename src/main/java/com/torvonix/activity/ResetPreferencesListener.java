/*
 * Click handler for the settings reset button; it clears every saved setting by calling
 * resetPreferences on the settings screen.
 */
package com.torvonix.activity;

import android.view.View;

class ResetPreferencesListener implements View.OnClickListener {
  final MyPreferencesActivity activity;

  ResetPreferencesListener(MyPreferencesActivity activity) {
    this.activity = activity;
  }

  public void onClick(View v) {
    activity.resetPreferences();
  }
}
