/*
 * Launches the camera activity on a simulated device and checks what the user meets first: the
 * main screen, warnings for a missing camera or unusable storage, the Credits and More Apps menu
 * items, and the confirmation that Back asks for. Helpers read the newest dialog's message and
 * click its buttons by id.
 */
package com.torvonix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.torvonix.Device;
import com.torvonix.neat_camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Launch, the storage check, Credits / More Apps, Exit and the dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	static NeatCamera launch() {
		// Setup runs the activity through create, start and resume, and the idle then lets work
		// posted to the main looper during launch run before the checks.
		NeatCamera camera = Robolectric.buildActivity(NeatCamera.class).setup().get();
		Device.idle(500);
		return camera;
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textMessage)).getText().toString();
	}

	static void click(Dialog dialog, int buttonId) {
		dialog.findViewById(buttonId).performClick();
	}

	@Test
	public void launchShowsTheMainScreenAndMakesThePictureDirectory() throws Exception {
		Device.standard();
		NeatCamera camera = launch();
		Device.showSurface(camera);
		Device.idle(500);
		for (int id : new int[] {R.id.canvasview, R.id.cameraPreviewSurfaceView, R.id.filterGallery,
				R.id.gallery_button, R.id.shutter_button, R.id.flash_button, R.id.adPlaceHolder}) {
			assertEquals(View.VISIBLE, camera.findViewById(id).getVisibility());
		}
		assertEquals(7, ((Gallery) camera.findViewById(R.id.filterGallery)).getCount());
		// The picture directory is made on external storage at launch, and no dialog shows with a
		// mounted card and 2 GB free.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "neat_camera").isDirectory());
		assertTrue(camera.cameraPreview.isPreviewActive());
		assertNull(dialog());
	}

	@Test
	public void withNoCameraTheWarningShows() {
		Device.cameras(0);
		Device.storage(Environment.MEDIA_MOUNTED, 2048);
		NeatCamera camera = launch();
		assertEquals(camera.getString(R.string.no_camera_warning), message(dialog()));
	}

	@Test
	public void storageThatCantBeUsedEndsTheApp() {
		Device.cameras(2);
		Device.storage(Environment.MEDIA_REMOVED, 0);
		NeatCamera camera = launch();
		// Each storage state gives its own message. With removed storage the card cannot be read
		// or written, and OK ends the app.
		assertTrue(message(dialog()).contains("unable to read/write"));
		click(dialog(), R.id.okButton);
		assertTrue(camera.isFinishing());

		Device.storage(Environment.MEDIA_MOUNTED_READ_ONLY, 2048);
		launch();
		assertTrue(message(dialog()).contains("read-only"));

		// With 9 MB free the app ends after OK, and the message states the free amount in MB. With
		// 40 MB, as in the next test, it only warns.
		Device.storage(Environment.MEDIA_MOUNTED, 9);
		camera = launch();
		assertTrue(message(dialog()).contains("EXTREMELY low"));
		assertTrue(message(dialog()).contains("(9 MB available.)"));
		click(dialog(), R.id.okButton);
		assertTrue(camera.isFinishing());
	}

	@Test
	public void lowStorageOnlyWarns() {
		Device.cameras(2);
		Device.storage(Environment.MEDIA_MOUNTED, 40);
		NeatCamera camera = launch();
		Dialog warning = dialog();
		assertTrue(message(warning).contains("running LOW"));
		warning.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(warning.isShowing()); // Back does not cancel it
		// OK alone closes the warning. Unlike the storage errors, the activity keeps running and
		// the picture directory is still made.
		click(warning, R.id.okButton);
		assertFalse(warning.isShowing());
		assertFalse(camera.isFinishing());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "neat_camera").isDirectory());
	}

	@Test
	public void creditsAndMoreApps() {
		Device.standard();
		NeatCamera camera = launch();
		shadowOf(camera).clickMenuItem(2);
		assertTrue(message(dialog()).startsWith("Neat Camera 1.02"));
		assertTrue(message(dialog()).contains("Copyright"));

		// Menu item 4 opens the store page with an ACTION_VIEW intent on a market URI. Once
		// Robolectric checks that some activity resolves it, the same item gives an error dialog
		// instead.
		shadowOf(camera).clickMenuItem(4);
		Intent market = shadowOf(camera).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());

		shadowOf(camera.getApplication()).checkActivities(true);
		shadowOf(camera).clickMenuItem(4);
		assertTrue(message(dialog()).startsWith("No activity was found"));
	}

	@Test
	public void backAsksBeforeExiting() {
		Device.standard();
		NeatCamera camera = launch();
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog confirm = dialog();
		assertEquals("Exit app ?", message(confirm));
		// Back does not cancel the dialog
		confirm.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(confirm.isShowing());
		// No closes the dialog and keeps the app running. Back then brings a new dialog, whose Yes
		// finishes the activity.
		click(confirm, R.id.noButton);
		assertFalse(confirm.isShowing());
		assertFalse(camera.isFinishing());

		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(dialog(), R.id.yesButton);
		assertTrue(camera.isFinishing());
	}
}
