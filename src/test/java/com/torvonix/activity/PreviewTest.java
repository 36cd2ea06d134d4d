/*
 * Robolectric tests for the live filtered preview: frames are delivered, drawn with the current
 * filter and handed back, flings and taps choose filters, and pause, resume and finish handle the
 * camera and the preview thread. Helpers start the activity on a standard device, render the
 * canvas view into a bitmap to read grey levels, send flings made of down, move and up events, and
 * tap a filter by its display name. The filter in use is read from the static
 * MyPreviewManager.getFilterType after each UI action, and preferences take effect only after a
 * pause and resume.
 */
package com.torvonix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.torvonix.Device;
import com.torvonix.DeviceCamera;
import com.torvonix.MyPreviewManager;
import com.torvonix.neat_camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The live filtered preview, choosing a filter, and pause / resume / finish. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
	/** The grey level CanvasView draws at (x, y); the visual rectangle spans x 25..775 here. */
	static int drawnGrey(NeatCamera camera, int x, int y) {
		// Idles first so that pending frames and redraws are finished before the canvas is
		// captured.
		Device.idle(10);
		View canvas = camera.findViewById(R.id.canvasview);
		Bitmap screen = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(screen));
		// The low byte is the blue channel; for a grey pixel it equals the grey level.
		return screen.getPixel(x, y) & 0xFF;
	}

	static ActivityController<NeatCamera> start() {
		Device.standard();
		// setup runs create, start and resume; the surface is then shown and the device idled so
		// the preview can start.
		ActivityController<NeatCamera> controller = Robolectric.buildActivity(NeatCamera.class).setup();
		Device.showSurface(controller.get());
		Device.idle(500);
		return controller;
	}

	static void fling(NeatCamera camera, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The three events share a down time, span 40 ms and keep y at 200; moving from a larger
		// to a smaller x, as in 600 to 100, steps to the next filter.
		camera.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		camera.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		camera.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	static void tapFilter(NeatCamera camera, String displayName) {
		Gallery strip = camera.findViewById(R.id.filterGallery);
		for (int i = 0; i < strip.getCount(); i++) {
			if (strip.getItemAtPosition(i).equals(displayName)) {
				// Passes a null view with i as both position and id, as a click on that item of
				// the strip would.
				strip.performItemClick(null, i, i);
				return;
			}
		}
		fail(displayName + " is not in the strip");
	}

	@Test
	public void aFrameIsDecodedDrawnAndHandedBack() throws Exception {
		NeatCamera camera = start().get();
		// x = 5 lies outside the visual rectangle (25..775), so it shows the background, 0x40 in
		// each channel.
		assertEquals(0x40, drawnGrey(camera, 5, 5));
		assertTrue(Device.deliver(Device.frame()));
		// Unfiltered, the test frame is dark on the left and bright on the right.
		assertTrue(drawnGrey(camera, 30, 240) < 30);
		assertTrue(drawnGrey(camera, 770, 240) > 225);
		assertEquals(0x40, drawnGrey(camera, 5, 5));
	}

	@Test
	public void aFrameTooShortForItsSizeIsDiscardedAndHandedBack() throws Exception {
		start();
		// Deliver still returns true for a 100-byte frame: it is discarded, logged and handed
		// back.
		assertTrue(Device.deliver(new byte[100]));
		assertTrue(ShadowLog.getLogsForTag("neat camera").stream()
				.anyMatch(log -> log.msg.startsWith("discarding yuvData")));
	}

	@Test
	public void flingsStepThroughTheStrip() {
		NeatCamera camera = start().get();
		Gallery strip = camera.findViewById(R.id.filterGallery);
		fling(camera, 600, 100);
		assertEquals(1, strip.getSelectedItemPosition());
		// Position 1 of the default strip maps to filter type 2.
		assertEquals(2, MyPreviewManager.getFilterType()); // Mono
		fling(camera, 100, 600);
		assertEquals(0, strip.getSelectedItemPosition());
		assertEquals(0, MyPreviewManager.getFilterType());
		// A fling back from position 0 has no earlier filter to go to, so the selection stays at
		// 0.
		fling(camera, 100, 600); // nothing before the first filter
		assertEquals(0, strip.getSelectedItemPosition());
	}

	@Test
	public void tappingAFilterFiltersTheFrames() throws Exception {
		NeatCamera camera = start().get();
		tapFilter(camera, "X-Ray");
		// X-Ray is two filter bits combined, 0x02 and 0x04.
		assertEquals(0x0402, MyPreviewManager.getFilterType()); // mono, then negative
		tapFilter(camera, "Negative");
		assertEquals(4, MyPreviewManager.getFilterType());
		assertTrue(Device.deliver(Device.frame()));
		// Negative turns the dark left side bright and the bright right side dark.
		assertTrue(drawnGrey(camera, 30, 240) > 225);
		assertTrue(drawnGrey(camera, 770, 240) < 30);
	}

	@Test
	public void groupingAndTheFrontCameraApplyOnResume() throws Exception {
		ActivityController<NeatCamera> controller = start();
		NeatCamera camera = controller.get();
		PreferenceManager.getDefaultSharedPreferences(camera).edit()
				.putString("filterGrouping", "alphabetically").putString("selectedCamera", "1").commit();
		// The new grouping and camera choice only apply after a pause and resume.
		controller.pause().resume();
		Device.idle(500);
		Gallery strip = camera.findViewById(R.id.filterGallery);
		String[] alphabetical = {"Mirror", "Mono", "Negative", "Normal", "Sepia", "Sparkle", "X-Ray"};
		for (int i = 0; i < alphabetical.length; i++) {
			assertEquals(alphabetical[i], strip.getItemAtPosition(i));
		}
		// the front camera mirrors every filter, and mirror twice cancels out
		assertEquals(1, MyPreviewManager.getFilterType());
		tapFilter(camera, "Mono");
		assertEquals(0x0201, MyPreviewManager.getFilterType());
		tapFilter(camera, "Mirror");
		assertEquals(0, MyPreviewManager.getFilterType());
		assertEquals(1, shadowOf(DeviceCamera.previewing).getLastOpenedCameraId());
	}

	@Test
	public void pauseReleasesTheCameraAndResumeReopensIt() throws Exception {
		ActivityController<NeatCamera> controller = start();
		// Kept so that, after pause, the released camera can be checked and compared with the one
		// opened on resume.
		Camera first = DeviceCamera.previewing;
		assertTrue(Device.deliver(Device.frame()));
		controller.pause();
		assertTrue(shadowOf(first).isReleased());
		assertTrue(ShadowLog.getLogsForTag("neat camera").stream()
				.anyMatch(log -> log.msg.startsWith("*****")));
		controller.resume();
		Device.idle(500);
		assertNotSame(first, DeviceCamera.previewing);
		assertTrue(shadowOf(DeviceCamera.previewing).isPreviewing());

		// Compares against the count taken before finish, so preview threads left by other
		// activities do not affect the check; it waits up to about a second for exactly one thread
		// to end.
		long managers = previewThreads();
		controller.get().finish();
		controller.destroy();
		for (int i = 0; i < 100 && previewThreads() == managers; i++) Thread.sleep(10);
		assertEquals(managers - 1, previewThreads());
	}

	static long previewThreads() {
		// Counts live threads named "my-preview-manager".
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("my-preview-manager") && t.isAlive()).count();
	}
}
