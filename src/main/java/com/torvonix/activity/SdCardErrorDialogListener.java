/*
 * Button handler for the storage error dialog: any button finishes the camera activity held by the
 * runnable that showed it.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

class SdCardErrorDialogListener implements DialogInterface.OnClickListener {
  final SdCardErrorRunnable parent;

  SdCardErrorDialogListener(SdCardErrorRunnable parent) {
    this.parent = parent;
  }

  public void onClick(DialogInterface dialog, int which) {
    parent.camera.finish();
  }
}
