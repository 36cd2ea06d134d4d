/*
 * Static helpers for a camera app: picture sizing and rotation math, Android logging, dialogs
 * posted to the UI thread, and bitmap decoding. The two decode paths, loadBitmap and decodeBitmap,
 * read the bounds, pick a power-of-two sample size against pictureSizeLimit, decode, and then
 * copyBitmap moves the pixels through a native buffer into a fresh bitmap. Native buffers go
 * through allocNativeBuffer and freeBuffer, which keep a running byte total, a peak, and a per-tag
 * count that dumpOutstandingAllocs and logMemoryStats report. The per-tag counts are changed only
 * under the class lock; the byte totals are not.
 */
package com.torvonix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Set;

public class CameraUtils {
	/**
	 * Running total of native buffer bytes, raised by allocNativeBuffer and lowered by freeBuffer.
	 */
	static int allocatedBytes = 0;
	static int peakAllocatedBytes = 0;
	/**
	 * Maps an allocation tag to the number of buffers allocated minus freed under it; read and
	 * written only in synchronized methods.
	 */
	static HashMap allocCounts = new HashMap();

	/**
	 * Pixel budget (width times height) that computeSampleSize aims to stay at or below when
	 * decoding.
	 */
	private static int pictureSizeLimit = 1000000;
	private static int backgroundColor = 0x404040;
	private static int cameraCount;

	public static int getAllocatedBytes() {
		return allocatedBytes;
	}

	/**
	 * Returns 0 for a zero height rather than dividing by zero.
	 */
	static double aspectRatio(int width, int height) {
		if (height == 0)
			return 0;
		else
			return (double) (width) / (double) (height);
	}

	/**
	 * Crops one dimension so the picture matches the display aspect ratio, always rounding both to
	 * even. For example, 1000x800 with ratio 1.5: fittedX = 1200 is not below 1000, fittedY = 666
	 * is below 800, so the result is {1000, 666}.
	 */
	public static int[] fitDimensions(int width, int height,
			float displayAspectRatio) {
		double pictureRatio;
		
		int[] res = { CameraUtils.alignDown(width, 2),
				CameraUtils.alignDown(height, 2) };
		pictureRatio = aspectRatio(width, height);

		// the picture dims already are almost 100% exact match to display
		// aspect ratio..
		if (Math.abs(((float) pictureRatio) - displayAspectRatio) < 0.05f) {
			return res;
		}

		int fittedX = (int) (height * displayAspectRatio);
		int fittedY = (int) (width / displayAspectRatio);
		if (fittedX < width)
			res[0] = CameraUtils.alignDown(fittedX, 2);
		else if (fittedY < height)
			res[1] = CameraUtils.alignDown(fittedY, 2);
		return res;
	}

	public static int alignDown(int value, int alignment) {
		return value / alignment * alignment;
	}

	/**
	 * Shrinks each side by 50 * scaleRatio pixels, rounded, then aligned to even; 1280x720 with a
	 * ratio of 2 gives 1180x620.
	 */
	public static int[] scaleDimensions(int width, int height, float scaleRatio) {
		/* 
		 * reserve some room around the edges..
		 */
		int paddingPx = 50;

		/* ignore request if the original resolution is already too low..
		 */
		if (width < 200 || height < 200)
			return new int[] { width, height };
		else {
			int newWidth = Math.round(width - (paddingPx * scaleRatio));
			int newHeight = Math.round(height - (paddingPx * scaleRatio));
			return new int[] { alignDown(newWidth, 2), alignDown(newHeight, 2) };
		}
	}

	/**
	 * Any formatting error is caught and printed, so a bad format string never reaches the caller;
	 * a null format logs the text "null".
	 */
	static public void logInfo(String fmtStr, Object... args) {
		try {
			if (fmtStr == null)
				Log.i("neat camera", "null");
			else
				Log.i("neat camera", String.format(fmtStr, args));

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static public void logError(String fmtStr, Object... args) {
		try {
			if (fmtStr == null)
				Log.e("neat camera", "null");
			else
				Log.e("neat camera", String.format(fmtStr, args));

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	static public void logWarning(String fmtStr, Object... args) {
		try {
			if (fmtStr == null)
				Log.w("neat camera", "null");
			else
				Log.w("neat camera", String.format(fmtStr, args));

		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static int getPeakAllocatedBytes() {
		return peakAllocatedBytes;
	}

	/**
	 * A negative count is reported too, since any nonzero value is treated as outstanding.
	 */
	public static synchronized void dumpOutstandingAllocs() {
		boolean dumped = false;

		Set<Object> keys = allocCounts.keySet();
		for (Object k : keys) {
			Integer i = (Integer) allocCounts.get(k);

			if (i != null && i != 0) {
				logInfo("allocCounter : tag %s has %s outstanding allocs.", k, i);
				dumped = true;
			}
		}

		if (!dumped) {
			logInfo("allocCounter : there are currently NO outstanding allocs..");
		}
	}

	public static void setCameraCount(int cameraCount) {
		CameraUtils.cameraCount = cameraCount;
	}

	public static int getCameraCount() {
		return cameraCount;
	}

	public static int getPictureSizeLimit() {
		return pictureSizeLimit;
	}

	public static int computeRotation(int initialOrientation,
			int orientationCorrection) {

		int actualAngle = initialOrientation;
		// Adds the correction and wraps to 0..359, then snaps to the nearest quarter turn. For
		// example, with a correction of 90, 0 becomes 90, and 270 becomes 0.
		actualAngle = (actualAngle + 360 + orientationCorrection) % 360;

		if (actualAngle < 45)
			return 0;
		else if (actualAngle < 135)
			return 90;
		else if (actualAngle < 225)
			return 180;
		else if (actualAngle < 315)
			return 270;

		// Angles from 315 to 359 reach here and snap to 0, being nearest a full turn.
		return 0;
	}

	public static void setBackgroundColor(int rgbVal) {
		CameraUtils.backgroundColor = rgbVal;
	}

	public static int getBackgroundColor() {
		return CameraUtils.backgroundColor;
	}

	public static String getPhotoDirectory() {
		return Environment.getExternalStorageDirectory() + "/neat_camera/";
	}

	/**
	 * Free space is block size times available blocks, in whole MiB; 4096-byte blocks and 262144
	 * free ones give 1024.
	 */
	public static long getAvailableStorageMb() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());

		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		long freeBytes = blockSize * availableBlocks;

		return freeBytes / (1024 * 1024);
	}

	/**
	 * Posting to the UI thread lets callers on any thread show the dialog.
	 */
	public static void showMessage(Activity activity, CharSequence message,
			DialogInterface.OnClickListener listener) {
		activity.runOnUiThread(new MessageDialogRunnable(activity, message,
				listener));
	}

	public static void showConfirm(Activity activity, String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		activity.runOnUiThread(new ConfirmDialogRunnable(activity, message,
				positiveListener, negativeListener));
	}

	/**
	 * Decodes twice: first bounds only, to pick a sample size, then the real decode. Returns null
	 * if the bounds are unknown, decoding fails, or an I/O or out-of-memory error occurs.
	 */
	public static Bitmap loadBitmap(ContentResolver resolver, Uri uri,
			Bitmap.Config preferredConfig) {

		final String logTag = "Utils.makeBitmap()";
		InputStream cr = null;
		Bitmap bm = null;

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			cr = resolver.openInputStream(uri);

			BitmapFactory.decodeStream(cr, null, options);
			// The bounds pass consumes the stream, so it is closed and reopened for the second
			// decode; setting cr to null keeps the finally block from closing it again.
			cr.close();
			cr = null;

			if (!options.mCancel && options.outWidth != -1
					&& options.outHeight != -1) {

				// We are most likely going to resize the bitmap.
				options.inSampleSize = computeSampleSize(options.outWidth,
						options.outHeight, pictureSizeLimit);
				logInfo(
						"import -- Using pictureSizeLimit = %s, sample scale of %s",
						pictureSizeLimit, options.inSampleSize);

				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inPreferredConfig = preferredConfig;

				cr = resolver.openInputStream(uri);
				Bitmap decoded = BitmapFactory.decodeStream(cr, null, options);
				cr.close();
				cr = null;

				// print out all relevant information.
				if (decoded == null) {
					logInfo("%s : BitmapFactory.decodeStream() failed..", logTag);
				} else {

					final double aspectRatio = aspectRatio(decoded.getWidth(),
							decoded.getHeight());

					logInfo(
							"import -- scaled picture dims = %sx%s , sample scale was %s, aspect ratio = %s ",
							decoded.getWidth(), decoded.getHeight(), options.inSampleSize,
							aspectRatio);

					// The decoded bitmap is recycled inside copyBitmap, so only the copy is
					// returned.
					bm = copyBitmap(decoded);
				}
			}
		} catch (IOException e) {
			logError("io exception %s", e.getMessage());
		} catch (OutOfMemoryError e) {
			logError("Got oom exception %s", e.getMessage());
		} finally {
			if (cr != null) {
				try {
					cr.close();
				} catch (Exception ex) {
					logWarning("warning %s", ex.getMessage());
				}
			}
		}
		return bm;
	}

	public static void logMemoryStats(String tag) {
		long totalMem = Runtime.getRuntime().totalMemory() / 1024;
		long maxMem = Runtime.getRuntime().maxMemory() / 1024;
		long freeMem = Runtime.getRuntime().freeMemory() / 1024;

		// Direct memory is what allocNativeBuffer tracks, not what the VM heap reports.
		long directMem = getAllocatedBytes() / 1024;
		long peakDirectMem = getPeakAllocatedBytes() / 1024;

		long nativeAllocSize = (Debug.getNativeHeapAllocatedSize() / 1024);
		long nativeFreeSize = (Debug.getNativeHeapFreeSize() / 1024);
		long nativeSize = (Debug.getNativeHeapSize() / 1024);

		CameraUtils.logInfo(
				"%s: mem stats: used: %s KB free: %s KB, heap: %s/%s KB direct: %s/%s KB",
				tag, (totalMem - freeMem), freeMem, totalMem, maxMem,
				directMem, peakDirectMem);
		CameraUtils.logInfo("%s: native mem stats: used: %s KB, free: %s KB, size: %s KB",
				tag, nativeAllocSize, nativeFreeSize, nativeSize);

		CameraUtils.dumpOutstandingAllocs();

	}

	/**
	 * Copies the pixels into a native buffer, recycles the original, and builds a new bitmap from
	 * the buffer. In every path the original is recycled and the buffer freed. Returns null when
	 * the buffer cannot be allocated, the new bitmap is not created, or an exception occurs.
	 */
	private static Bitmap copyBitmap(Bitmap oldBitmap) {
		Bitmap newBitmap = null;
		ByteBuffer buf = null;

		try {
			/*
			 * temporarily copy the bitmap data to a dynamically allocated
			 * direct/native buffer, recycle the original and rebuild a new
			 * bitmap from the buffer..
			 */
			Bitmap.Config oldConfig = oldBitmap.getConfig();

			int origWidth = oldBitmap.getWidth();
			int origHeight = oldBitmap.getHeight();
			// A null source buffer makes allocNativeBuffer always allocate a new one under this
			// tag, which the finally block frees under the same tag.
			buf = CameraUtils.allocNativeBuffer(
					"Utils.bitmapPixels",
					null,
					origWidth * origHeight * 4 // ARGB_8888 config.
			);
			if (buf != null) {
				((Buffer) buf).rewind();
				oldBitmap.copyPixelsToBuffer(buf);

				oldBitmap.recycle();
				// Cleared so the finally block does not recycle it a second time.
				oldBitmap = null;

				newBitmap = Bitmap
						.createBitmap(origWidth, origHeight, oldConfig);

				if (newBitmap == null) {
					logWarning(
							"creation of mutable bitmap failed (most likely due to out of memory condition) !");
					return null;
				}

				((Buffer) buf).rewind();
				newBitmap.copyPixelsFromBuffer(buf);
				return newBitmap;
			}
		} catch (Exception ex) {
			logError("got exception: %s ", ex.getMessage());
			if (newBitmap != null)
				newBitmap.recycle();
		} finally {
			// Reached with oldBitmap still set only when the buffer was not allocated or an
			// exception came before the recycle.
			if (oldBitmap != null) {
				try {
					oldBitmap.recycle();
				} catch (Exception ignored) {
				}
			}

			if (buf != null) {
				CameraUtils.freeBuffer("Utils.bitmapPixels", buf);
			}
		}
		return null;

	}

	/**
	 * Same two-pass decode as loadBitmap but over a byte array; only out-of-memory errors are
	 * caught here.
	 */
	public static Bitmap decodeBitmap(byte[] bitmapData,
			Bitmap.Config preferredConfig) {
		Bitmap bm = null;
		final String logTag = "Utils.makeBitmap()";

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length,
					options);

			if ((!options.mCancel && options.outWidth != -1 && options.outHeight != -1)) {

				// We are most likely going to resize the bitmap..
				options.inSampleSize = computeSampleSize(options.outWidth,
						options.outHeight, pictureSizeLimit);
				CameraUtils.logInfo(
						"Using pictureSizeLimit = %s, sample scale of %s",
						pictureSizeLimit, options.inSampleSize);

				options.inJustDecodeBounds = false;
				options.inDither = false;
				options.inPreferredConfig = preferredConfig;
				Bitmap decoded = BitmapFactory.decodeByteArray(bitmapData, 0,
						bitmapData.length, options);
				if (decoded == null) {
					CameraUtils
							.logInfo("%s : BitmapFactory.decodeByteArray() failed..",
									logTag);
				} else {
					double aspectRatio = aspectRatio(decoded.getWidth(),
							decoded.getHeight());

					logInfo(
							"scaled picture dims = %sx%s , sample scale was %s, aspect ratio = %s ",
							decoded.getWidth(), decoded.getHeight(), options.inSampleSize,
							aspectRatio);
					bm = copyBitmap(decoded);
				}
			}
		} catch (OutOfMemoryError e) {
			CameraUtils.logError("Got oom exception %s", e.getMessage());
		}
		return bm;
	}

	/**
	 * Doubles the scale until width/scale times height/scale fits the target, for at most 8
	 * doublings, so the result is a power of two from 1 to 256. For example, 4000x3000 against
	 * 1000000: scale 2 gives 3000000, scale 4 gives 750000, so 4 is returned.
	 */
	public static int computeSampleSize(int currWidth, int currHeight,
			int targetSizePixels) {
		int sampleScale = 1;

		if (currWidth < 1 || currHeight < 1)
			return sampleScale;

		for (int i = 0; i < 8; ++i) {
			int newWidth = currWidth / sampleScale;
			int newHeight = currHeight / sampleScale;

			int newSize = newWidth * newHeight;
			if (newSize <= targetSizePixels) {
				break;
			}
			sampleScale *= 2;
		}
		return sampleScale;
	}

	public static String formatTimestamp(long ts) {
		return DateFormat.format("yyyy-MM-dd kk.mm.ss", ts).toString();
	}

	/**
	 * A tag not yet seen starts from 0.
	 */
	private static synchronized void incrementAllocCount(String tag) {
		Integer i = (Integer) allocCounts.get(tag);
		if (i == null) {
			i = 0;
		}

		i = i + 1;
		allocCounts.put(tag, i);
	}

	/**
	 * A tag not yet seen starts from 0, so freeing under an unknown tag leaves it at -1.
	 */
	private static synchronized void decrementAllocCount(String tag) {
		Integer i = (Integer) allocCounts.get(tag);
		if (i == null) {
			i = 0;
		}

		i = i - 1;
		allocCounts.put(tag, i);
	}

	/**
	 * Returns the given buffer if its capacity equals the requested size;
	 * otherwise frees it and allocates a new native buffer of that size.
	 * 
	 * @param allocTag tag used for allocation bookkeeping
	 * @param src existing buffer, may be null
	 * @param requestedSize size in bytes
	 * @return the buffer, or null when out of memory
	 */
	public static ByteBuffer allocNativeBuffer(String allocTag,
			ByteBuffer src, int requestedSize) {

		ByteBuffer newBuf = null;
		// Reuse only on an exact capacity match; any other size, larger or smaller, is freed and
		// replaced.
		if (src != null && src.capacity() == requestedSize) {
			newBuf = src;
		} else {
			/* existing allocation (if one exists) does not have the requested
			 * capacity -> free old buffer first.. */
			CameraUtils.freeBuffer(allocTag, src);
		}

		if (newBuf == null) {

			try {
				newBuf = MyPreviewManager.allocateNativeBuffer(requestedSize);
				// Bookkeeping runs only after the allocation returns, so a failed allocation
				// leaves the totals unchanged.
				allocatedBytes += requestedSize;
				if (peakAllocatedBytes < allocatedBytes) {
					peakAllocatedBytes = allocatedBytes;
				}
				CameraUtils.incrementAllocCount(allocTag);
			} catch (OutOfMemoryError e1) {
				logInfo(
						"%s : out of memory while re-allocating direct buffer, requested size : %s..",
						allocTag, requestedSize);
				newBuf = null;
			}
		}

		return newBuf;
	}

	/**
	 * The tag must be the one used at allocation for the per-tag counts to return to zero.
	 */
	public static void freeBuffer(String allocTag, ByteBuffer buf) {
		if (buf != null) {
			allocatedBytes -= buf.capacity();
			decrementAllocCount(allocTag);
		}

		MyPreviewManager.freeNativeBuffer(buf);
	}

	public static boolean isOldSdk() {
		// True only on that one API level, not on any earlier one.
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1);
	}

	/**
	 * All three build fields must match for this to return true.
	 */
	public static boolean isEmulator() {
		return "unknown".equals(Build.BOARD) && "generic".equals(Build.DEVICE) && "generic".equals(Build.BRAND);
	}
}
