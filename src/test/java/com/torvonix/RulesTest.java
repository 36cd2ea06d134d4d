package com.torvonix;

import static org.junit.Assert.*;

import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.torvonix.activity.NeatCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sizing rules the preview and the pictures rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@After
	public void restoreSizes() {
		DeviceCamera.pictureSizes = null;
	}

	/** The picture and preview sizes the app sets on a camera with the given picture sizes. */
	static String chosenSizes(String pictureSizes, String aspectRatio) {
		DeviceCamera.pictureSizes = pictureSizes;
		Device.standard();
		ActivityController<NeatCamera> controller = Robolectric.buildActivity(NeatCamera.class).setup();
		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
				.putString("cameraAspectRatio0", aspectRatio).commit();
		Device.showSurface(controller.get());
		Device.idle(500);
		Camera.Parameters parameters = DeviceCamera.previewing.getParameters();
		Camera.Size picture = parameters.getPictureSize();
		Camera.Size preview = parameters.getPreviewSize();
		return picture.width + "x" + picture.height + " " + preview.width + "x" + preview.height;
	}

	@Test
	public void pictureSizeIsChosenByPixelCountThenAspectRatio() {
		String sizes = "2048x1536,1280x720,1024x768,640x480";
		// between half the limit (1,000,000 pixels) and the limit, any ratio
		assertEquals("1280x720 320x240", chosenSizes(sizes, "auto"));
		// the same range with the chosen ratio; the preview follows the picture's ratio
		assertEquals("1024x768 320x240", chosenSizes(sizes, "1.3333"));
		// a size whose downsampled pixel count is in range
		assertEquals("2560x1440 320x240", chosenSizes("2048x1536,2560x1440", "1.7778"));
		// the chosen ratio alone, when no size is in range
		assertEquals("640x360 320x240", chosenSizes("2048x1536,640x360", "1.7778"));
		// nothing matches: the first size
		assertEquals("2048x1536 320x240", chosenSizes(sizes, "1.6"));
	}

	@Test
	public void sampleSizeHalvesUntilThePictureFits() {
		assertEquals(1, CameraUtils.computeSampleSize(1000, 1000, 1000000));
		assertEquals(4, CameraUtils.computeSampleSize(4000, 3000, 1000000));
		assertEquals(256, CameraUtils.computeSampleSize(20000, 20000, 1));
		assertEquals(1, CameraUtils.computeSampleSize(0, 3000, 1000000));
	}

	@Test
	public void theFilteredPreviewFitsTheScreenAtThePreviewRatio() {
		assertArrayEquals(new int[] {750, 430}, CameraUtils.scaleDimensions(800, 480, 1.0f));
		assertArrayEquals(new int[] {150, 150}, CameraUtils.scaleDimensions(150, 150, 1.0f));
		assertArrayEquals(new int[] {572, 430}, CameraUtils.fitDimensions(750, 430, 4 / 3f));
		assertArrayEquals(new int[] {640, 360}, CameraUtils.fitDimensions(640, 480, 16 / 9f));
		assertArrayEquals(new int[] {640, 480}, CameraUtils.fitDimensions(641, 481, 4 / 3f));
	}
}
