/*
 * Click handler that asks the camera activity to open its gallery on every click.
 */
package com.torvonix.activity;

import android.view.View;

class GalleryClickListener implements View.OnClickListener {
  final NeatCamera camera;

  GalleryClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.openGallery();
  }
}
