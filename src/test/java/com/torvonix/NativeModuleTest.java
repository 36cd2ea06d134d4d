package com.torvonix;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;

/** The native module: NV21 decoding, the filters and their order, and its buffers. */
@RunWith(RobolectricTestRunner.class)
public class NativeModuleTest {
	/** A native buffer holding the given pixels as R,G,B,A bytes. */
	static ByteBuffer pixels(int... rgb) {
		ByteBuffer buffer = CameraUtils.allocNativeBuffer("test", null, rgb.length / 3 * 4);
		for (int i = 0; i < rgb.length; i += 3) {
			buffer.put((byte) rgb[i]).put((byte) rgb[i + 1]).put((byte) rgb[i + 2]).put((byte) 255);
		}
		return buffer;
	}

	static int[] filtered(int flavor, int... rgb) {
		ByteBuffer buffer = pixels(rgb);
		MyPreviewManager.runFilter(flavor, buffer, rgb.length / 3, 1);
		int[] out = new int[rgb.length];
		for (int i = 0, p = 0; i < out.length; i += 3, p += 4) {
			out[i] = buffer.get(p) & 0xFF;
			out[i + 1] = buffer.get(p + 1) & 0xFF;
			out[i + 2] = buffer.get(p + 2) & 0xFF;
			assertEquals(-1, buffer.get(p + 3));
		}
		CameraUtils.freeBuffer("test", buffer);
		return out;
	}

	@Test
	public void nv21IsDecodedAndScaledNearestNeighbour() {
		// 4x2 frame: the left half red, the right half blue; V,U pairs follow the Y plane
		byte[] frame = {81, 81, 41, 41, 81, 81, 41, 41, (byte) 240, 90, 110, (byte) 240};
		ByteBuffer rgb = pixels(0, 0, 0, 0, 0, 0);
		MyPreviewManager.decodeYUVAndRunFilter(rgb, frame, 4, 2, 2, 1, 0, true);
		int[] decoded = new int[8];
		for (int i = 0; i < 8; i++) decoded[i] = rgb.get(i) & 0xFF;
		assertTrue(decoded[0] > 230 && decoded[1] < 25 && decoded[2] < 25 && decoded[3] == 255); // red
		assertTrue(decoded[4] < 25 && decoded[5] < 25 && decoded[6] > 230 && decoded[7] == 255); // blue
		// a frame shorter than its size is left alone
		MyPreviewManager.decodeYUVAndRunFilter(rgb, new byte[6], 4, 2, 2, 1, 0, true);
		assertEquals(decoded[0], rgb.get(0) & 0xFF);
	}

	@Test
	public void eachFilterCodeOnKnownPixels() {
		int[] pixels = {200, 100, 50, 10, 20, 30};
		assertArrayEquals(pixels, filtered(0, pixels));
		assertArrayEquals(new int[] {10, 20, 30, 200, 100, 50}, filtered(1, pixels)); // mirror
		assertArrayEquals(new int[] {124, 124, 124, 18, 18, 18}, filtered(2, pixels)); // mono
		assertArrayEquals(new int[] {164, 144, 104, 58, 38, 0}, filtered(3, pixels)); // sepia
		assertArrayEquals(new int[] {55, 155, 205, 245, 235, 225}, filtered(4, pixels)); // negative
		// sparkle: brush 0 is stamped on grid points brighter than 200
		MyPreviewManager.setJniBrush(0, 1, 1, new int[] {0xFF00FF00});
		assertArrayEquals(new int[] {0, 255, 0, 10, 20, 30}, filtered(5, 250, 250, 250, 10, 20, 30));
		MyPreviewManager.setDefaultBrush(RuntimeEnvironment.getApplication().getResources());
	}

	@Test
	public void filterBytesRunFromTheLowByteUntilAZero() {
		assertArrayEquals(new int[] {91, 111, 151}, filtered(0x0403, 200, 100, 50)); // sepia, negative
		assertArrayEquals(new int[] {170, 150, 110}, filtered(0x0304, 200, 100, 50)); // negative, sepia
		assertArrayEquals(new int[] {200, 100, 50}, filtered(0x0400, 200, 100, 50));
	}

	@Test
	public void buffersAreZeroedAndAFailedAllocationGivesNull() {
		ByteBuffer buffer = CameraUtils.allocNativeBuffer("test", null, 64);
		assertTrue(buffer.isDirect());
		for (int i = 0; i < 64; i++) assertEquals(0, buffer.get(i));
		assertSame(buffer, CameraUtils.allocNativeBuffer("test", buffer, 64));
		CameraUtils.freeBuffer("test", buffer);
		assertNull(CameraUtils.allocNativeBuffer("test", null, -1));
		MyPreviewManager.freeNativeBuffer(null);
	}
}
