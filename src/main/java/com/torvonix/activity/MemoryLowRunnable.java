/*
 * Shows a fixed message that app memory is too low, passing no button listener, so nothing of its
 * own runs when the message is answered.
 */
package com.torvonix.activity;

import android.app.Activity;

import com.torvonix.CameraUtils;

class MemoryLowRunnable implements Runnable {
  final NeatCamera camera;
  final Activity activity;

  MemoryLowRunnable(NeatCamera camera, Activity activity) {
    this.camera = camera;
    this.activity = activity;
  }

  public void run() {
    CameraUtils.showMessage(activity, "Not enough app memory..", null);
  }
}
