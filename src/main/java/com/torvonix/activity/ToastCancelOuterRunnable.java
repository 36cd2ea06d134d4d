/*
 * Given to the picture saver; when run, from any thread, it posts the toast cancel to the camera
 * activity's UI thread.
 */
package com.torvonix.activity;

class ToastCancelOuterRunnable implements Runnable {
  final PictureSaveCallback parent;

  ToastCancelOuterRunnable(PictureSaveCallback parent) {
    this.parent = parent;
  }


  public void run() {
    parent.camera.runOnUiThread(new ToastCancelInnerRunnable(this));
  }
}
