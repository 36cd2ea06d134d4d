package com.torvonix.activity;

import static org.junit.Assert.*;

import android.widget.Gallery;

import com.torvonix.Device;
import com.torvonix.neat_camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsTheMainScreen() throws Exception {
		Device.standard();
		NeatCamera camera = Robolectric.buildActivity(NeatCamera.class).setup().get();
		Device.showSurface(camera);
		Device.idle(500);
		assertNotNull(camera.cameraPreview.getCamera());
		assertTrue(camera.cameraPreview.isPreviewActive());
		Gallery strip = camera.findViewById(R.id.filterGallery);
		assertEquals(7, strip.getCount());
		assertTrue(Device.deliver(Device.frame()));
	}
}
