/*
 * Records in lastTime when the capture callback fired, which PictureSaveCallback uses to delay the
 * preview restart.
 */
package com.torvonix.activity;

import android.hardware.Camera;

class PictureTakenCallback implements Camera.PictureCallback {
  final NeatCamera camera;

  PictureTakenCallback(NeatCamera camera) {
    this.camera = camera;
  }

  public void onPictureTaken(byte[] data, Camera cam) {
    camera.lastTime = System.currentTimeMillis();
  }
}
