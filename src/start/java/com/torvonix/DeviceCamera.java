package com.torvonix;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Device stand-in: Robolectric's camera with the flash modes a device reports and a real JPEG of
 * the picture size handed to the picture callback (Robolectric's own hands over an empty array).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	public static String[] flashModes = {"off", "auto", "on"};
	/** The camera whose preview was started last. */
	public static Camera previewing;

	@RealObject
	private Camera camera;

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.getFlashMode() == null) {
			ShadowParameters shadowParameters = Shadow.extract(parameters);
			shadowParameters.setSupportedFlashModes(flashModes);
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		return parameters;
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		previewing = camera;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (shutter != null) shutter.onShutter();
		if (raw != null) raw.onPictureTaken(null, camera);
		if (jpeg != null) jpeg.onPictureTaken(jpegOf(getParameters().getPictureSize()), camera);
	}

	/** A picture of the given size: red on the left half, white on the right. */
	static byte[] jpegOf(Camera.Size size) {
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width / 2; x++) {
				picture.setPixel(x, y, Color.RED);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}
}
