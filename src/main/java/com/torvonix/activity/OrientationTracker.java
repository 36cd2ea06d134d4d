/*
 * Stores the orientation reported by the sensor listener in the camera activity's rotation field,
 * using 270 when the orientation is unknown.
 */
package com.torvonix.activity;

import android.content.Context;
import android.view.OrientationEventListener;

class OrientationTracker extends OrientationEventListener {
  final NeatCamera camera;

  OrientationTracker(NeatCamera camera, Context context) {
    super(context);
    this.camera = camera;
  }

  public void onOrientationChanged(int orientation) {
    if (orientation == ORIENTATION_UNKNOWN) {
      camera.rotation = 270;
    } else {
      camera.rotation = orientation;
    }
  }
}
