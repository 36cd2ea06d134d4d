/*
 * Saves one captured picture as a JPEG on a background thread and registers it in the media
 * gallery. run takes the given bitmap or decodes the raw bytes. It copies the pixels into a native
 * buffer, lets the preview filter rewrite them in place, copies them back, writes the file and
 * inserts a gallery row. The callback, if set, runs whether the save succeeds, fails to write or
 * runs out of memory.
 */
package com.torvonix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class PictureSaver extends Thread {

	public static final Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	public static boolean enabled = false;
	
	Activity activity;
	private ContentResolver resolver;
	private int previewMode;
	private String directory;
	private Bitmap bitmap;
	private byte[ ] rawData;
	private ByteBuffer rgbBuffer;
	Runnable callback;
	private int orientation;
	
	public PictureSaver(Activity activity, ContentResolver resolver, int previewMode, String directory, Bitmap bitmap, Runnable callback) {
		this.activity = activity;
		this.resolver = resolver;
		this.previewMode = previewMode;
		this.directory = directory;
		this.rawData = null;
		this.bitmap = bitmap;
		this.callback = callback;
		this.orientation = 0;
	}
		
	public PictureSaver(Activity activity, ContentResolver resolver, int previewMode, String directory, byte[ ] rawData, Runnable callback, int orientation) {
		this.activity = activity;
		this.resolver = resolver;
		this.previewMode = previewMode;
		this.directory = directory;
		this.rawData = rawData;
		this.callback = callback;
		this.orientation = orientation;
	}

	public void reportOutOfMemory() {
		activity.runOnUiThread(new OutOfMemoryNotifier(this));
	}
	
	@Override
	public void run() {
		long now = System.currentTimeMillis();
		String imageTitle = "neat " + CameraUtils.formatTimestamp(now) + ".jpg";
		CameraUtils.logInfo("queued saving of : filename = %s ", imageTitle);
		
		// Only one picture is processed at a time; the passed bitmap is used only once
		File imageFile = null;
		synchronized (getClass()) {
			Bitmap bmp;
			// Clearing the field drops this saver's hold on the bitmap once it is taken.
			if (bitmap != null) {
				bmp = bitmap;
				bitmap = null;
			} else {
				bmp = CameraUtils.decodeBitmap(rawData, Bitmap.Config.ARGB_8888);
			}
			// A null result is treated as lack of memory; the message and the callback are both
			// handed to the UI thread.
			if (bmp == null) {
				CameraUtils.logError("pictureSaver: out of memory case #1");
				reportOutOfMemory();
				return;
			}
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// Four bytes per ARGB_8888 pixel, so a 4000 by 3000 picture needs 48,000,000 bytes;
			// width times height times 4 must fit in an int.
			rgbBuffer = CameraUtils.allocNativeBuffer("PictureSaver.rgbBuffer", null, w*h*4);
			if (rgbBuffer == null) {
				reportOutOfMemory();
				return;
			}
			// Copying moves the buffer's position, so it is rewound before each copy; without the
			// second rewind the copy back would start at the end.
			rgbBuffer.rewind();
			bmp.copyPixelsToBuffer(rgbBuffer);

			// Mode 0 skips the filter and saves the pixels unchanged.
			if (previewMode != 0) {
				MyPreviewManager.runFilter(previewMode, rgbBuffer, w, h);
			}
			rgbBuffer.rewind();
			bmp.copyPixelsFromBuffer(rgbBuffer);
			CameraUtils.freeBuffer("PictureSaver.rgbBuffer", rgbBuffer);
			rgbBuffer = null;
			
			// The directory is joined without a separator, so it must already end with one.
			String imagePath = directory + imageTitle;
			imageFile = new File(imagePath);
			
			try {
				FileOutputStream imageOut = new FileOutputStream(imageFile);
				bmp.compress(Bitmap.CompressFormat.JPEG, 90, imageOut);
				imageOut.close();
				// The bitmap is recycled only after the file is written and closed.
				bmp.recycle();
			} catch (IOException e) {
				CameraUtils.logError(e.getMessage());
				// Nothing was written, so nothing is recorded; the callback still releases the caller.
				CameraUtils.showMessage(activity, "Unable to save the picture: " + e.getMessage(), null);
				if (callback != null)
					callback.run();
				return;
			}
		}

		long saveTime = System.currentTimeMillis() - now;
		CameraUtils.logInfo("finished saving of : filename = %s, took %s ms ", imageTitle, saveTime);

		// store the picture in the gallery app
		
		// Save the name and description of the picture in a ContentValues map.  
		ContentValues values = new ContentValues();
		// The row points at the file's absolute path and dates the picture by the time saving
		// began.
		values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
		values.put(MediaStore.Images.Media.TITLE, imageTitle);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, imageTitle);
		values.put(MediaStore.Images.Media.DATE_TAKEN, now);
	
		// Set only by the raw-data constructor; bitmap saves record 0.
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		resolver.insert(imageContentUri, values);
	
		// Runs on this saver thread, while the out-of-memory path runs it on the UI thread.
		if (callback != null) {
			callback.run();
		}
}
}
