/*
 * Turns camera preview frames, or an imported bitmap, into filtered RGB pixels and draws them on a
 * CanvasView from its own thread. queueFrame sizes the RGB buffer from the frame and queues the
 * YUV array. importBitmap writes scaled pixels straight into that buffer and marks a pending frame
 * instead. run waits on queueLock for work, takes the newest frame, returns older frames to the
 * FrameSink, runs the native decode-and-filter step, hands the frame back and draws the buffer.
 * The filter choice and display size are static and shared by all instances, and after setStopped
 * ends the loop, run frees both native buffers.
 */
package com.torvonix;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvonix.neat_camera.R;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class MyPreviewManager extends Thread
{
    static {
        // Loads the native library behind the native methods below before any instance exists. The
        // decode options ask for ARGB_8888 bitmaps, which use four bytes per pixel.
        System.loadLibrary("my-preview-module");
        decodeOptions = new BitmapFactory.Options();
        MyPreviewManager.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // decodeLock makes calls to runFilter run one at a time.
        decodeLock = new Integer(2);
    }

    /**
     * Receives every array taken off the queue, whether it was filtered, skipped as the wrong
     * length or passed over for a newer one.
     */
    private FrameSink frameSink;

    /**
     * Size of the latest frame or bitmap as set by setPreviewSize. It is 0 until the first frame,
     * and run skips its pass while any size is 0.
     */
    private int frameWidth;
    private int frameHeight;

    /**
     * Size of the filtered RGB image as set by allocateRgbBuffer. It can be smaller than the frame
     * when it is scaled to fit the screen.
     */
    private int rgbWidth;
    private int rgbHeight;

    /**
     * Native buffer of rgbWidth*rgbHeight*4 bytes, which the filter writes and canvasView draws.
     */
    private ByteBuffer rgbBuffer;

    /**
     * Holds the scaled pixels of importedBitmap so that importing the same bitmap again needs no
     * rescale.
     */
    private ByteBuffer importedRgbBuffer;
    private Bitmap importedBitmap;

    private CanvasView canvasView;

    /**
     * YUV arrays waiting for the filter, guarded by the list's own monitor, while queueLock
     * carries the wakeups.
     */
    private LinkedList yuvQueue = new LinkedList();
    /**
     * Set by importBitmap when rgbBuffer holds pixels that have no YUV frame, and cleared after a
     * filter pass completes.
     */
    private boolean hasPendingFrame = false;
    private Integer queueLock = new Integer(3);

    /**
     * True while run is between taking a frame and handing it back.
     */
    boolean processing = false;
    boolean stopped = false;

    /**
     * The current filter, shared by all instances. setFilter writes it and run reads it, both
     * under the class lock.
     */
    static String filterName;
    static int filterType = 0;

    public static int getFilterType()
    {
        return filterType;
    }

    /**
     * Display metrics set by setDisplayInfo. The screen size stays 0 until that call.
     */
    private static float displayDensity = 1.0f;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * When true, the RGB buffer keeps the frame's own size; otherwise it is scaled to fit the
     * screen.
     */
    private static boolean useRgbPreview = false;

    /**
     * Each filter pass is timed as a section named after filterName.
     */
    public static FrameProfiler profiler = FrameProfiler.instance;

    private static BitmapFactory.Options decodeOptions;
    private static Integer decodeLock;

    /**
     * Decodes a raw resource with decodeOptions and returns null when BitmapFactory cannot decode
     * it. The stream is closed either way, and errors on close are ignored.
     */
    public static Bitmap decodeResource(Resources resources, int resID)
    {
        InputStream is = resources.openRawResource(resID);

        try
        {
            return BitmapFactory.decodeStream(is, null, decodeOptions);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException ioex)
            {
            }
        }
    }

    /**
     * Must be called before the first scaled frame, because with a screen size of 0 setPreviewSize
     * computes a 0 by 0 maximum.
     */
    public static void setDisplayInfo(float aDisplayDensity,
                                      int displayWidth,
                                      int displayHeight)
    {
        displayDensity = aDisplayDensity;
        screenWidth = displayWidth;
        screenHeight = displayHeight;
    }

    /**
     * Synchronized on the class so that run, which reads under the same class lock, never pairs
     * the type from one call with the name from another.
     */
    public static synchronized void setFilter(int aFilterType, String aFilterName)
    {
        filterType = aFilterType;
        filterName = aFilterName;
    }

    // runs the filter on an RGB buffer without a YUV frame
    public static void runFilter(int flavor,
                                 Buffer rgbBuffer,
                                 int rgbWidth,
                                 int rgbHeight)
    {
        try
        {
            // The buffer is rewound so the native code reads it from position 0. No frame is
            // passed and useYUV is false, so the buffer's own size serves as both frame size and
            // RGB size. Errors are logged and not rethrown, and an UnsatisfiedLinkError without a
            // message is dropped without logging.
            rgbBuffer.rewind();
            synchronized (decodeLock)
            {
                decodeYUVAndRunFilter(rgbBuffer,
                                      null,
                                      rgbWidth,
                                      rgbHeight,
                                      rgbWidth,
                                      rgbHeight,
                                      flavor,
                                      false);
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            if (e.getMessage() != null)
            {
                CameraUtils.logError("Error: %s ", e.getMessage());
            }
        }
        catch (Throwable e)
        {
            CameraUtils.logError("Error: %s ", e.getMessage());
        }
    }

    public static void setDefaultBrush(Resources resources)
    {
        // Loads the particle drawable into brush slot 0.
        setImageAsBrush(resources, R.drawable.particle, 0);
    }

    public static void setImageAsBrush(Resources resources, int resourceId, int brushId)
    {
        Bitmap bitmap;
        bitmap = decodeResource(resources, resourceId);
        if (bitmap == null)
        {
            CameraUtils.logError("Bitmap is null, resourceID = %s", resourceId);
            return;
        }

        // Brush slots 0 to 10 inclusive are accepted, and the bitmap is decoded before this check.
        if ((brushId < 0) || (brushId > 10))
        {
            CameraUtils.logError("setImageAsBrush() , brushId %s is out of range..", brushId);
            return;
        }

        int [] pixels;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // One ARGB int per pixel, with rows packed at stride width, so a 32x32 brush gives 1024
        // ints.
        pixels = new int[width*height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        setJniBrush(brushId,width,height,pixels);
    }

    /**
     * Records the source size and resizes rgbBuffer to match, returning false when the buffer
     * cannot be allocated. It is called for every queued frame and every import, so a change of
     * size takes effect with the next frame.
     */
    private boolean setPreviewSize(int previewWidth, int previewHeight)
    {
        this.frameWidth = previewWidth;
        this.frameHeight = previewHeight;

        float previewRatio = (float) frameWidth / frameHeight;

        if (useRgbPreview)
        {
            // no rescaling
            CameraUtils.logInfo("using rgb preview size = %sx%s",
                                  this.frameWidth,
                                  this.frameHeight);

            if (!allocateRgbBuffer(this.frameWidth, this.frameHeight))
            {
                return false;
            }
        }
        else
        {
            float myDisplayDensity = displayDensity;

            // Density below 1 is raised to 1 so that the limit never exceeds the screen. A
            // 1080x1920 screen at density 2.0 gives a 540x960 limit, which fitDimensions receives
            // together with the frame ratio, for example 640/480 = 1.33.
            if (myDisplayDensity < 1.0f)
            {
                myDisplayDensity = 1.0f;
            }

            CameraUtils.logInfo("scaling rgb dims by displayDensity = %s",
                                  displayDensity);

            int maxRgbWidth = (int) (screenWidth / myDisplayDensity);
            int maxRgbHeight = (int) (screenHeight / myDisplayDensity);
            int [] dims = CameraUtils.fitDimensions(maxRgbWidth,
                                                    maxRgbHeight,
                                                    previewRatio);
            int width = dims[0];
            int height = dims[1];

            CameraUtils.logInfo("using rgb preview size = %sx%s",
                                  width,
                                  height);

            if (!allocateRgbBuffer(width, height))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Implemented in the native library. run passes a YUV frame with useYUV true, or null with
     * useYUV false to filter the pixels already in rgbBuffer.
     */
    public static native void decodeYUVAndRunFilter(Buffer rgbBuffer,
                                                 byte[] frame,
                                                 int frameWidth,
                                                 int frameHeight,
                                                 int rgbWidth,
                                                 int rgbHeight,
                                                 int flavor,
                                                 boolean useYUV);

    public static native ByteBuffer allocateNativeBuffer(int capacity);

    public static native void freeNativeBuffer(ByteBuffer buffer);

    public static native void doNativePause();

    public static native void setJniBrush(int brushId, int width, int height, int [] pixelArray);

    public MyPreviewManager(CanvasView canvasView,
                            FrameSink frameSink)
    {
        // Not a daemon thread, and its loop runs until setStopped(true).
        setDaemon(false);
        setName("my-preview-manager");

        dummyBuffer = ByteBuffer.allocate(4);
        CameraUtils.logInfo("dummy byte buffer capacity = %s", dummyBuffer.capacity());

        this.canvasView = canvasView;
        this.frameSink = frameSink;

        // note: preview frame dimensions may change
        this.frameWidth = 0;
        this.frameHeight = 0;
    }

    /**
     * The notify wakes a run that is waiting for work, so it finds no frame, loops back and sees
     * stopped.
     */
    public void setStopped(boolean stopped)
    {
        this.stopped = stopped;

        synchronized (queueLock)
        {
            queueLock.notify();
        }
    }

    /**
     * The frame is added under the yuvQueue monitor and the notify is sent under queueLock. run
     * makes its check and its wait while holding queueLock, so a frame added just before the wait
     * still wakes it.
     */
    public void enqueueYuvFrame(byte [] yuvData)
    {
        synchronized (yuvQueue)
        {
            yuvQueue.add(yuvData);
        }

        synchronized (queueLock)
        {
            queueLock.notify();
        }
    }

    public void queueFrame(byte [] yuvData, int previewWidth, int previewHeight)
    {
        // The RGB buffer is resized for this frame first, and the frame is queued only if that
        // allocation succeeds.
        if (setPreviewSize(previewWidth, previewHeight))
        {
            enqueueYuvFrame(yuvData);
        }
    }

    // Importing the same bitmap again reuses the cached RGB copy
    // instead of rescaling it.
    public synchronized boolean importBitmap(Bitmap bitmap)
    {
        // A null bitmap counts as success and queues nothing.
        if (bitmap == null)
        {
            return true;
        }

        // Bitmaps are compared by reference, so a different Bitmap with equal pixels is scaled
        // again.
        if (bitmap != importedBitmap)
        {
            if (!setPreviewSize(bitmap.getWidth(), bitmap.getHeight()))
            {
                return false;
            }

            // The bitmap is scaled to the RGB size that setPreviewSize chose, without filtering.
            Bitmap downscaled = Bitmap.createScaledBitmap(bitmap,
                                                          rgbWidth,
                                                          rgbHeight,
                                                          false);

            if (downscaled == null)
            {
                CameraUtils.logInfo(
                        "creation of downscaled bitmap %s x %s failed !",
                        rgbWidth,
                        rgbHeight);

                return false;
            }

            // now, we can write the downscaled bitmap content
            // into the rgbBuffer

            rgbBuffer.rewind();

            // The rewind just before this makes the copy start at position 0 of rgbBuffer.
            downscaled.copyPixelsToBuffer(rgbBuffer);
            // Only the copy in rgbBuffer is kept, so the scaled bitmap is released at once.
            downscaled.recycle();

            // skip YUV decode step because we are copying RGB directly into the rgbBuffer

            int neededSize = rgbWidth * rgbHeight * 4;
            // Uses the same byte count as rgbBuffer, 4 per pixel, so 320x240 needs 307200 bytes.
            importedRgbBuffer = CameraUtils.allocNativeBuffer("MyPreviewManager.importedRgbBuffer",
                    importedRgbBuffer,
                    neededSize);

            if (importedRgbBuffer == null)
            {
                return false;
            }

            // Both buffers are rewound so that put copies all of rgbBuffer, from its start, into
            // the cache from its start.
            importedRgbBuffer.rewind();
            rgbBuffer.rewind();

            // keep a copy of the downscaled pixels for later reuse
            importedRgbBuffer.put(rgbBuffer);
            // Recorded only after the copy succeeds, so a failed import is redone in full the next
            // time.
            importedBitmap = bitmap;
        }
        else
        {
            CameraUtils.logInfo("reusing importedRgbBuffer..");

            // Camera frames may have resized rgbBuffer since, so the bitmap's sizes are set again.
            if (!setPreviewSize(bitmap.getWidth(), bitmap.getHeight()))
            {
                return false;
            }

            // The copy runs the other way here, writing the cache back into rgbBuffer.
            importedRgbBuffer.rewind();
            rgbBuffer.rewind();

            rgbBuffer.put(importedRgbBuffer);
        }

        // Gives run work even with an empty queue, and run then filters rgbBuffer with no YUV
        // data.
        hasPendingFrame = true;

        synchronized (queueLock)
        {
            queueLock.notify();
        }

        return true;
    }

    private ByteBuffer dummyBuffer;

    /**
     * Hands every queued array back to frameSink in arrival order, without filtering any of them.
     */
    public void flushQueue()
    {
        synchronized (yuvQueue)
        {
            while (yuvQueue.size() > 0)
            {
                frameSink.onFrame( (byte []) yuvQueue.removeFirst());
            }
        }
    }

    @Override
    public void run()
    {
        processing = false;

        if (CameraUtils.isOldSdk())
        {
            CameraUtils.logInfo(
                    "raising my-preview-manager thread priority to urgent_display level, for Android 2.1 device..");

            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        }

        while (!stopped)
        {
            try
            {
                synchronized (queueLock)
                {
                    try
                    {
                        // Waits only when no frame is queued and no import is pending.
                        if ((yuvQueue.size() == 0) && !hasPendingFrame)
                        {
                            queueLock.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                // Skips the pass until setPreviewSize has run, since all four sizes start at 0.
                if (!(frameWidth > 0) || !(frameHeight > 0) || !(rgbWidth > 0) || !(rgbHeight > 0))
                {
                    continue;
                }

                int filterType;
                String filterName = null;
                byte[] yuvData = null;

                try
                {
                    processing = true;

                    synchronized (yuvQueue)
                    {
                        if (!(yuvQueue.size() == 0) || hasPendingFrame)
                        {
                            if (yuvQueue.size() > 0)
                            {
                                // With three frames queued, the third is filtered here and the
                                // first two go straight back to frameSink.
                                yuvData = (byte[]) yuvQueue.removeLast();
                            }

                            // only the newest frame is processed, older ones are handed back
                            while (yuvQueue.size() > 0)
                            {
                                frameSink.onFrame( (byte []) yuvQueue.removeFirst());
                            }
                        }
                        else
                        {
                            // Reached after a wakeup with no work, such as one from setStopped.
                            // The finally block below still runs, and the loop then checks
                            // stopped.
                            continue;
                        }
                    }

                    if (yuvData != null)
                    {
                        // Expects 1.5 bytes per pixel, so 640x480 needs 460800 bytes. A shorter
                        // array is skipped, and the finally block still returns it to frameSink.
                        int expectedYuvDataLength = frameWidth * frameHeight * 3 / 2;

                        if (yuvData.length < expectedYuvDataLength)
                        {
                            CameraUtils.logInfo(
                                    "discarding yuvData due to mismatch between yuvData length and expected yuvDataLength " +
                                            yuvData.length +
                                            "<=>" + expectedYuvDataLength);

                            continue;
                        }
                    }

                    // Uses the class lock that the static synchronized setFilter holds, so the
                    // type and name are read as a pair.
                    synchronized (getClass())
                    {
                        filterName = MyPreviewManager.filterName;
                        filterType = MyPreviewManager.filterType;
                    }

                    profiler.beginSection(filterName);

                    // yuvData is null when only an imported bitmap is pending, and then the
                    // imported pixels are filtered as they stand. The lock keeps importBitmap from
                    // writing rgbBuffer meanwhile.
                    synchronized (this)
                    {
                        decodeYUVAndRunFilter(rgbBuffer,
                                yuvData,
                                frameWidth,
                                frameHeight,
                                rgbWidth,
                                rgbHeight,
                                filterType,
                                yuvData != null);
                    }

                    // Cleared only after the native call returns, so an import whose filter threw
                    // stays pending and is processed again on the next pass.
                    hasPendingFrame = false;
                }
                catch (UnsatisfiedLinkError e)
                {
                    CameraUtils.logError("UnsatisfiedLinkError: %s ", e.getMessage());
                }
                catch (Throwable e)
                {
                    CameraUtils.logError("Error: %s ", e.getMessage());
                }
                finally
                {
                    // Runs on success and on failure, so the frame taken from the queue is always
                    // returned. A pass that took no frame hands none back.
                    if (yuvData != null)
                    {
                        frameSink.onFrame(yuvData);
                    }
                    processing = false;
                    profiler.endSection(filterName);
                }

                // Reached after every pass that gets this far, including one whose filter threw,
                // because the catch blocks above do not leave the loop body.
                canvasView.drawRgbBuffer(rgbBuffer,
                             rgbWidth,
                             rgbHeight);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                CameraUtils.logError("throwable: %s", t.getMessage());
            }
        }

        // The buffers are freed on this thread after the loop ends, so no filter pass can still be
        // using them.
        if (rgbBuffer != null)
        {
            CameraUtils.freeBuffer("MyPreviewManager.rgbBuffer", rgbBuffer);
            rgbBuffer = null;
        }

        if (importedRgbBuffer != null)
        {
            CameraUtils.freeBuffer("MyPreviewManager.importedRgbBuffer", importedRgbBuffer);
            importedRgbBuffer = null;
        }
    }

    /**
     * Stores the new size first, then asks CameraUtils.allocNativeBuffer for 4 bytes per pixel,
     * passing the current buffer along. Returns false when it gets null back.
     */
    private boolean allocateRgbBuffer(int rgbWidth, int rgbHeight)
    {
        this.rgbWidth = rgbWidth;
        this.rgbHeight = rgbHeight;

        int neededSize = this.rgbWidth * this.rgbHeight * 4;

        rgbBuffer = CameraUtils.allocNativeBuffer(
                "MyPreviewManager.rgbBuffer",
                rgbBuffer,
                neededSize);

        return rgbBuffer != null;
    }
}
