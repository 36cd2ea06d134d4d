/*
 * Cancels the capture toast of the PictureSaveCallback two levels up; runs on the UI thread.
 */
package com.torvonix.activity;

class ToastCancelInnerRunnable implements Runnable {
  final ToastCancelOuterRunnable parent;

  ToastCancelInnerRunnable(ToastCancelOuterRunnable parent) {
    this.parent = parent;
  }

  public void run() {
    parent.parent.toast.cancel();
  }
}
