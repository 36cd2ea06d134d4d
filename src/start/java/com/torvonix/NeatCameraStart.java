/*
 * Plays the device's part around one launch: standard landscape hardware, the activity taken
 * through setup, the preview surface sized, then up to three grey-ramp frames. The window is then
 * drawn into a bitmap, written as a PNG and summed up on standard output.
 */
package com.torvonix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Gallery;

import com.torvonix.activity.NeatCamera;
import com.torvonix.neat_camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts Neat Camera on a stand-in device under Robolectric and writes a PNG of the screen.
 * Run it with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class NeatCameraStart {
	@Test
	public void start() throws Exception {
		Device.standard();
		NeatCamera activity = Robolectric.buildActivity(NeatCamera.class).setup().get();
		Device.showSurface(activity);
		Device.idle(500);
		// Frames are sent only once a camera has started previewing. With no camera previewing,
		// the loop is skipped and the screen is drawn without a filtered picture.
		for (int i = 0; i < 3 && DeviceCamera.previewing != null; i++) {
			Device.deliver(Device.frame());
		}
		// Lets the main looper run the redraws the delivered frames asked for, so they show in the
		// capture.
		Device.idle(100);

		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/neat-camera-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		boolean open = DeviceCamera.previewing != null && !shadowOf(DeviceCamera.previewing).isReleased();
		boolean previewing = open && shadowOf(DeviceCamera.previewing).isPreviewing();
		Gallery strip = activity.findViewById(R.id.filterGallery);
		System.out.println("Neat Camera screen written to " + png);
		System.out.println("camera open: " + open + ", preview active: " + previewing
				+ ", filters in the strip: " + strip.getCount());
	}
}
