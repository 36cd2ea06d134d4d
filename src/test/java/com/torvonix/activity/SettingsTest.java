/*
 * Robolectric tests for the settings screen and for the main screen applying settings when it
 * resumes. openSettings clicks the menu item, checks that the started intent targets
 * MyPreferencesActivity and builds that activity from the same intent, so it sees the same device
 * setup. Summaries and enabled states are checked against the device's cameras, and background
 * colour changes are written to the default shared preferences and then checked on the drawn
 * canvas after a pause and resume.
 */
package com.torvonix.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;

import com.torvonix.CameraUtils;
import com.torvonix.Device;
import com.torvonix.neat_camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The settings screen and the main screen applying the settings on resume. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static MyPreferencesActivity openSettings(NeatCamera camera) {
		// Menu item id 5 is expected to start MyPreferencesActivity.
		shadowOf(camera).clickMenuItem(5);
		Intent intent = shadowOf(camera).getNextStartedActivity();
		assertEquals(MyPreferencesActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup().get();
	}

	@Test
	public void theSettingsShowTheirValuesAndTheCameraChoices() {
		NeatCamera camera = PreviewTest.start().get();
		MyPreferencesActivity settings = openSettings(camera);
		Preference selectedCamera = settings.findPreference("selectedCamera");
		assertTrue(selectedCamera.isEnabled());
		assertEquals("Back camera", selectedCamera.getSummary());
		assertEquals("0x404040", settings.findPreference("appBackgroundColor").getSummary());
		assertEquals("By function", settings.findPreference("filterGrouping").getSummary());
		// On this standard device there is no picture size limit setting.
		assertNull(settings.findPreference("pictureSizeLimit"));
		ListPreference ratios = (ListPreference) settings.findPreference("cameraAspectRatio0");
		// Camera 0 offers only "auto" and "1.3333" as aspect ratio choices.
		assertEquals(Arrays.asList("auto", "1.3333"), Arrays.asList(ratios.getEntryValues()));
		assertEquals("auto", ratios.getSummary());

		// summaries follow changes, made as the list's dialog makes them
		((ListPreference) settings.findPreference("filterGrouping")).setValue("alphabetically");
		assertEquals("Alphabetically", settings.findPreference("filterGrouping").getSummary());

		// With one camera, choosing a camera is disabled, and so is the aspect ratio setting for
		// camera 1.
		Device.cameras(1);
		Device.storage(Environment.MEDIA_MOUNTED, 2048);
		settings = openSettings(LaunchTest.launch());
		assertFalse(settings.findPreference("selectedCamera").isEnabled());
		assertTrue(settings.findPreference("cameraAspectRatio0").isEnabled());
		assertFalse(settings.findPreference("cameraAspectRatio1").isEnabled());
	}

	@Test
	public void theBackgroundColourAppliesOnResumeAndABadOneIsIgnored() {
		ActivityController<NeatCamera> controller = PreviewTest.start();
		NeatCamera camera = controller.get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(camera);
		// The colour is written as hex without alpha; after resume the drawn pixel is that colour
		// with full alpha, 0xFF102030.
		prefs.edit().putString("appBackgroundColor", "0x102030").commit();
		controller.pause().resume();
		assertEquals(0xFF102030, drawnAt(camera, 5, 5));

		// A value that cannot be parsed is logged and ignored, so the previous 0x102030 stays in
		// use.
		prefs.edit().putString("appBackgroundColor", "purple").commit();
		controller.pause().resume();
		assertEquals(0x102030, CameraUtils.getBackgroundColor());
		assertTrue(ShadowLog.getLogsForTag("neat camera").stream()
				.anyMatch(log -> log.msg.startsWith("unable to parse value purple")));
	}

	/**
	 * Returns the whole ARGB pixel rather than one channel, and unlike drawnGrey it does not idle
	 * before drawing.
	 */
	static int drawnAt(NeatCamera camera, int x, int y) {
		View canvas = camera.findViewById(R.id.canvasview);
		Bitmap screen = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		canvas.draw(new Canvas(screen));
		return screen.getPixel(x, y);
	}
}
