/*
 * Preview callback installed at the shutter that logs each frame it receives and ignores the frame
 * data.
 */
package com.torvonix.activity;

import android.hardware.Camera;

import com.torvonix.CameraUtils;

class TemporaryPreviewCallback implements Camera.PreviewCallback {
  final ShutterCallbackImpl parent;

  TemporaryPreviewCallback(ShutterCallbackImpl parent) {
    this.parent = parent;
  }

  public void onPreviewFrame(byte[] data, Camera camera) {
    CameraUtils.logInfo("in temporary onPreviewFrame() ..");
  }
}
