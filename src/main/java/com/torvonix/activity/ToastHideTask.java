/*
 * Cancels the toast, then sends message 4 after 100 ms so the camera restarts and the import panel
 * refreshes, unless the activity is paused by then.
 */
package com.torvonix.activity;

class ToastHideTask implements Runnable {
  final ToastHideRunnable parent;

  ToastHideTask(ToastHideRunnable parent) {
    this.parent = parent;
  }

  public void run() {
    parent.toast.cancel();
    parent.camera.uiHandler.sendEmptyMessageDelayed(4,
                                                    100);

  }
}
