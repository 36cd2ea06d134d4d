/*
 * Shows a low-storage warning with the free space in megabytes; unlike the critical message it
 * passes no button listener, so answering it does not finish the activity.
 */
package com.torvonix.activity;

import android.app.Activity;

import com.torvonix.CameraUtils;

class LowSpaceWarningRunnable implements Runnable {
  final NeatCamera camera;
  final long freeSpaceMb;
  final Activity activity;

  LowSpaceWarningRunnable(NeatCamera camera, long freeSpaceMb,
                          Activity activity) {
    this.camera = camera;
    this.freeSpaceMb = freeSpaceMb;
    this.activity = activity;
  }

  /**
   * The value is inserted as given, so 40 becomes "(40 MB available.)".
   */
  public void run() {
    String msg =
        "You are running LOW on available space on your sd card (" +
            freeSpaceMb +
            " MB available.)  You should free up some space as soon as possible..";

    CameraUtils.showMessage(activity, msg, null);
  }
}
