/*
 * Receives YUV frame arrays that MyPreviewManager has finished with or skipped.
 */
package com.torvonix;

public interface FrameSink
{
    public void onFrame(byte[] yuvData);
}
