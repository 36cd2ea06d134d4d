package com.torvonix.activity;

class PreviewRefreshRunnable implements Runnable {
  final BillingCheckThread parent;

  PreviewRefreshRunnable(BillingCheckThread parent) {
    this.parent = parent;
  }

  /**
   * Refreshes ads only while not paused and only if an ad manager exists.
   */
  public void run() {
    if (parent.camera.paused) return;
    if (parent.camera.adManager != null) {
      parent.camera.adManager.resumeAds();
    }
  }
}
