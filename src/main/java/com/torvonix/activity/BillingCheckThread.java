package com.torvonix.activity;

/**
 * Started on resume while ads are enabled; hands the ad refresh to the UI thread.
 */
class BillingCheckThread extends Thread {
  final NeatCamera camera;

  BillingCheckThread(NeatCamera camera) {
    this.camera = camera;
  }

  public void run() {
    camera.runOnUiThread(new AdResumeRunnable(this));
  }
}
