/*
 * Button handler for the critical low-space dialog: any button closes the camera activity held by
 * the runnable that showed it.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

class LowSpaceErrorDialogListener implements DialogInterface.OnClickListener {
  final LowSpaceErrorRunnable parent;

  LowSpaceErrorDialogListener(LowSpaceErrorRunnable parent) {
    this.parent = parent;
  }

  public void onClick(DialogInterface dialog, int which) {
    parent.camera.finish();
  }
}
