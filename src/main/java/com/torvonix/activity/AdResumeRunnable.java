/*
 * Resumes ads on the camera activity reached through its parent, doing nothing while that activity
 * is paused or has no ad manager.
 */
package com.torvonix.activity;

class AdResumeRunnable implements Runnable {
  final BillingCheckThread parent;

  AdResumeRunnable(BillingCheckThread parent) {
    this.parent = parent;
  }

  public void run() {
    if (parent.camera.paused) return;
    if (parent.camera.adManager != null) {
      parent.camera.adManager.resumeAds();
    }
  }
}
