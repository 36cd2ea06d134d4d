/*
 * Explains why the sd card cannot be used, based on its mount state, and closes the camera
 * activity once the message's button is pressed.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.os.Environment;

import com.torvonix.CameraUtils;

class SdCardErrorRunnable implements Runnable {
  final NeatCamera camera;
  final String mountState;
  final Activity activity;

  SdCardErrorRunnable(NeatCamera camera, String mountState, Activity activity) {
    this.camera = camera;
    this.mountState = mountState;
    this.activity = activity;
  }

  public void run() {
    String msg;
    // Only the read-only state gets its own text; every other state gets the general read/write
    // message, and mountState must be non-null for equals to be called.
    if (mountState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
      msg = "Your sd card is currently mounted as read-only.  It needs to be writable..";
    } else {
      msg =
          "I am unable to read/write to your sd card.  Make sure your sd card is mounted..";
    }
    CameraUtils.showMessage(activity, msg, new SdCardErrorDialogListener(this));
  }
}
