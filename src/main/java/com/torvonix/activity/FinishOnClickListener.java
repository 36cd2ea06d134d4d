/*
 * Dialog button handler that closes the camera activity by calling finish, whichever button was
 * pressed.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
  final NeatCamera camera;

  FinishOnClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(DialogInterface dialog, int which) {
    camera.finish();
  }
}
