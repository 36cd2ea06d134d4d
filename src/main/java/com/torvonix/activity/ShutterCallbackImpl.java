/*
 * At the shutter moment, marks the preview as inactive, shows the capture toast on the UI thread,
 * and swaps in a preview callback that only logs frames.
 */
package com.torvonix.activity;

import android.hardware.Camera;
import android.widget.Toast;

import com.torvonix.CameraUtils;

class ShutterCallbackImpl implements Camera.ShutterCallback {
  final NeatCamera parent;
  final Toast toast;
  final Camera camera;

  ShutterCallbackImpl(final NeatCamera parent, final Toast toast, final Camera camera) {
    this.parent = parent;
    this.toast = toast;
    this.camera = camera;
  }

  public void onShutter() {
    CameraUtils.logInfo("onShutter()");

    parent.cameraPreview.setHasActivePreview(false);
    parent.runOnUiThread(new ShowToastRunnable(this));
    // Replaces any preview callback set earlier on this camera.
    camera.setPreviewCallback(new TemporaryPreviewCallback(this));
  }
}
