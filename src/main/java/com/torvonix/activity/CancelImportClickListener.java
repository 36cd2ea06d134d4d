/*
 * Click handler that forwards every click to the camera activity's cancelImport.
 */
package com.torvonix.activity;

import android.view.View;

class CancelImportClickListener implements View.OnClickListener {
  final NeatCamera camera;

  CancelImportClickListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(View v) {
    camera.cancelImport();
  }
}
