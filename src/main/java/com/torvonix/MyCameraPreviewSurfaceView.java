package com.torvonix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvonix.activity.MyPreferencesActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <ul>
 * Provides a simple camera preview surface view.  Features :
 * <li>Picks a picture size within the configured pixel count limit (honouring the user selected
 * aspect ratio where possible), and a preview size matching that picture size's aspect ratio.</li>
 * <li>Camera APIs that may be missing on older platforms are looked up via reflection.</li>
 * <li>Works with primary and secondary cameras.  </li>
 * </ul>
 */
public class MyCameraPreviewSurfaceView extends SurfaceView
implements Camera.PreviewCallback, SurfaceHolder.Callback, FrameSink {

	private MyPreviewManager previewManager; // inactive until startManager() is invoked.
	private CanvasView canvasView;
	private boolean isFirstPreviewFrame = false;

	private boolean startPending = false;


	SurfaceHolder surfaceHolder;

	private boolean hasActivePreview = false;

	private Camera.Parameters parameters;
	Camera mCamera;

	private int cameraId;

	private SharedPreferences sharedPreferences;

	// ------------------------------------------------------------------

	private ArrayList callbackBuffers = new ArrayList();

	static Class cameraClass;

	static Class cameraInfoClass;
	static Object cameraInfo;

	static Method addCallbackBufferMethod;
	static Method setPreviewCallbackWithBufferMethod;
	static  Method getNumberOfCamerasMethod;
	static  Method openMethod;
	static  Method getCameraInfoMethod;

	static Field facingField;
	static Field orientationField;

	static boolean hasHardwareCamera;
	// ------------------------------------------------------------------

	private boolean surfaceReady = false;
	private int surfaceHeight;
	private int surfaceWidth;

	// ---------------------------------------------

	/**
	 * Construct a CamView.
	 * @param context
	 * @param attrs
	 */
	public MyCameraPreviewSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);

		// deprecated in 3.0.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	public MyCameraPreviewSurfaceView(Context ctx) {
		super(ctx);

		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// deprecated in 3.0.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	static {

		// Runs once when the class loads, so the reflective lookups are done before any static
		// method or constructor uses them.
		initReflection();

	} // static initialization block ends here.

	/**
	 * @return number of cameras on the device: 0 if no hardware camera has been flagged,
	 * 1 if the platform cannot report the count, otherwise the platform's count.
	 */
	public static int getNumberOfCameras() {
		int numberOfCameras = 0;

		// Until setHasHardwareCamera(true) is called, this reports 0 and openCameraById() returns
		// null.
		if(hasHardwareCamera) {

			if(getNumberOfCamerasMethod == null) {
				numberOfCameras = 1;
			}
			else {
				Object value = null;
				try {
					// For a static method invoke ignores the receiver; cameraClass only fills that
					// slot.
					value = getNumberOfCamerasMethod.invoke(cameraClass, (Object[]) null);
				} catch (Exception ex) {
					CameraUtils.logError("method invocation error 2: %s", ex.getMessage());
				}
				numberOfCameras = ((Integer) value).intValue();
			}
		}

		return numberOfCameras;
	}

	private Camera.Size findSizeByAspectRatio(List sizes, double desiredRatio) {

		if (sizes == null || sizes.size() == 0) {
			return null;
		}

		for (Iterator it = sizes.iterator(); it.hasNext();) {

			Camera.Size size = (Camera.Size) it.next();
			double sizeRatio = CameraUtils.aspectRatio(size.width, size.height);

			// The first size within 0.05 of the ratio wins, in list order; otherwise the first
			// listed size is returned.
			if (Math.abs(sizeRatio - desiredRatio) <= 0.05) {
				return size;
			}
		}

		// return the first one as a default..
		return (Camera.Size) sizes.get(0);
	}

	/**
	 * Picks a picture size whose pixel count lies between pixelCountMin and pixelCountMax
	 * and whose aspect ratio matches targetRatio (0.0 means any ratio).
	 */
	private Camera.Size getOptimalPictureSize(List sizes, int pixelCountMin, int pixelCountMax, double targetRatio) {

		// Three passes run over the list, and the first match in list order wins: pixel range with
		// ratio, then scaled pixel range with ratio, then ratio alone.
		if (sizes == null || sizes.size() == 0) {
			return null;
		}

		// First try to match input pixel count AND aspect ratio..
		for (Iterator it = sizes.iterator(); it.hasNext();) {

			Camera.Size size = (Camera.Size) it.next();
			int pixelCount = size.width * size.height;

			boolean inPixelRange = (pixelCount >= pixelCountMin && pixelCount <= pixelCountMax);

			boolean inAspectRange = (targetRatio == 0.0);
			if (!inAspectRange) {
				double sizeRatio = CameraUtils.aspectRatio(size.width, size.height);
				inAspectRange = (Math.abs(sizeRatio - targetRatio) <= 0.05);
			}

			boolean inRange = inPixelRange && inAspectRange;

			if (inRange) {
				CameraUtils.logInfo("getOptimalPictureSize() - matched pixel count and aspect ratio..");
				return size;
			}
		}

		// if you can't match pixel count, try to match scaled pixel count (retaining aspect ratio)
		for (Iterator it = sizes.iterator(); it.hasNext();) {

			Camera.Size size = (Camera.Size) it.next();

			int sampleSize = CameraUtils.computeSampleSize(size.width, size.height, pixelCountMax);

			// For example, if computeSampleSize returns 2, a 3264x2448 size is tested as 1632x1224
			// = 1997568 pixels.
			int sampledWidth = size.width / sampleSize;
			int sampledHeight = size.height / sampleSize;

			int sampledPixelCount = (sampledWidth * sampledHeight);
			boolean inPixelRange = (sampledPixelCount >= pixelCountMin && sampledPixelCount <= pixelCountMax);

			boolean inAspectRange = targetRatio == 0.0;
			if (!inAspectRange) {
				double sizeRatio = CameraUtils.aspectRatio(size.width, size.height);
				inAspectRange = Math.abs(sizeRatio - targetRatio) <= 0.05;
			}

			boolean inRange = inPixelRange && inAspectRange;

			if (inRange) {
				CameraUtils.logInfo("getOptimalPictureSize() - matched scaled pixel count and aspect ratio..");
				return size;
			}
		}

		// If you can't get scaled pixel count, try to at least match
		// user-selected aspect ratio (if one has been set)..
		if (targetRatio > 0.0) {

			for (Iterator it = sizes.iterator(); it.hasNext();) {

				Camera.Size size = (Camera.Size) it.next();
				double sizeRatio = CameraUtils.aspectRatio(size.width, size.height);
				boolean inRange = Math.abs(sizeRatio - targetRatio) <= 0.05;

				if (inRange) {
					CameraUtils.logInfo("getOptimalPictureSize() - matched aspect ratio only..");
					return size;
				}
			}
		}

		// otherwise just return the first one..
		CameraUtils.logInfo("getOptimalPictureSize() - unable to match pixel count and/or aspect ratio"
				+ " -- just using first picture size..");
		return (Camera.Size) sizes.get(0);
	}

	private void prepareCallbackBuffers(Camera.Size previewSize) {

		// Formula for memory required buffer / frame :
		//
		// ((previewWidth * previewHeight ) * bitsPerPixel) / 8
		//

		PixelFormat pixelFormat = new PixelFormat();
		int previewFormat = parameters.getPreviewFormat();
		PixelFormat.getPixelFormatInfo(previewFormat, pixelFormat);

		int numberOfPixels = previewSize.width * previewSize.height;
		// For example, 640x480 in a 12-bit format gives 307200 * 12 / 8 = 460800 bytes per buffer.
		int previewBufferSize = (numberOfPixels * pixelFormat.bitsPerPixel) / 8;
		CameraUtils.logInfo("previewBufferSize=%s", previewBufferSize);

		int maxCallbackBuffers = 4;

		// The loop below runs from the last index down, so remove(index) never shifts an entry
		// that has not been visited yet.
		int callbackBuffersCount = callbackBuffers.size();
		int reusableBuffers = 0;

		// drop buffers of the wrong size, re-queue the ones that still fit
		for (int callbackBufferIndex = callbackBuffersCount - 1; callbackBufferIndex >= 0; callbackBufferIndex--) {
			byte[] cb = (byte[]) callbackBuffers.get(callbackBufferIndex);

			if (cb.length != previewBufferSize) {

				callbackBuffers.remove(callbackBufferIndex);

			} else {
				// A buffer that still fits is handed back to the camera queue through onFrame().
				// The loop after this one tops the pool up to maxCallbackBuffers.
				onFrame(cb);
				reusableBuffers++;
			}
		}

		int buffersToAdd = maxCallbackBuffers - reusableBuffers;

		for (int buffersAdded = 0; buffersAdded < buffersToAdd; buffersAdded++) {
			byte[] cb = new byte[previewBufferSize];

			CameraUtils.logInfo("adding callback buffer %s", cb);

			onFrame(cb);
			callbackBuffers.add(cb);
		}

		CameraUtils.logInfo("reused %s callback buffer(s)..", reusableBuffers);
	}

	/**
     * Sets the buffered preview callback via reflection; returns false if unavailable or it failed.
     *
     */
    private boolean setPreviewCallbackCompat(Camera camera, Camera.PreviewCallback previewCallback) {
      	boolean worked = false;

    	// Returns false when the platform lacks setPreviewCallbackWithBuffer or the call throws. A
    	// null callback clears the current one.
    	if(setPreviewCallbackWithBufferMethod != null) {
    		try {
				
				Object[] setPreviewCallbackWithBufferArguments = new Object[] {previewCallback};
				setPreviewCallbackWithBufferMethod.invoke(camera, setPreviewCallbackWithBufferArguments);

				worked = true;
			
			} catch (Exception ex) {
				CameraUtils.logError("method invocation error 5: %s", ex.getMessage());
			}
    	} 

    	return worked;
    }

	private static boolean containsAspectRatio(ArrayList aspectRatioCloneList, double targetAspectRatio) {
		boolean found = false;

		Iterator it = aspectRatioCloneList.iterator();
		while (it.hasNext()) {
			Double ratio = (Double) it.next();

			if (Math.abs(targetAspectRatio - ratio.doubleValue()) <= 0.05) {
				found = true;
				break;
			}
		}

		return found;
	}

	/*
	 * Chooses picture and preview sizes and applies them to the camera.
	 */
	private void setPreviewSettings() {

		// surfaceHeight is 0 until surfaceChanged() runs, and again after surfaceDestroyed(). The
		// camera parameters are left untouched then.
		if(surfaceHeight == 0) {
			CameraUtils.logWarning("unable to setPreviewSettings() since surfaceHeight == 0 ");
			return;
		}

		parameters = mCamera.getParameters();

		int pictureSizeMax = CameraUtils.getPictureSizeLimit();
		// The accepted range runs from half the limit up to the limit. For example, a limit of
		// 5000000 accepts 2500000 to 5000000 pixels.
		int pictureSizeMin = pictureSizeMax / 2;

		List supportedPictureSizes = parameters.getSupportedPictureSizes();

		if (supportedPictureSizes != null) {

			ArrayList/* <String> */aspectRatioLabels = new ArrayList();

			ArrayList/* <Double> */aspectRatioCloneList = new ArrayList();

			for (int pictureSizeIndex = 0; pictureSizeIndex < supportedPictureSizes.size(); pictureSizeIndex++) {
				Camera.Size size = (Camera.Size) supportedPictureSizes.get(pictureSizeIndex);

				double aspectRatio = CameraUtils.aspectRatio(size.width, size.height);

				CameraUtils.logInfo("supportedPictureSize[%s] = %sx%s , aspect ratio = %s ",
						pictureSizeIndex, size.width, size.height, aspectRatio);

				String aspectRatioLabel = String.format("%.4f", aspectRatio);

				// A ratio within 0.05 of one already seen is skipped, so each label stands for the
				// first size of its group.
				if (!containsAspectRatio(aspectRatioCloneList, aspectRatio)) {
					aspectRatioLabels.add(aspectRatioLabel);
					aspectRatioCloneList.add(Double.valueOf(aspectRatio));
				}
			}

			// Only cameras 0 and 1 get labels and a stored preference. Any other id uses ratio
			// 0.0, which matches any ratio.
			if (cameraId == 0) {
				MyPreferencesActivity.setExtraEntries0(aspectRatioLabels);
			} else if (cameraId == 1) {
				MyPreferencesActivity.setExtraEntries1(aspectRatioLabels);
			}

		}

		double aspectRatio = 0.0;

		if (cameraId == 0 || cameraId == 1) {

			String keyname = (cameraId == 0 ? "cameraAspectRatio0"
					: "cameraAspectRatio1");

			String settingValue = sharedPreferences.getString(keyname, "auto");

			// "auto", a missing key and an unparsable value all leave aspectRatio at 0.0, which
			// turns ratio matching off.
			if (!settingValue.equals("auto")) {
				try {
					aspectRatio = Double.parseDouble(settingValue);
				} catch (NumberFormatException nex) {
					CameraUtils.logError("aspect ratio format exception %s ", nex.getMessage());
				}
			}

		}

		CameraUtils.logInfo("user specified aspect ratio = %.4f", aspectRatio);

		Camera.Size optimalPictureSize = getOptimalPictureSize(supportedPictureSizes, pictureSizeMin, pictureSizeMax, aspectRatio);

		// Null only when the camera lists no picture sizes. The camera's current picture size then
		// sets the ratio for the preview.
		if (optimalPictureSize != null) {
			parameters.setPictureSize(optimalPictureSize.width, optimalPictureSize.height);

		} else {
			// whatever the camera default picture size... use that..
			optimalPictureSize = parameters.getPictureSize();
		}

		double pictureSizeRatio = CameraUtils.aspectRatio(optimalPictureSize.width, optimalPictureSize.height);

		CameraUtils.logInfo("using picture size = %sx%s , aspect ratio = %s", optimalPictureSize.width, optimalPictureSize.height,
				pictureSizeRatio);

		List supportedPreviewSizes = parameters.getSupportedPreviewSizes();

		if (supportedPreviewSizes != null) {

			for (int previewSizeIndex = 0; previewSizeIndex < supportedPreviewSizes.size(); previewSizeIndex++) {

				Camera.Size size = (Camera.Size) supportedPreviewSizes.get(previewSizeIndex);

				CameraUtils.logInfo("supportedPreviewSize[%s] = %sx%s, aspect ratio = %s", previewSizeIndex, size.width,
						size.height, CameraUtils.aspectRatio(size.width, size.height));
			}
		}

		// The preview is matched to the picture ratio, not to the surface shape. With no match the
		// first listed preview size is used.
		Camera.Size optimalPreviewSize = findSizeByAspectRatio(supportedPreviewSizes, pictureSizeRatio);

		if (optimalPreviewSize != null) {

			parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
			CameraUtils.logInfo("using preview size of %s x %s, aspect ratio = %s ", optimalPreviewSize.width,
					optimalPreviewSize.height, CameraUtils.aspectRatio(optimalPreviewSize.width, optimalPreviewSize.height));
		} else {
			CameraUtils.logInfo("no optimal preview sizes available.  not setting any explicit preview size..");
		}

		mCamera.setParameters(parameters);
	}

    /*
     * Clears the preview callback, prepares callback buffers for the current preview size
     * and registers this view as the buffered preview callback.
     */
    private void configurePreviewCallback() {
    	parameters = mCamera.getParameters();
    	Camera.Size currentPreviewSize = parameters.getPreviewSize();
    	CameraUtils.logInfo("retrieved preview size = %sx%s", currentPreviewSize.width, currentPreviewSize.height);

    	// clear existing callback..
    	setPreviewCallbackCompat(mCamera, null);

    	prepareCallbackBuffers(currentPreviewSize);

    	// now, set this live camera instance to use the android preview frame data callback..
    	setPreviewCallbackCompat(mCamera, this);

    }

	/**
	 * Chooses optimal preview dimensions, prepares for preview callbacks
	 * allocates some buffer memory for handling preview related image frame data.
	 */
	private void startPreview() {

		if (mCamera != null) {

			try {

				// Stopping first lets the parameters and callback buffers be changed. Every start
				// runs this full sequence again.
				stopPreview();

				// Set before the callback is registered below, so the first delivered frame takes
				// the queueFrame path.
				isFirstPreviewFrame = true;

				// set stuff up on the camera instance..
				setPreviewSettings();

				configurePreviewCallback();

				// the preview display must be set before starting the preview.
				mCamera.setPreviewDisplay(this.surfaceHolder);

				mCamera.startPreview();
				CameraUtils.logInfo("startPreview()..");
				hasActivePreview = true;

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public static void setHasHardwareCamera(boolean hasHardwareCamera) {

		MyCameraPreviewSurfaceView.hasHardwareCamera = hasHardwareCamera;

		CameraUtils.logInfo("hasHardwareCamera = %s", MyCameraPreviewSurfaceView.hasHardwareCamera);
	}

	/**
	 * get this frame back to the Camera so that the Camera can put in on the queue again.
	 *
	 */
	@Override
	public void onFrame(byte[] data) {
		// Does nothing when addCallbackBuffer is missing or no camera is open; the buffers then
		// only sit in callbackBuffers.
		if(addCallbackBufferMethod == null || mCamera == null) {
			return;
		}

		Object[] addCallbackBufferArguments = new Object[] {data};
		try {

			addCallbackBufferMethod.invoke(mCamera, addCallbackBufferArguments);

		} catch (Exception ex) {
			CameraUtils.logError("method invocation error 4: %s", ex.getMessage());
		}
	}

	/*
	 * Hands the bitmap to the preview manager; returns true when no manager is running.
	 */
	public boolean submitBitmap(Bitmap localCopy) {

		synchronized (MyPreviewManager.class) {

			// With no manager running, the bitmap counts as accepted.
			return (this.previewManager != null ? this.previewManager.importBitmap(localCopy) : true);
		}
	}

	public void stopManager() {

		synchronized (MyPreviewManager.class) {
			if (this.previewManager != null) {
				this.previewManager.flushQueue();
			}
		}

	}

	// --------------------------------------------------------------------------------------------
	public void openCamera(int cameraId) {
		this.cameraId = cameraId;

		try {

			// An open camera is reused whatever cameraId is passed, while this.cameraId is still
			// updated. Release the camera first to switch cameras.
			if (mCamera == null) {
				mCamera = openCameraById(cameraId);
			} else {
				CameraUtils.logInfo("openCamera() using extant mCamera instance..");
			}

		} catch (RuntimeException rex) {
			CameraUtils.logError(rex.getMessage());
		}

		if (mCamera == null) {
			Toast.makeText(getContext(), "failed to connect to camera service..", Toast.LENGTH_LONG).show();
			CameraUtils.logInfo("openCamera() mCamera is null !");
			return;
		}

	}

	public Camera getCamera() {
		return mCamera;
	}

	public boolean isPreviewActive() {
		return this.hasActivePreview;
	}

	public void releaseCamera() {
		if (mCamera != null) {
			CameraUtils.logInfo("MyCameraPreviewSurfaceView.releaseCamera()..");

			// stop updating the preview surface before releasing the camera.
			stopPreview();

			try {

				// The preview is stopped above before the release. hasActivePreview is cleared
				// even if release throws.
				mCamera.setPreviewCallback(null);
				mCamera.release();

			} catch (Exception ex) {
				CameraUtils.logWarning("error during releaseCamera() %s ", ex.getMessage());
			}

			hasActivePreview = false;
		}

		mCamera = null;
	}

	public void startPreviewIfReady() {
		if (mCamera != null) {
			// A surface of 50 pixels or less on either side counts as not laid out yet.
			if (surfaceReady && surfaceWidth > 50 && surfaceHeight > 50) {
				startPending = false;
				startPreview();
			} else {
				// if you can't start it here, surfaceChanged() will start it when ready..
				startPending = true;
			}
		}
	}

	// creates and sets up the preview manager, which will
	// be used to consume the frames passed back via PreviewCallback.
	public void startManager() {
		synchronized (MyPreviewManager.class) {
			// A running manager is kept, so a canvasView set after the start does not reach it.
			if (previewManager == null) {
				previewManager = new MyPreviewManager(canvasView, this);
				previewManager.start();
			}
		}

	}

	public void stopPreview() {
		if (mCamera != null) {
			try {

				mCamera.stopPreview();
				CameraUtils.logInfo("stopPreview()..");

			} catch (Exception ex) {
				CameraUtils.logWarning("error during stopPreview() %s ", ex.getMessage());
			}

			hasActivePreview = false;
		}
	}

	public void releaseManager() {
		// Stop the preview manager
		synchronized (MyPreviewManager.class) {

			if (previewManager != null) {
				// The manager is stopped and dropped under the shared lock, so onPreviewFrame()
				// cannot queue to it afterwards. A later startManager() builds a new one.
				previewManager.setStopped(true);
				previewManager = null;
			}
		}

	}
	// --------------------------------------------------------------------------------------------
	private static Camera openCameraById(int id) {

		Object camera = null;

		CameraUtils.logInfo("openNthCamera() cameraId = %s", id);

		if(hasHardwareCamera) {

			// Camera 0 always uses the no-argument open(), which also serves platforms without
			// open(int). The result is null when no hardware camera is flagged or the reflective
			// call throws.
			if (openMethod != null && id != 0) {
				 Object[] openArguments = new Object[] {id};
				try {
					camera = openMethod.invoke(cameraClass, openArguments);
				} catch (Exception ex) {
					CameraUtils.logError("method invocation error 3: %s", ex.getMessage());
				}
			}
			else {
				camera = Camera.open();
			}
		}

		return (Camera)camera;
	}

    private static void initReflection() {
        try {
			cameraClass = Class.forName("android.hardware.Camera");

			// This try is nested so a missing CameraInfo class still lets the lookups below run.
			// Each failed lookup leaves its field null, and callers test for null.
			try {

				cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");

				try {
					cameraInfo = cameraInfoClass.newInstance();
				}
				catch (Exception ex) {
					CameraUtils.logError("cameraInfo instantiation related exception: %s", ex.getMessage());
				}

			} catch(ClassNotFoundException cnfx) {
				CameraUtils.logWarning("no such class found : %s", cnfx.getMessage());
			}

			// check if the method is available..
			Class[] addCallbackBufferParams = new Class[] {(new byte[0]).getClass()};
			try {
				addCallbackBufferMethod =  cameraClass.getMethod("addCallbackBuffer", addCallbackBufferParams);
			} catch(NoSuchMethodException nsmx) {
				CameraUtils.logError("no such method found: %s", nsmx.getMessage());
			}

			// check if the method is available..
			Class[] setPreviewCallbackWithBufferParams = new Class[] {Camera.PreviewCallback.class};
			try {
				setPreviewCallbackWithBufferMethod =  cameraClass.getMethod("setPreviewCallbackWithBuffer", setPreviewCallbackWithBufferParams);

			} catch(NoSuchMethodException nsmx) {
				CameraUtils.logError("no such method found: %s", nsmx.getMessage());
			}

			try {
				getNumberOfCamerasMethod =  cameraClass.getMethod("getNumberOfCameras", (Class[])null);
			} catch(NoSuchMethodException nsmx) {
				CameraUtils.logWarning("no such method found: %s", nsmx.getMessage());
			}

			try {
				openMethod =  cameraClass.getMethod("open", new Class[] {int.class});
			} catch(NoSuchMethodException nsmx) {
				CameraUtils.logWarning("no such method found: %s", nsmx.getMessage());
			}

			if(cameraInfoClass != null) {

				Class[] getCameraInfoParams = new Class[] {int.class, cameraInfoClass};

				try {
					getCameraInfoMethod =  cameraClass.getMethod("getCameraInfo", getCameraInfoParams);
				} catch(NoSuchMethodException nsmx) {
					CameraUtils.logWarning("no such method found: %s", nsmx.getMessage());
				}

			}

			// Only reached when cameraInfoClass is non-null, because getCameraInfoMethod is looked
			// up only when that class exists.
			if(getCameraInfoMethod != null) {

				try {

					facingField = cameraInfoClass.getField("facing");
					orientationField = cameraInfoClass.getField("orientation");

				} catch(NoSuchFieldException nsmx) {
					CameraUtils.logError("no such field found: %s", nsmx.getMessage());
				}
			}

        } catch (Exception ex) {
			CameraUtils.logError(ex.getMessage());
		}
    }

	/**
	 * @return {facing, orientation} of the given camera, {0, 0} if unknown.
	 */
	public static int[] getCameraFacingAndOrientation(int cameraId) {

		int numberOfCameras = getNumberOfCameras();

		// if the cameraId is not legal, just return [0, 0]...
		if (cameraId < 0 || cameraId >= numberOfCameras) {
			return new int[] {0, 0};
		}

		// Without reflective CameraInfo access the result is assumed from the id. Facing 0 is back
		// and 1 is front, as in Camera.CameraInfo.
		if(getCameraInfoMethod == null || cameraInfo == null || facingField == null) {
			// no reflective CameraInfo access: assume a back-facing primary camera at 90 degrees
			// and a front-facing secondary camera at 270 degrees.
			if (cameraId == 0) {
				return new int[] {0, 90};
			} else if (cameraId == 1) {
				return new int[] {1, 270};
			}
			return new int[] {0, 0};
		}

		// Every call fills and then reads the one static cameraInfo, so calls from different
		// threads must not overlap.
		Object[] getCameraInfoArguments = new Object[] {cameraId, cameraInfo};
		try {

			getCameraInfoMethod.invoke(cameraClass, getCameraInfoArguments);

		    try {

		    	int facing = facingField.getInt(cameraInfo);
		    	int orientation = orientationField.getInt(cameraInfo);

		    	CameraUtils.logInfo("dynamically retrieved facingValue = %s, orientation = %s ", facing, orientation);

		    	return new int[] {facing, orientation};

			} catch (Exception ex) {

				CameraUtils.logError("dynamic field lookup error: %s", ex.getMessage());
			}

		} catch (Exception ex) {
			CameraUtils.logError("method invocation error 1: %s", ex.getMessage());
		}

		return new int[] {0, 0};
	} // getCameraFacingAndOrientation() method ends here.

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		if (data == null) {

			return;
		}

		// All instances lock on MyPreviewManager.class, so this camera callback and
		// startManager(), stopManager(), releaseManager() and submitBitmap() never see
		// previewManager change mid-use. Frames that arrive while it is null are dropped.
		synchronized (MyPreviewManager.class) {
			if (previewManager != null) {

				// Only the first frame after startPreview() carries dimensions, via queueFrame.
				// Later frames go through enqueueYuvFrame and rely on that size holding until the
				// next start.
				if (isFirstPreviewFrame) {

					// the frame size actually delivered may differ from the negotiated
					// preview size, so read it back from the camera on the first frame.

					CameraUtils.logInfo("isFirstPreviewFrame, retrieving camera yuv preview size.. ");

					Camera.Size cameraYuvPreviewSize = camera.getParameters().getPreviewSize();

					CameraUtils.logInfo("camera yuv preview size = %sx%s", cameraYuvPreviewSize.width,cameraYuvPreviewSize.height);

					previewManager.queueFrame(data, cameraYuvPreviewSize.width, cameraYuvPreviewSize.height);
					isFirstPreviewFrame = false;

				} else {
					previewManager.enqueueYuvFrame(data);
				}
			}
		}

	} // method ends here.


    public void setCanvasView(CanvasView canvasView) {
    	this.canvasView = canvasView;
    }


    public void setHasActivePreview(boolean hasActivePreview) {
    	this.hasActivePreview = hasActivePreview;
    }


    public void setSharedPreferences(SharedPreferences sharedPreferences) {
    	this.sharedPreferences = sharedPreferences;
    }

    /*
	 * Resizes this view through its layout parameters.
	 */
    public void setVisualDimensions(int width, int height) {

    	ViewGroup.LayoutParams layoutParams = getLayoutParams();
    	layoutParams.width = width;
    	layoutParams.height = height;

    	setLayoutParams(layoutParams);
    }


	/**
	 * Invoked when the size of the SurfaceView changes.. starts a pending preview.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		CameraUtils.logInfo("surfaceChanged()");
		this.surfaceWidth = width;
		this.surfaceHeight = height;

		// keep width as the larger dimension
		if(this.surfaceHeight > this.surfaceWidth) {
			int temp = this.surfaceHeight;
			this.surfaceHeight = this.surfaceWidth;
			this.surfaceWidth = temp;

			CameraUtils.logInfo("MyCameraPreviewSurfaceView.surfaceChanged(): Swapped width and height..");
		}

		// Only a start deferred earlier by startPreviewIfReady() is resumed here. A plain resize
		// never restarts the preview.
		if (mCamera != null && startPending && surfaceReady && surfaceWidth > 50 && surfaceHeight > 50) {
			startPending = false;
			startPreview();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		CameraUtils.logInfo("surfaceCreated()");
		surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		CameraUtils.logInfo("surfaceDestroyed()");
		surfaceReady = false;

		// With the sizes zeroed and surfaceReady false, a later startPreviewIfReady() waits for
		// surfaceChanged().
		surfaceWidth = surfaceHeight = 0;

		// The camera is released together with the surface, so openCamera() must run again before
		// the next preview.
		releaseCamera();
	}

} // end MyCameraPreviewSurfaceView class definition here.
