/*
 * Handles messages sent to the camera activity's UI handler: code 3 restarts the preview, and code
 * 4 restarts the camera and refreshes the import panel.
 */
package com.torvonix.activity;

import android.os.Handler;
import android.os.Message;

class CameraMessageHandler extends Handler {
  final NeatCamera camera;

  CameraMessageHandler(NeatCamera camera) {
    this.camera = camera;
  }

  public void handleMessage(Message msg) {
    // Each handled code checks paused first, so a message that arrives after the activity paused
    // is dropped; any other code is ignored.
    switch (msg.what) {
      case 3:
        if (!camera.paused) {
          camera.cameraPreview.startPreviewIfReady();
        }
        break;
      case 4:
        if (!camera.paused) {
          camera.startCamera();
          camera.updateImportPanel();
        }
        break;
      default:
        break;
    }
  }
}
