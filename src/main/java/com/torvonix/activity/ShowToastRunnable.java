/*
 * Shows the shutter callback's toast; posted to the UI thread from onShutter.
 */
package com.torvonix.activity;

class ShowToastRunnable implements Runnable {
  final ShutterCallbackImpl parent;

  ShowToastRunnable(ShutterCallbackImpl parent) {
    this.parent = parent;
  }

  public void run() {
    parent.toast.show();
  }
}
