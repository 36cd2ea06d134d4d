/*
 * Receives the captured JPEG bytes and either abandons the shot, when the activity is paused or
 * has no picture directory, or hands the bytes to a PictureSaver thread. Every branch clears
 * takingPicture so another capture can start, and toast work is posted to the UI thread.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.widget.Toast;

import com.torvonix.CameraUtils;
import com.torvonix.PictureSaver;

class PictureSaveCallback implements Camera.PictureCallback {
  final NeatCamera camera;
  final Toast toast;
  final Context context;
  final Activity activity;
  final int filterType;
  final int orientation;

  PictureSaveCallback(NeatCamera camera, Toast toast,
                      Context context, Activity activity, int filterType, int orientation) {
    this.camera = camera;
    this.toast = toast;
    this.context = context;
    this.activity = activity;
    this.filterType = filterType;
    this.orientation = orientation;
  }

  public void onPictureTaken(byte[] data, Camera cam) {
    if (camera.paused) {
      CameraUtils.logInfo("onPictureTaken returning due to pause..");
      camera.takingPicture = false;
      camera.runOnUiThread(new PauseCancelToastRunnable(this));
    } else if (camera.pictureDirectory == null) {
      CameraUtils.logInfo("onPictureTaken returning due pictureDirectory being null..");
      camera.takingPicture = false;
      camera.runOnUiThread(new PictureDirMissingRunnable(this));
    } else {
      // The picture size is read only for the log line.
      Camera.Size s = cam.getParameters().getPictureSize();
      CameraUtils.logInfo("onPictureTaken() jpeg %sx%s", s.width, s.height);
      // The ToastCancelOuterRunnable given to the saver cancels this toast on the UI thread when
      // it is run.
      PictureSaver saver =
          new PictureSaver(activity, camera.getContentResolver(), filterType, camera.pictureDirectory,
                           data, new ToastCancelOuterRunnable(this), orientation);
      camera.takingPicture = false;
      saver.start();
      // PictureTakenCallback sets lastTime; message 3 restarts the preview no sooner than 1200 ms
      // after it: with 500 ms already gone diff is 700, and with 1500 ms gone diff is -300 and
      // Math.max sends it at once.
      long diff = 1200 - ((System.currentTimeMillis() - camera.lastTime));
      camera.uiHandler.sendEmptyMessageDelayed(3,
                                               Math.max(diff, 0));

    }
  }
}
