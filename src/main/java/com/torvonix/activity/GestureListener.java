/*
 * Gesture listener that hands fling events to the camera activity and returns its answer, so that
 * method decides whether the fling is consumed.
 */
package com.torvonix.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener {
  final NeatCamera camera;

  GestureListener(NeatCamera camera) {
    this.camera = camera;
  }

  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                         float velocityY) {
    return camera.onFling(e1, e2, velocityX, velocityY);
  }
}
