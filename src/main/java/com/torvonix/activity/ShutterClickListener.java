package com.torvonix.activity;

import android.view.View;

/**
 * Click handler that calls takePicture on the camera activity.
 */
class ShutterClickListener implements View.OnClickListener {
  final NeatCamera camera;

  ShutterClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.takePicture();
  }
}
