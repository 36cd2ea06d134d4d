/*
 * Click handler that steps the camera activity to its next flash mode on every click.
 */
package com.torvonix.activity;

import android.view.View;

class FlashClickListener implements View.OnClickListener {
  final NeatCamera camera;

  FlashClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.cycleFlashMode();
  }
}
