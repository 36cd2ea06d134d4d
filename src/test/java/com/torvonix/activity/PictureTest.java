/*
 * Robolectric tests that drive NeatCamera through taking, importing and saving pictures, plus the
 * flash and gallery buttons, and check the outcome on disk and in the shadow content resolver's
 * insert log. Most tests start the activity with PreviewTest.start, act through view clicks, menu
 * items or key events, then poll with eventually while saving and preview restarts finish on other
 * threads. Saved files are read back from the neat_camera folder under external storage and
 * decoded to check pixel colours. DeviceCamera.flashModes is a static that one test changes, so it
 * is cleared after every test.
 */
package com.torvonix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.torvonix.CanvasView;
import com.torvonix.Device;
import com.torvonix.DeviceCamera;
import com.torvonix.MyPreviewManager;
import com.torvonix.neat_camera.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Taking, importing and saving pictures, the flash and the gallery button. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	/**
	 * Clears the static flash mode list after each test, so the two-mode list set in
	 * theFlashButtonCyclesTheModesTheCameraHas does not carry into later tests in the same JVM.
	 */
	@After
	public void restoreFlashModes() {
		DeviceCamera.flashModes = null;
	}

	/**
	 * Polls up to 300 times, sleeping 10 ms of real time and then idling the device 10 ms per
	 * round, so it waits about 3 seconds at most; the final assert checks the condition once more,
	 * so a condition that turns true on the last round still passes.
	 */
	static void eventually(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			Device.idle(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static File[] pictures() {
		// listFiles returns null when the folder is missing or is not a directory, which is the
		// case before any picture is saved.
		File[] files = new File(Environment.getExternalStorageDirectory(), "neat_camera").listFiles();
		return files == null ? new File[0] : files;
	}

	/** The colour at (x, y) of the saved picture, as r, g, b. */
	static int[] colourAt(File picture, int x, int y) throws Exception {
		int pixel = decode(picture).getPixel(x, y);
		// Splits the packed ARGB pixel into channels and drops alpha, e.g. 0xFF00FFFF gives {0,
		// 255, 255}.
		return new int[] {(pixel >> 16) & 0xFF, (pixel >> 8) & 0xFF, pixel & 0xFF};
	}

	static Bitmap decode(File picture) throws Exception {
		byte[] jpeg = Files.readAllBytes(picture.toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	static void assertCyan(int[] rgb) {
		// The thresholds leave room for JPEG compression: red run through Negative should come out
		// near (0, 255, 255), not exactly that.
		assertTrue(rgb[0] < 60 && rgb[1] > 200 && rgb[2] > 200);
	}

	@Test
	public void theShutterSavesAFilteredPictureAndRestartsThePreview() throws Exception {
		NeatCamera camera = PreviewTest.start().get();
		PreviewTest.tapFilter(camera, "Negative");
		camera.findViewById(R.id.shutter_button).performClick();
		Toast capture = ShadowToast.getLatestToast();
		assertEquals("Applying filter and saving picture..", ShadowToast.getTextOfLatestToast());
		Camera device = DeviceCamera.previewing;
		// The flash button is never pressed here, so the camera is expected to take the picture
		// with flash off.
		assertEquals("off", device.getParameters().getFlashMode());

		// a second press while the preview restarts only asks to wait
		camera.findViewById(R.id.shutter_button).performClick();
		assertEquals("please wait a second or two..", ShadowToast.getTextOfLatestToast());

		ShadowContentResolver media = shadowOf(camera.getContentResolver());
		// The MediaStore insert is the last step of saving, so once it is recorded the file is on
		// disk.
		eventually(() -> media.getInsertStatements().size() == 1);
		File[] saved = pictures();
		assertEquals(1, saved.length);
		// The name is "neat ", then groups of digits split by dashes, a space and dots, ending in
		// ".jpg".
		assertTrue(saved[0].getName().matches("neat \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
		// the red left half comes out cyan, the white right half black
		assertCyan(colourAt(saved[0], 10, 10));
		// Only the green channel is checked: it should be near 0 where white has been inverted to
		// black.
		assertTrue(colourAt(saved[0], 310, 10)[1] < 40);
		ContentValues values = media.getInsertStatements().get(0).getContentValues();
		assertEquals(saved[0].getAbsolutePath(), values.getAsString(MediaStore.Images.Media.DATA));
		// With Device.standard and no camera info added, the recorded orientation is 0; compare
		// with the 180 in the next test.
		assertEquals(Integer.valueOf(0), values.getAsInteger(MediaStore.Images.Media.ORIENTATION));
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media.getInsertStatements().get(0).getUri());

		eventually(() -> camera.cameraPreview.isPreviewActive());
		assertTrue(shadowOf(capture).isCancelled());
		// The focus key also takes a picture, which shows up as a second insert.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
		eventually(() -> media.getInsertStatements().size() == 2);

		// a picture that can't be written is not recorded, and a message says so
		eventually(() -> camera.cameraPreview.isPreviewActive());
		// The pictures are deleted before the folder because File.delete removes only empty
		// directories; once the folder is gone, the next save has nowhere to write.
		for (File picture : pictures()) assertTrue(picture.delete());
		assertTrue(new File(camera.pictureDirectory).delete());
		camera.findViewById(R.id.shutter_button).performClick();
		eventually(() -> LaunchTest.dialog() != null);
		assertTrue(LaunchTest.message(LaunchTest.dialog()).startsWith("Unable to save the picture"));
		// The failed save adds no insert, so the count stays at the two pictures taken above.
		assertEquals(2, media.getInsertStatements().size());
	}

	@Test
	public void aPictureIsRecordedWithTheBackCamerasOrientation() throws Exception {
		Device.standard();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		NeatCamera camera = Robolectric.buildActivity(NeatCamera.class).setup().get();
		Device.showSurface(camera);
		// Shows the surface and idles so the preview is running before the shutter is pressed.
		Device.idle(500);
		camera.findViewById(R.id.shutter_button).performClick();
		ShadowContentResolver media = shadowOf(camera.getContentResolver());
		eventually(() -> media.getInsertStatements().size() == 1);
		ContentValues values = media.getInsertStatements().get(0).getContentValues();
		assertEquals(Integer.valueOf(180), values.getAsInteger(MediaStore.Images.Media.ORIENTATION));
	}

	@Test
	public void theFlashButtonCyclesTheModesTheCameraHas() throws Exception {
		NeatCamera camera = PreviewTest.start().get();
		ImageButton flash = camera.findViewById(R.id.flash_button);
		// Each click moves one step along the cycle, starting from off: auto, on, off.
		int[] icons = {R.drawable.flash_auto, R.drawable.flash_on, R.drawable.flash_off};
		for (int icon : icons) {
			flash.performClick();
			assertEquals(icon, shadowOf(flash.getDrawable()).getCreatedFromResId());
		}
		// From off, two clicks go to auto and then on, so the picture is taken with flash "on".
		flash.performClick();
		flash.performClick();
		camera.findViewById(R.id.shutter_button).performClick();
		assertEquals("on", DeviceCamera.previewing.getParameters().getFlashMode());

		// With only off and on available, auto is skipped: the first click gives on and the second
		// gives off.
		DeviceCamera.flashModes = new String[] {"off", "on"};
		camera = PreviewTest.start().get();
		flash = camera.findViewById(R.id.flash_button);
		flash.performClick();
		assertEquals(R.drawable.flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
		flash.performClick();
		assertEquals(R.drawable.flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Menu "Import"; the gallery app hands back a picture file with the given content and the
	 * camera screen comes back.
	 */
	static void importPicture(ActivityController<NeatCamera> controller, byte[] content) throws Exception {
		// Menu item id 6 is expected to start an ACTION_PICK activity.
		shadowOf(controller.get()).clickMenuItem(6);
		Intent pick = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		// Pauses and stops before the result arrives and resumes afterwards, as happens when the
		// picker activity covers the camera screen; the idle then lets the picture be decoded and
		// drawn.
		controller.pause().stop();
		shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		controller.restart().start().resume();
		Device.idle(500);
	}

	@Test
	public void anImportedPictureIsShownFilteredAndSaved() throws Exception {
		ActivityController<NeatCamera> controller = PreviewTest.start();
		NeatCamera camera = controller.get();
		importPicture(controller, DeviceCamera.jpegOf(1600, 1200));
		assertEquals(View.VISIBLE, camera.findViewById(R.id.import_buttons).getVisibility());
		// Import mode shows the save and cancel buttons and hides the flash button.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.flash_button).getVisibility());
		// the right half is white, and turns black once Negative is picked
		eventually(() -> PreviewTest.drawnGrey(camera, 700, 240) > 225);
		PreviewTest.tapFilter(camera, "Negative");
		eventually(() -> PreviewTest.drawnGrey(camera, 700, 240) < 30);

		camera.findViewById(R.id.saveImportButton).performClick();
		// The import buttons hide as soon as save is pressed, before the background save records
		// its insert.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.import_buttons).getVisibility());
		eventually(() -> shadowOf(camera.getContentResolver()).getInsertStatements().size() == 1);
		File saved = pictures()[0];
		Bitmap picture = decode(saved);
		assertEquals(800, picture.getWidth()); // downsampled to the picture size limit
		assertEquals(600, picture.getHeight());
		assertCyan(colourAt(saved, 10, 10));
	}

	@Test
	public void aPictureImportedAgainAfterCameraFramesKeepsItsOwnSize() {
		// Uses a manager on its own with a do-nothing frame callback, without starting any
		// activity.
		MyPreviewManager.setDisplayInfo(1f, 800, 480);
		MyPreviewManager manager = new MyPreviewManager(new CanvasView(RuntimeEnvironment.getApplication(), null), frame -> {});
		Bitmap wide = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
		assertTrue(manager.importBitmap(wide));
		// 320 * 240 * 3 / 2 = 115200 bytes is a full YUV 4:2:0 frame for 320×240, so the manager
		// takes on a camera frame size between the two imports.
		manager.queueFrame(new byte[320 * 240 * 3 / 2], 320, 240);
		// The second import of the same 1600×900 bitmap must still succeed after the camera frame
		// has changed the manager's size.
		assertTrue(manager.importBitmap(wide));
	}

	@Test
	public void cancelAndBackReturnToTheCamera() throws Exception {
		ActivityController<NeatCamera> controller = PreviewTest.start();
		NeatCamera camera = controller.get();
		importPicture(controller, DeviceCamera.jpegOf(320, 240));
		// Cancel must leave import mode and restart the camera preview.
		camera.findViewById(R.id.cancelImportButton).performClick();
		Device.idle(500);
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.import_buttons).getVisibility());
		assertTrue(camera.cameraPreview.isPreviewActive());

		importPicture(controller, DeviceCamera.jpegOf(320, 240));
		// Back leaves import mode too, and no dialog appears.
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.idle(500);
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.import_buttons).getVisibility());
		assertNull(LaunchTest.dialog());
	}

	@Test
	public void aPictureThatCantBeLoadedShowsAMessage() throws Exception {
		ActivityController<NeatCamera> controller = PreviewTest.start();
		// Four bytes do not decode as a picture, and the test expects the "Not enough app
		// memory.." message for that.
		importPicture(controller, new byte[] {1, 2, 3, 4});
		assertEquals("Not enough app memory..", LaunchTest.message(LaunchTest.dialog()));
		assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.import_buttons).getVisibility());
	}

	@Test
	public void withNoCameraTheShutterPicksAPicture() {
		// With no camera, the launched activity's shutter starts a picker instead of taking a
		// picture.
		Device.cameras(0);
		Device.storage(Environment.MEDIA_MOUNTED, 2048);
		NeatCamera camera = LaunchTest.launch();
		camera.findViewById(R.id.shutter_button).performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(camera).getNextStartedActivity().getAction());
	}

	@Test
	public void theGalleryButtonOpensTheGallery() {
		NeatCamera camera = PreviewTest.start().get();
		camera.findViewById(R.id.gallery_button).performClick();
		Intent view = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, view.getData());

		// From here Robolectric refuses to start activities that nothing resolves, so the second
		// click fails and a dialog reports it.
		shadowOf(camera.getApplication()).checkActivities(true);
		camera.findViewById(R.id.gallery_button).performClick();
		assertTrue(LaunchTest.message(LaunchTest.dialog()).startsWith("No activity was found to VIEW image gallery"));
	}
}
