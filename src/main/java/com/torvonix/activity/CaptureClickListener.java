package com.torvonix.activity;

import android.view.View;

/**
 * Click handler that saves the current picture via savePicture.
 */
class CaptureClickListener implements View.OnClickListener {
  final NeatCamera camera;

  CaptureClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.savePicture();
  }
}
