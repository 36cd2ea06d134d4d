/*
 * Cancels the capture toast of its picture callback; posted to the UI thread when a capture ends
 * during pause.
 */
package com.torvonix.activity;

class PauseCancelToastRunnable implements Runnable {
  final PictureSaveCallback parent;

  PauseCancelToastRunnable(PictureSaveCallback parent) {
    this.parent = parent;
  }

  public void run() {
    parent.toast.cancel();
  }
}
