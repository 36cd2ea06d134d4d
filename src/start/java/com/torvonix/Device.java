package com.torvonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.torvonix.neat_camera.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/**
 * The device's part, as the host would play it: cameras, storage, the preview surface and
 * preview frames. It sets no field of the app and calls only what the window system or the
 * camera would.
 */
public final class Device {
	private Device() {
	}

	/** A back camera (orientation 90) and, with two, a front camera (270). */
	public static void cameras(int count) {
		ShadowCamera.clearCameraInfo();
		for (int id = 0; id < count; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = id == 0 ? 90 : 270;
			ShadowCamera.addCameraInfo(id, info);
		}
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA, count > 0);
	}

	/** External storage in the given state with freeMb megabytes free. */
	public static void storage(String state, long freeMb) {
		ShadowEnvironment.setExternalStorageState(state);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000,
				(int) (freeMb * 256), (int) (freeMb * 256));
	}

	/** The usual device: held in landscape, two cameras and a mounted card with 2 GB free. */
	public static void standard() {
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
		cameras(2);
		storage(Environment.MEDIA_MOUNTED, 2048);
	}

	/** Runs the main looper over the given time, as the UI thread would. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The window system creates and sizes the preview surface. */
	public static void showSurface(Activity activity) {
		MyCameraPreviewSurfaceView preview = activity.findViewById(R.id.cameraPreviewSurfaceView);
		SurfaceHolder holder = preview.getHolder();
		preview.surfaceCreated(holder);
		preview.surfaceChanged(holder, 0, 104, 104);
	}

	/** A plain NV21 frame of the previewing camera's preview size: a grey ramp from left to right. */
	public static byte[] frame() {
		Camera.Size size = DeviceCamera.previewing.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		byte[] nv21 = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				nv21[y * width + x] = (byte) (x * 255 / (width - 1));
			}
		}
		for (int i = width * height; i < nv21.length; i++) {
			nv21[i] = (byte) 128;
		}
		return nv21;
	}

	/**
	 * The previewing camera delivers a frame to its preview callback; true when, within three seconds, the
	 * buffer came back to the camera and the app's preview thread is waiting again.
	 */
	public static boolean deliver(byte[] frame) throws InterruptedException {
		ShadowCamera shadowCamera = shadowOf(DeviceCamera.previewing);
		int before = previewThreadsWaiting() ? count(shadowCamera, frame) : -1;
		shadowCamera.invokePreviewCallback(frame);
		for (int i = 0; i < 300; i++) {
			Thread.sleep(10);
			if (previewThreadsWaiting() && count(shadowCamera, frame) > before) return true;
		}
		return false;
	}

	private static boolean previewThreadsWaiting() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("my-preview-manager") && thread.getState() != Thread.State.WAITING) {
				return false;
			}
		}
		return true;
	}

	private static int count(ShadowCamera camera, byte[] frame) {
		int n = 0;
		for (byte[] buffer : camera.getAddedCallbackBuffers()) {
			if (buffer == frame) n++;
		}
		return n;
	}
}
