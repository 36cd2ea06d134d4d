/*
 * Click handler that tells the camera activity to save the current picture.
 */
package com.torvonix.activity;

import android.view.View;

class SaveImportClickListener implements View.OnClickListener {
  final NeatCamera camera;

  SaveImportClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.savePicture();
  }
}
