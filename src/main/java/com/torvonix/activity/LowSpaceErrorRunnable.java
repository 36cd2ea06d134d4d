/*
 * Shows a critical low-storage message with the free space in megabytes, and closes the camera
 * activity when the dialog's button is pressed.
 */
package com.torvonix.activity;

import android.app.Activity;

import com.torvonix.CameraUtils;

class LowSpaceErrorRunnable implements Runnable {
  final NeatCamera camera;
  final long freeSpaceMb;
  final Activity activity;

  LowSpaceErrorRunnable(NeatCamera camera, long freeSpaceMb,
                        Activity activity) {
    this.camera = camera;
    this.freeSpaceMb = freeSpaceMb;
    this.activity = activity;
  }

  /**
   * With freeSpaceMb of 12 the text reads "(12 MB available.)"; the listener passed here finishes
   * the activity.
   */
  public void run() {
    String msg =
        "You are EXTREMELY low on available space on your sd card (" +
            freeSpaceMb +
            " MB available.)  You need to free up some space as soon as possible..";

    CameraUtils.showMessage(activity, msg, new LowSpaceErrorDialogListener(this));
  }
}
