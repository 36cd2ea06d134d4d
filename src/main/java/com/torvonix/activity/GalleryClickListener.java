package com.torvonix.activity;

import android.view.View;

/**
 * Click handler that calls takePicture2 on the camera activity.
 */
class GalleryClickListener implements View.OnClickListener {
  final NeatCamera camera;

  GalleryClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.takePicture2();
  }
}
