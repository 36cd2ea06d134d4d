package com.torvonix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Device stand-in: Robolectric's camera, optionally with other flash modes and picture sizes, that
 * hands a real JPEG of the picture size to the picture callback (Robolectric's own hands over an
 * empty array).
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	/** The flash modes the next cameras report; null keeps Robolectric's auto, on and off. */
	public static String[] flashModes;
	/** The picture sizes the next cameras report, as "2048x1536,640x480"; null keeps Robolectric's. */
	public static String pictureSizes;
	/** The camera whose preview was started last. */
	public static Camera previewing;

	@RealObject
	private Camera camera;
	private boolean configured;

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (!configured && flashModes != null) {
			ShadowParameters shadowParameters = Shadow.extract(parameters);
			shadowParameters.setSupportedFlashModes(flashModes);
			parameters.setFlashMode(flashModes[0]);
		}
		if (!configured && pictureSizes != null) {
			parameters.set("picture-size-values", pictureSizes);
		}
		configured = true;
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
		Camera.Size size = getParameters().getPictureSize();
		if (jpeg != null) jpeg.onPictureTaken(jpegOf(size.width, size.height), camera);
	}

	/** A picture of the given size: red on the left half, white on the right. */
	public static byte[] jpegOf(int width, int height) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(picture).drawRect(0, 0, width / 2, height, red);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}
}
