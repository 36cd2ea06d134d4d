package com.torvonix.activity;

import android.view.View;

/**
 * Click handler that calls cancelImport on the camera activity.
 */
class SwitchCameraClickListener implements View.OnClickListener {
  final NeatCamera camera;

  SwitchCameraClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.cancelImport();
  }
}
