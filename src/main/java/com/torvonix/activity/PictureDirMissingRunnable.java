/*
 * Replaces the capture toast with a message that the picture directory is unavailable; posted to
 * the UI thread when a capture finds no directory.
 */
package com.torvonix.activity;

import android.widget.Toast;

class PictureDirMissingRunnable implements Runnable {
  final PictureSaveCallback parent;

  PictureDirMissingRunnable(PictureSaveCallback parent) {
    this.parent = parent;
  }

  public void run() {
    parent.toast.cancel();
    Toast t =
        Toast.makeText(parent.context, "Unable to take a picture because pictureDirectory was not available..",
                       3000);
    t.show();
  }
}
