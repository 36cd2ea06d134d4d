/*
 * When run, posts a ToastHideTask to the UI thread, which hides this toast and then restarts the
 * camera.
 */
package com.torvonix.activity;

import android.widget.Toast;

class ToastHideRunnable implements Runnable {
  final NeatCamera camera;
  final Toast toast;

  ToastHideRunnable(NeatCamera camera, Toast toast) {
    this.camera = camera;
    this.toast = toast;
  }

  public void run() {
    camera.runOnUiThread(new ToastHideTask(this));
  }
}
