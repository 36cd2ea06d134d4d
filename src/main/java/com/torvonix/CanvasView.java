package com.torvonix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Shows the picture MyPreviewManager renders, scaled into the visual rectangle and centred on the
 * screen, over the background colour.
 */
public class CanvasView extends View {
	private Bitmap bitmap;
	private final Rect visualRect = new Rect();

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVisualDimensions(int visualWidth, int visualHeight, int screenWidth, int screenHeight) {
		int left = (screenWidth - visualWidth) / 2;
		int top = (screenHeight - visualHeight) / 2;
		visualRect.set(left, top, left + visualWidth, top + visualHeight);
	}

	public synchronized void clear() {
		bitmap = null;
	}

	/**
	 * Called on the preview manager's thread with R,G,B,A bytes, the order an ARGB_8888 bitmap
	 * holds them in.
	 */
	public void drawRgbBuffer(ByteBuffer rgbBuffer, int width, int height) {
		synchronized (this) {
			if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			rgbBuffer.rewind();
			bitmap.copyPixelsFromBuffer(rgbBuffer);
		}
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.drawColor(0xFF000000 | CameraUtils.getBackgroundColor());
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, visualRect, null);
		}
	}
}
