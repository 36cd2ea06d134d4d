/*
 * Runs the main camera screen. It reads filter definitions from resources into a name-to-mask map
 * and a name-to-label map, builds a gallery of the filters that the purchase level enables, and
 * applies the selected filter's mask to the live preview or to an image picked from the gallery.
 * Filter changes come from gallery clicks and horizontal flings, and on a front camera the mirror
 * mask is merged into the chosen mask. A capture starts from the shutter button or the focus key
 * and blocks a second capture for up to 30 seconds, while an imported image is handed to a
 * background saver instead. onCreate sets up views, maps, cameras, ads and billing once; onResume
 * reloads preferences, purchases and the gallery; onPause releases the camera and the native
 * filters.
 */
package com.torvonix.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torvonix.AdThread;
import com.torvonix.CameraUtils;
import com.torvonix.CanvasView;
import com.torvonix.FrameProfiler;
import com.torvonix.MyCameraPreviewSurfaceView;
import com.torvonix.MyPreviewManager;
import com.torvonix.PictureSaver;
import com.torvonix.neat_camera.R;
import com.torvonix.play.BillingActivity;
import com.torvonix.play.BillingListener;
import com.torvonix.play.BillingNotifier;
import com.torvonix.play.BillingService;
import com.torvonix.play.PurchaseDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class NeatCamera extends Activity  implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Indexed by flashMode: 0 is off, 1 is auto and 2 is on, the same order that the switch in
	 * takePicture maps to camera flash modes.
	 */
	static int[] flashIcons = new int[]{R.drawable.flash_off, R.drawable.flash_auto, R.drawable.flash_on};
	/**
	 * Comma lists of enabled filter names. Entry 0 is always loaded, entry 1 only when bit 0 of
	 * purchaseLevel is set, and entry 2 only when bit 1 is set.
	 */
	static int[] filterLabels = new int[]{R.string.basic_effects,R.string.premium_1,R.string.premium_2};
	private GestureDetector gestureDetector;
	private int lastCameraId = -1;
	/**
	 * One entry per camera id, filled in onCreate: [0] is the facing constant and [1] is the
	 * sensor orientation in degrees.
	 */
	private int[][] cameraInfos;
	private CanvasView canvasView;
	MyCameraPreviewSurfaceView cameraPreview;
	private RelativeLayout importButtons;
	private Button saveImportButton;
	private Button cancelImportButton;
	private ImageButton galleryButton;
	AdThread adManager;

	private Gallery filterGallery;
	private boolean hasOnFlash;
	private int flashMode = 0;
	private ImageButton shutterButton;
	/**
	 * Lowercased canonical names from filters_in_display_order that have a mask entry, with
	 * duplicates dropped.
	 */
	private ArrayList orderedFilters;
	/**
	 * The enabled subset of orderedFilters in gallery order. Gallery positions index directly into
	 * this list.
	 */
	private ArrayList availableFilters;
	/**
	 * Maps a lowercased canonical name to an Integer mask. Composite masks stack simple codes in
	 * 8-bit fields.
	 */
	HashMap filterMasks = new HashMap();
	HashMap filterNames = new HashMap();
	/**
	 * Lowercased names taken from the filterLabels resources for the current purchase level. Being
	 * a set, names that repeat across the lists appear once.
	 */
	private HashSet enabledFilters = new HashSet();
	private Toast warningToast;
	private long toastShownAt = 0;
	/**
	 * The mask last sent to MyPreviewManager, which may already have the mirror mask merged in.
	 */
	private int filterMask = 0;
	boolean paused = false;
	private String currentFilter;
	private int mirrorMask;
	private boolean isFrontCamera;
	private Bitmap pickedBitmap;
	private boolean hasPickedImage = false;
	private LinearLayout adPlaceHolder;
	private SharedPreferences prefs;
	private boolean groupByFunction;
	private int savedFlashMode = -1;
    private ImageButton flashButton;
    OrientationEventListener orientationListener;
    int rotation = 270;
    long lastTime = 0;
    private boolean hasAutoFlash;
	private int cameraCount;
	/**
	 * A value of -1 means there is no usable camera. loadPreferences clamps this to cameraCount -
	 * 1, so with zero cameras it ends up at -1.
	 */
	private int selectedCameraId = -1;
    /**
     * Read and set only inside synchronized(this) in takePicture. Together with pictureStartedAt
     * it forms a capture lock that lapses after 30 seconds.
     */
    boolean takingPicture = false;
    private int purchaseLevel = 0;
    private PurchaseDatabase purchaseDatabase;
	private long pictureStartedAt = -1;
	private int minFlingVelocity;
	private BillingService billingService;
	private BillingListener billingListener;
	private Handler handler;
    String pictureDirectory;
    private int restoreAttempts = 0;
	private boolean adsEnabled = true;

    final Handler uiHandler = new CameraMessageHandler(this);
    private float density;
	
	/**
	 * Pushes the existing fields up one byte and puts the new code in the low byte. For example,
	 * mask 0x05 with new 0x03 gives 0x0503. A zero new mask leaves the mask unchanged. Once four
	 * fields are stacked, the shift drops the top byte.
	 */
	private int mergeMask(int mask, int newFilterMask) {
		if (newFilterMask != 0) {
            // applying the same filter twice cancels it out
            if (mask == newFilterMask) {
                mask = 0;
            } else {
                mask = (mask << 8) | newFilterMask;
            }
		}
		return mask;
	}
	
	/**
	 * Filters with no label entry are shown as "N/A".
	 */
	private String getDisplayName(String canonicalName) {
		String displayName = (String) filterNames.get(canonicalName);
		return (displayName == null)?"N/A" : displayName;
	}

	/**
	 * The velocity is not used. At position 0 nothing changes.
	 */
	private void selectPreviousFilter(float velocity) {
		int idx = filterGallery.getSelectedItemPosition() - 1;
		if (idx >= 0) {
			applyFilter(idx);
			filterGallery.setSelection(idx, true);
		}
	}
	
	/**
	 * Lowercases and trims each comma-separated token before adding it, so lookups against the
	 * lowercased canonical names match. An empty or missing resource is only logged.
	 */
	private void loadFilterNames(int resId) {
		String str = getResources().getString(resId);
		if (str == null || str.length() == 0) {
			CameraUtils.logError("string resource, with id = %s, is missing or empty",resId);
		} else {
			String [] tokens = str.split(",");
			for (String nextToken : tokens) {
				enabledFilters.add(nextToken.toLowerCase().trim());
			}
		}
	}

	/**
	 * Unknown names give 0. Callers treat 0 as "no filter": mergeMask ignores it and composite
	 * resolution skips it.
	 */
	private int getFilterMask(String filterName) {
		
		if (filterMasks.containsKey(filterName)) {
			return ((Integer) filterMasks.get(filterName)).intValue();
		}
		return 0;
	}
	
	/**
	 * Stops at the last gallery item instead of wrapping around.
	 */
	private void selectNextFilter(float velocity) {
		int idx = filterGallery.getSelectedItemPosition() + 1;
		if (idx < availableFilters.size()) {
			applyFilter(idx);
			filterGallery.setSelection(idx, true);
		}
	}

	/**
	 * Out-of-range indices are ignored. The mirror mask is merged only for a live front camera and
	 * not for an imported image. An imported image is resubmitted so the new mask shows on it, and
	 * a false return from submitBitmap is reported as an import error.
	 */
	private void applyFilter(int idx) {
		if (idx < 0 || idx > availableFilters.size() - 1) return;
		this.currentFilter  = (String) availableFilters.get(idx);
		filterMask = getFilterMask(currentFilter);
		if (isFrontCamera && !hasPickedImage) {
			filterMask = mergeMask(filterMask, mirrorMask);
		}
		String displayName = getDisplayName(currentFilter);
		MyPreviewManager.setFilter(filterMask, displayName);
		if (hasPickedImage) {
			if (!cameraPreview.submitBitmap(pickedBitmap)) {
				showImportError();
			}
		}
		CameraUtils.logInfo("current filter = %s, filter-mask = 0x%x ", displayName, filterMask);
	}
	
	void onGalleryItemClicked(int pos) {
		applyFilter(pos);
	}

	/**
	 * Matches names case-insensitively. When no name matches it applies and returns index 0, so
	 * the result is never negative. With an empty list, applyFilter(0) returns without doing
	 * anything.
	 */
	private int selectFilter(String filterName) {
		int cnt = 0;
		Iterator iter = availableFilters.iterator();
		while (iter.hasNext()) {
			String nextName = (String) iter.next();
			if (nextName.equalsIgnoreCase(filterName)) {
				applyFilter(cnt);
				return cnt;
			}
			cnt++;
		}
		applyFilter(0);
		return 0;
	}

	/**
	 * A failure to create the directory is only logged, and so is an IOException from
	 * getCanonicalPath while building that log message.
	 */
	private void ensurePictureDirectory() {
		pictureDirectory = CameraUtils.getPhotoDirectory();
		CameraUtils.logInfo("Using picture directory %s",pictureDirectory);
		File dir = new File(pictureDirectory);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				try {
					CameraUtils.logError("Picture directory %s could not be created.",dir.getCanonicalPath());
				} catch (IOException e) {
					CameraUtils.logError("error: %s", e.getMessage());
				}
			}
		}
	}


	/**
	 * Can run twice, from finish and again from onDestroy. Nulling the fields makes the second
	 * call skip the ad and billing teardown, while releaseManager is called both times.
	 */
	private void releaseResources() {
		if (adManager != null) {
			adManager.setStopped(true);
			adManager = null;
		}
		cameraPreview.releaseManager();
        if (billingService != null) {
            CameraUtils.logInfo("unbinding from billing service..");
            BillingNotifier.unregister(billingListener);
            BillingActivity.setBillingService(null);
		    billingService.unbind();
		    billingService = null;
        }
	}
	
	/**
	 * Opens a market search through ACTION_VIEW. If no app handles the URI, the user is shown a
	 * message instead of the activity crashing.
	 */
	private void openPublisherPage() {
		String marketUri = "market://search?q=pub:\"Example Publisher\"";
		if (marketUri.length() == 0) return;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(marketUri));
		if (browserIntent != null) {
			try {
				startActivity(browserIntent);
			} catch (ActivityNotFoundException ex) {
				CameraUtils.showMessage(this, String.format("No activity was found to view URI %s", marketUri),null);
			}
		}
	}

	/**
	 * Returns whether onResume should go on. Unmounted storage or less than 10 MB free shows an
	 * error and returns false. From 10 to 49 MB it shows a warning and returns true, and 50 MB or
	 * more returns true silently; for example, 30 MB gives a warning and true.
	 */
	public boolean checkStorage() {
		boolean continueLaunch = false;
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			runOnUiThread(new SdCardErrorRunnable(this, state, this));
		} else {
			long megsAvailable = CameraUtils.getAvailableStorageMb();
			CameraUtils.logInfo("checkSDCard %s megabytes free",megsAvailable);
			if (megsAvailable < 10) {
				runOnUiThread(new LowSpaceErrorRunnable(this, megsAvailable, this));
			} else if (megsAvailable < 50) {
				runOnUiThread(new LowSpaceWarningRunnable(this, megsAvailable, this));
				continueLaunch = true;
			} else {
				continueLaunch = true;
			}
		}
		return continueLaunch;
	}
	/**
	 * A warning toast counts as showing for 2000 ms after toastShownAt.
	 */
	private boolean isWarningShowing() {
		return warningToast != null && System.currentTimeMillis() - toastShownAt < 2000;
	}

	/**
	 * A rightward fling (positive velocityX) moves to the previous filter and a leftward one to
	 * the next. Flings slower than minFlingVelocity return false so the event is passed on, and
	 * velocityY is ignored.
	 */
	protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		if (Math.abs(velocityX) < minFlingVelocity) return false;
		if (velocityX > 0){
			selectPreviousFilter(velocityX);
		} else {
			selectNextFilter(velocityX);
		}
		return true;
	}

	/**
	 * Rebuilds the set from scratch on each resume. For example, purchaseLevel 3 loads all three
	 * lists and purchaseLevel 1 loads the basic and first premium lists.
	 */
	private void loadEnabledFilters() {
		enabledFilters.clear();
		int resId = filterLabels[0];
		loadFilterNames(resId);
		if ((purchaseLevel & 1) != 0){
			resId = filterLabels[1];
			loadFilterNames(resId);
		}
		if ((purchaseLevel & 2) != 0){
			resId = filterLabels[2];
			loadFilterNames(resId);
		}
		
	}

	/**
	 * When grouped by function, the gallery keeps the order of orderedFilters. Otherwise each name
	 * is paired with its label and the pairs are sorted with PairNameComparator. Either way only
	 * enabled names go into availableFilters, and the adapter gets the labels in the same order,
	 * so a gallery position means the same item in both lists. The current filter is then looked
	 * up again, so the active mask matches the new list; if that filter was dropped, the first one
	 * is applied.
	 */
	private void populateGallery() {
		if (groupByFunction) {
			availableFilters = new ArrayList();
			Iterator iter = orderedFilters.iterator();
			while (iter.hasNext()) {
				String filterName = (String)iter.next();
				if (enabledFilters.contains(filterName)) {
					availableFilters.add(filterName);
				}
			}
		} else {
			// sort filters by their display names
			ArrayList sortedFilters = new ArrayList();
			for (int i =0;i < orderedFilters.size();i++) {
				String canonicalName = (String) orderedFilters.get(i);
				String displayName = getDisplayName(canonicalName);
				Pair displayFilter = new Pair(displayName,canonicalName);
				sortedFilters.add(displayFilter);
			}
			
			Collections.sort(sortedFilters,new PairNameComparator(this));
			availableFilters = new ArrayList();
			Iterator iter = sortedFilters.iterator();
			while (iter.hasNext()) {
				Pair nextPair = (Pair) iter.next();
				if (enabledFilters.contains(nextPair.second)) {
					availableFilters.add(nextPair.second);
				}
			}
		}
		CameraUtils.logInfo(" number of filters available = %s", availableFilters.size());
		
		List displayNames = new ArrayList();
		for (int i =0;i < availableFilters.size();i++) {
			String canonicalName = (String) availableFilters.get(i);
			String displayName = getDisplayName(canonicalName);
			displayNames.add(displayName);
		}
		CameraUtils.logInfo("display filter list = %s", displayNames);
		
		LayoutInflater inflater = LayoutInflater.from(this);
  
		GalleryAdapter  adapter = new GalleryAdapter(this, this, android.R.layout.simple_gallery_item, displayNames, inflater);
		filterGallery.setAdapter(adapter);
		filterGallery.setOnItemClickListener(new GalleryItemClickListener(this));
		if (currentFilter != null) {
			int idx = selectFilter(currentFilter);
			if (idx >= 0) {
				filterGallery.setSelection(idx, true);
			}
		}
		
	}

    /**
     * Hides flash while an import is shown or no camera is selected. It never makes the flash
     * button visible again; startCamera does that when the camera reports flash modes.
     */
    final void updateImportPanel() {
        if (hasPickedImage) {
            importButtons.setVisibility(View.VISIBLE);
            flashButton.setVisibility(View.INVISIBLE);
        } else {
            importButtons.setVisibility(View.INVISIBLE);
        }
        if (selectedCameraId < 0) {
            flashButton.setVisibility(View.INVISIBLE);
        }
    }

    private void openUpgrade() {
		Intent upgradeIntent = new Intent(this, BillingActivity.class);
		startActivity(upgradeIntent);
	}

	private void openPreferences() {
		Intent prefIntent = new Intent(this, MyPreferencesActivity.class);
		startActivity(prefIntent);
	}
	
	/**
	 * Creates the ad thread only once, so repeated calls keep the same instance.
	 */
	private void initAds() {
		if (adManager == null) {
			adManager = new AdThread(this, adPlaceHolder);
		}
	}
	
	public void openGallery() {		
		Uri data = PictureSaver.imageContentUri;
		Intent galleryIntent = new Intent(Intent.ACTION_VIEW, data);
		try {
			startActivity(galleryIntent);
		} catch (ActivityNotFoundException ex) {
			CameraUtils.showMessage(this, String.format("No activity was found to VIEW image gallery %s",data.toString()),null);
		}
	}

	/**
	 * Recycles any earlier imported bitmap before asking for a new one. Request code 101 is the
	 * one onActivityResult checks.
	 */
	public void pickImage() {
		Uri data = PictureSaver.imageContentUri;
		Intent pickIntent = new Intent(Intent.ACTION_PICK, data);
		
		try {
			if (pickedBitmap != null) {
				pickedBitmap.recycle();
				pickedBitmap = null;
			}
			startActivityForResult(pickIntent, 101);
		} catch (ActivityNotFoundException ex) {
			CameraUtils.showMessage(this, String.format("No activity was found to PICK from image gallery %s",data.toString()),null);
		}
	}

	/**
	 * Frees the imported bitmap and hides the import panel, then posts message 4 after 100 ms, the
	 * same message onResume posts.
	 */
	protected void cancelImport() {
		if (pickedBitmap != null) {
			pickedBitmap.recycle();
			pickedBitmap = null;
		}
		hasPickedImage = false;
        updateImportPanel();
        uiHandler.sendEmptyMessageDelayed(4,100);
    }

	public void confirmExit() {
		CameraUtils.showConfirm(this, "Exit app ?", new FinishOnClickListener(this), new DialogDismissListener(this));
	}
	
	/**
	 * The bitmap goes to PictureSaver, and the field is nulled without recycling so the saver
	 * still holds a live bitmap. The current filter type is read before the saver starts. Nothing
	 * happens when no image was imported.
	 */
	protected void savePicture() {
		if (pickedBitmap != null) {
			int currFilterType = MyPreviewManager.getFilterType();
			Toast toast = Toast.makeText(this, "Applying filter and saving picture..",10000);
		    PictureSaver saver = new PictureSaver(this, getContentResolver(), currFilterType, 
		    		pictureDirectory, pickedBitmap,new ToastHideRunnable(this, toast));
			toast.show();
			saver.start();

			pickedBitmap = null;
			hasPickedImage = false;
			updateImportPanel();
		}
	}
	
	/**
	 * Releases ads, the preview manager and billing before the activity finishes.
	 */
	@Override
	public void finish() {
		releaseResources();
		super.finish();
	}

	/**
	 * Handles three cases. With an imported image it only starts the manager. With no camera it
	 * clears the canvas. Otherwise it opens the camera if needed, posts message 3, and records
	 * which flash modes exist. Both flash flags are reset before the scan, so a camera without
	 * auto or on leaves them false for cycleFlashMode. Any Throwable is logged, not rethrown.
	 */
	public void startCamera() {
		if (hasPickedImage) {
			cameraPreview.startManager();
		} else {
			if (selectedCameraId < 0) {
				canvasView.clear();
				canvasView.postInvalidate();
			} else {
				try {
					if (cameraPreview.getCamera() == null) {
						cameraPreview.openCamera(selectedCameraId);
					}
					if (cameraPreview.getCamera() == null) {
						CameraUtils.logWarning("camera seems to be unavailable.. cameraId = %s",selectedCameraId);
						return;
					}
						
		        	uiHandler.sendEmptyMessageDelayed(3, 100);
		        	hasOnFlash = false;
		        	hasAutoFlash = false;
		        	Camera.Parameters params = cameraPreview.getCamera().getParameters();
		        	List<String> supportedFlashModes = params.getSupportedFlashModes();
		        	if (supportedFlashModes == null) {
		        		flashButton.setVisibility(View.INVISIBLE);
		        	} else {
		        		flashButton.setVisibility(View.VISIBLE);
		        		for (int i=0;i < supportedFlashModes.size();i++) {
		        			String flashMode = supportedFlashModes.get(i);
		        			if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
		        				hasOnFlash = true;
		        			}
		        			if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
		        				hasAutoFlash = true;
		        			}
		        		}
		        	}
				} catch (Throwable t) {
					CameraUtils.logError("ERROR: %s",t.getMessage());
				}
			}
		}
	}

	/**
	 * Steps off, auto, on, then back to off, skipping modes the camera lacks. For example, with
	 * neither mode supported: 0 becomes 1, then 2 because auto is missing, then 0 because on is
	 * missing, so the mode stays off.
	 */
	protected void cycleFlashMode() {
		flashMode ++;
		if (flashMode > 2) flashMode = 0;
		if (flashMode == 1 && !hasAutoFlash) flashMode = 2;
		if (flashMode == 2 && !hasOnFlash) flashMode = 0;
		CameraUtils.logInfo("cameraFlashMode = %s",flashMode);
        int flashIcon = flashIcons[flashMode];
        flashButton.setImageResource(flashIcon);
    }

    public void showImportError() {
        runOnUiThread(new MemoryLowRunnable(this, this));
    }

    /**
     * With no cameras it picks an image, and with an imported image it saves that image. Otherwise
     * it captures only when the camera is open and the preview is active. It always returns true,
     * so the focus key is consumed even when no capture starts.
     */
    public boolean takePicture() {
		
		CameraUtils.logInfo("takePicture()");
        if (cameraCount == 0) {
            pickImage();
        } else if (hasPickedImage) {
            savePicture();
        } else {
            Camera camera = cameraPreview.getCamera();
            if (camera == null || selectedCameraId < 0) {
                return true;
            }
            if (!cameraPreview.isPreviewActive()) {
                if (!isWarningShowing()) {
                    warningToast = Toast.makeText(this, "please wait a second or two..", 2000);
                    warningToast.show();
                    toastShownAt = System.currentTimeMillis();
                } else {
                    CameraUtils.logInfo("already showing a picture warning toast..");
                }
                return true;
            }
            // The check and the set happen under one lock, so two fast taps cannot both start a
            // capture. A flag older than 30 seconds is ignored, so a capture that never cleared
            // the flag cannot block later captures.
            synchronized (this) {
                if (takingPicture && System.currentTimeMillis() - pictureStartedAt < 30 * 1000) {
                    if (!isWarningShowing()) {
                        warningToast = Toast.makeText(this, "please wait a few seconds..", 2000);
                        warningToast.show();
                        toastShownAt = System.currentTimeMillis();
                    } else {
                        CameraUtils.logInfo("already showing a picture warning toast..");
                    }
                    CameraUtils.logInfo(" already taking a picture..");
                    return true;
                }
                takingPicture = true;
                pictureStartedAt = System.currentTimeMillis();
            }
            if (warningToast != null) {
                warningToast.cancel();
                warningToast = null;
            }
            int currFilterType = MyPreviewManager.getFilterType();
            Toast toast = Toast.makeText(this, "Applying filter and saving picture..", 10000);
            Camera.Parameters params = camera.getParameters();
            // The flash mode is written only when the camera reports a current flash mode, so
            // cameras without flash are left untouched.
            if (params.getFlashMode() != null) {
                switch (flashMode) {
                    case 1:
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        break;
                    case 2:
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        break;
                    default:
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(params);
            }
            // For example, a back camera with orientation 90 gives correction 90, and a front
            // camera with orientation 270 also gives 360 - 270 = 90.
            int[] cameraInfo = cameraInfos[selectedCameraId];
            // the front camera's pictures are mirrored, which turns its correction the other way
            int correction = (cameraInfo[0] == Camera.CameraInfo.CAMERA_FACING_FRONT) ? 360 - cameraInfo[1] : cameraInfo[1];
            int orientation = CameraUtils.computeRotation(rotation, correction);
            camera.takePicture(new ShutterCallbackImpl(this, toast, camera), new PictureTakenCallback(this), new PictureSaveCallback(this, toast, this, this, currFilterType, orientation));
        }
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		CameraUtils.logInfo("in onActivityResult()..");
		super.onActivityResult(requestCode, resultCode, data);
		CameraUtils.logInfo("onActivityResult() requestCode = %s, resultCode = %s, data = %s",requestCode,resultCode,data);
		if (requestCode == 101) {
			switch (resultCode) {
			case RESULT_OK:
				Uri pictureURI = data.getData();
				if (pictureURI != null) {
					pickedBitmap = CameraUtils.loadBitmap(getContentResolver(), pictureURI,Bitmap.Config.ARGB_8888);
					if (pickedBitmap == null) {
						showImportError();
					}
				}
				break;
			case RESULT_CANCELED:
				CameraUtils.logInfo("pick image from gallery operation was cancelled..");
			    break;
			default:
                break;
			}
			hasPickedImage = pickedBitmap != null;
		}
	}

	/**
	 * If selectedCamera does not parse, the previous id is kept, and the id is then clamped to
	 * cameraCount - 1. The background color is read as hex after removing "0x", so "0x404040"
	 * becomes 4210752. Any grouping value other than "functionally" (case-insensitive) sorts
	 * filters by label.
	 */
	private void loadPreferences() {
		String selectedCamera = prefs.getString("selectedCamera", "0");
		try {
			selectedCameraId = Integer.parseInt(selectedCamera);
		} catch (NumberFormatException ex) {
			CameraUtils.logInfo("unable to parse value %s : error %s ",selectedCamera,ex.getMessage());
		}
		int maxIdx = cameraCount-1;
		if (selectedCameraId > maxIdx) selectedCameraId = maxIdx;
		CameraUtils.logInfo("currently selected camera = %s",selectedCameraId);
		
		String bgColor = prefs.getString("appBackgroundColor", "0x404040");
		try {
			bgColor = bgColor.replaceAll("0x", "");
			CameraUtils.setBackgroundColor(Integer.parseInt(bgColor,16));
		} catch (NumberFormatException ex) {
			CameraUtils.logInfo("unable to parse value %s : error %s ",bgColor,ex.getMessage());
		}
		String filterGrouping = prefs.getString("filterGrouping", "functionally");
		if (filterGrouping.equalsIgnoreCase("functionally")) {
			groupByFunction = true;
		} else {
			groupByFunction = false;
		}
	}


	/**
	 * Whichever way the display reports its size, screenWidth ends up as the larger side and
	 * screenHeight as the smaller one. The live preview is square, with both sides set to the same
	 * aligned value.
	 */
	private void configureDisplay() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getHeight();
		int screenHeight = display.getWidth();
		if (screenWidth > screenHeight) {
			CameraUtils.logInfo("Swapping width and height..");
		} else {
			int tmp = screenHeight;
			screenHeight = screenWidth;
			screenWidth = tmp;
		}
		
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		density = metrics.density;
		
		int[] dims = CameraUtils.scaleDimensions(screenWidth, screenHeight, density);
		MyPreviewManager.setDisplayInfo(density, dims[0], dims[1]);
		canvasView.setVisualDimensions(dims[0], dims[1],screenWidth, screenHeight);
		
		int[] previewDims = {CameraUtils.alignDown(104, 8), CameraUtils.alignDown(104, 8)};
		
		CameraUtils.logInfo("live preview dims = %s x %s ",previewDims[0], previewDims[1]);
		cameraPreview.setVisualDimensions(previewDims[0], previewDims[1]);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		paused = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.main2);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        canvasView =  (CanvasView) findViewById(R.id.canvasview);
		cameraPreview  = (MyCameraPreviewSurfaceView) findViewById(R.id.cameraPreviewSurfaceView);
		importButtons = (RelativeLayout) findViewById(R.id.import_buttons);
		saveImportButton = (Button) findViewById(R.id.saveImportButton);
		cancelImportButton = (Button)  findViewById(R.id.cancelImportButton);
		adPlaceHolder = (LinearLayout) findViewById(R.id.adPlaceHolder);
		filterGallery = (Gallery) findViewById(R.id.filterGallery);
		galleryButton = (ImageButton) findViewById(R.id.gallery_button);
		shutterButton = (ImageButton) findViewById(R.id.shutter_button);
		flashButton = (ImageButton) findViewById(R.id.flash_button);
		
		// display_filters must line up by index with filters_canonical, because label i is stored
		// under the name parsed from entry i.
		String[] displayNames = getResources().getStringArray(R.array.display_filters);
		HashMap compositeFilters = new HashMap();
		String[] canonicalFilters = getResources().getStringArray(R.array.filters_canonical);
		// Each entry has the form "name,code", where code is an integer or names joined by '+'.
		// Composites are stored with mask 0 for now and overwritten below. Entries without a comma
		// are skipped, but i still advances, so the labels stay aligned.
		for (int i=0;i < canonicalFilters.length;i++) {
			String tokens = canonicalFilters[i];
			tokens = tokens.toLowerCase();
			int idx = tokens.indexOf(",");
			if (idx == -1) {
				CameraUtils.logError("error: canonical filters line %s is missing a comma !",canonicalFilters[i]);
			} else {
				String canonicalName = tokens.substring(0, idx).trim().toLowerCase();
				String filterCodeString = tokens.substring(idx + 1).trim();
				int filterCode = 0;
				if (filterCodeString.indexOf('+') > -1) {
					// composite filter, resolved once all simple filters are known
					compositeFilters.put(canonicalName, filterCodeString.toLowerCase());
				} else {
					try {
						filterCode = Integer.parseInt(filterCodeString);
					} catch (NumberFormatException ex) {
						CameraUtils.logError(ex.getMessage());
					}
				}
				filterMasks.put(canonicalName, filterCode);
				filterNames.put(canonicalName, displayNames[i]);
			}
		}
		// Walks the parts from last to first and shifts earlier results up one byte per part. For
		// example, "a + b" with a = 3 and b = 5 gives 5 first, then (5 << 8) | 3 = 0x0503, so the
		// first-named part sits in the low byte. Parts that resolve to 0 are logged and skipped.
		Iterator iter = compositeFilters.keySet().iterator();
		while (iter.hasNext()) {
			String filterName = (String) iter.next();
			String filterCode = (String) compositeFilters.get(filterName);
			String[] nestedFilters = filterCode.split("\\s*\\+\\s*");
			int curr = 0;
			for (int i = nestedFilters.length -1; i >= 0;i --) {
				
				String nestedFilter = nestedFilters[i].trim();
				if (nestedFilter.length() == 0) continue;
				int code = getFilterMask(nestedFilter);
				if (code == 0) {
					CameraUtils.logError("composite filter %s has subfilter %s which resolves to 0 !",filterName, nestedFilter);
					continue;
				}
				if (curr != 0) {
					curr <<= 8;
				}
				curr |= code;
			}
			filterMasks.put(filterName, curr);
		}
		
		// Keeps only names that have a mask, in resource order, with repeats and empty tokens
		// dropped.
		orderedFilters = new ArrayList();
		String allFilterNames = getResources().getString(R.string.filters_in_display_order);
		StringTokenizer tok = new StringTokenizer(allFilterNames, ",");
		HashSet seen = new HashSet();
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken().toLowerCase().trim();
			if (token.length() == 0) continue;
			if (filterMasks.containsKey(token)) {
				if (!seen.contains(token)) {
					orderedFilters.add(token);
					seen.add(token);
				}
			}
		}
		// At least one known name must be listed here, or get(0) throws.
		currentFilter = (String) orderedFilters.get(0);
		// This is 0 when there is no "mirror" entry, and mergeMask then leaves front-camera masks
		// unchanged.
		mirrorMask = getFilterMask("mirror");
		CameraUtils.logInfo("mirror mask = %x ",mirrorMask);

        FrameProfiler.NativeFilters.init();
        cameraPreview.setCanvasView(canvasView);
        
		configureDisplay();
		
        cameraPreview.startManager();

        galleryButton.setOnClickListener(new GalleryClickListener(this));
        shutterButton.setOnClickListener(new ShutterClickListener(this));
        flashButton.setOnClickListener(new FlashClickListener(this));
        saveImportButton.setOnClickListener(new SaveImportClickListener(this));
        cancelImportButton.setOnClickListener(new CancelImportClickListener(this));
        
        // The hardware-camera flag is set before the count is read.
        MyCameraPreviewSurfaceView.setHasHardwareCamera(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
        cameraCount = MyCameraPreviewSurfaceView.getNumberOfCameras();
        CameraUtils.logInfo("number of cameras = %s", cameraCount);
        
        cameraInfos = new int[cameraCount][];
        for (int i=0;i < cameraCount;i++) {
        	cameraInfos[i] = MyCameraPreviewSurfaceView.getCameraFacingAndOrientation(i);
        	CameraUtils.logInfo(" camera %s  facing = %s, orientation = %s ",i,cameraInfos[i][0],cameraInfos[i][1]);
        }
        CameraUtils.setCameraCount(cameraCount);
		
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// The selected camera is reset to "0" on every create, so the first resume always starts
		// with camera 0 or the clamped id.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("selectedCamera", "0");
		editor.commit();
		cameraPreview.setSharedPreferences(prefs);
        MyPreviewManager.setDefaultBrush(getBaseContext().getResources());
        // The orientation tracker is created only on a real device, and onPause and onResume
        // null-check it.
        if (!CameraUtils.isEmulator()) {
			orientationListener = new OrientationTracker(this,this);
		}
		CameraUtils.logInfo("is emulator = %s",CameraUtils.isEmulator());
		
		GestureListener listener = new GestureListener(this);
		gestureDetector = new GestureDetector(getApplicationContext(), listener);
		minFlingVelocity = ViewConfiguration.get(getBaseContext()).getScaledMinimumFlingVelocity();
		CameraUtils.logInfo("min swipe threshold velocity = %s",minFlingVelocity);
		
		initAds();
		purchaseDatabase = new PurchaseDatabase(this);
		// A freshly created purchase database marks db_initialized false in the activity-private
		// preferences, and restoreTransactions uses that flag to decide whether to ask billing to
		// restore.
		if (purchaseDatabase.isNewlyCreated()) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putBoolean("db_initialized", false);
			editor2.commit();
		}
		CameraUtils.logInfo("binding to billing service..");
		billingService = new BillingService();
		billingService.setContext(this);
		BillingActivity.setBillingService(billingService);
		
		// Created in onCreate, so this handler is bound to the main thread's looper.
		handler = new Handler();
		billingListener = new PurchaseObserver(this, handler);
		BillingNotifier.register(billingListener);

		billingService.connect();
		if (cameraCount == 0) {
			CameraUtils.showMessage(this, getString(R.string.no_camera_warning), null);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(1,6,1,"Import").setIcon(R.drawable.import_icon);
		menu.add(1,5,2,"Prefs").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(1,3,3,"Remove Ads").setIcon(R.drawable.ic_launcher_marketplace);
		menu.add(1,4,4,"More Apps").setIcon(R.drawable.more_apps_icon);
		menu.add(1,2,5,"Credits").setIcon(R.drawable.info_icon);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        try {
	        cameraPreview.releaseCamera();
	        releaseResources();
	        CameraUtils.logMemoryStats("onDestroy()");
        } catch (Throwable error) {
            CameraUtils.logError("ERROR: %s ",error.getMessage());
        }
		CameraUtils.logInfo("NeatCamera.onDestroy()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_FOCUS) {
			result = takePicture();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hasPickedImage) {
				cancelImport();
			} else {
				confirmExit();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		

		switch (item.getItemId()) {
		case 1:
			confirmExit();
			break;
		case 2: 
			CameraUtils.showMessage(this, String.format("%s %s \nCopyright 2012, by Example Author\nAll Rights Reserved","Neat Camera","1.02"), null);
			break;
		case 3:
			openUpgrade();
			break;
		case 4:
			openPublisherPage();
			break;
		case 5:
			openPreferences();
			break;
		case 6:
			pickImage();
			break;
		case 11:
			MyPreviewManager.doNativePause();
			break;
		default:
			 result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected void onPause() {
		CameraUtils.logInfo("in NeatCamera.onPause()");
		paused = true;
		BillingNotifier.unregister(billingListener);
        if (orientationListener != null) {
        	orientationListener.disable();
        }
		refreshAds();
		warningToast = null;
        try {
	        cameraPreview.releaseCamera();
	        CameraUtils.logMemoryStats("onPause()");
        } catch (Throwable error) {
            CameraUtils.logError("ERROR: %s ",error.getMessage());
        }

        FrameProfiler.NativeFilters.release();
        MyPreviewManager.doNativePause();
		super.onPause();
	}


	@Override
	protected void onResume() {
		CameraUtils.logInfo("in NeatCamera.onResume()");
		paused = false;
        super.onResume();
        if (!checkStorage()) {
        	return;
        }
		ensurePictureDirectory();
        BillingNotifier.register(billingListener);
		loadPreferences();
		readPurchases();
		checkPurchases();
        if (cameraCount > 0) {
        	isFrontCamera = cameraInfos[selectedCameraId][0] == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
        	isFrontCamera = false;
        }
		loadEnabledFilters();
		populateGallery();
		if (orientationListener != null) orientationListener.enable();
		uiHandler.sendEmptyMessageDelayed(4,100);
	}
	
	private void refreshAds() {
		if (!paused) return;
		if (adManager != null) {
	        adManager.pauseAds();
		}
	}

	
	/**
	 * Runs at most three restore attempts per activity instance, and only while db_initialized is
	 * false.
	 */
	final void restoreTransactions() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (!prefs.getBoolean("db_initialized", false)) {
       		if (++restoreAttempts <= 3) { 
       			CameraUtils.logInfo("restoreTransactions, attempt %s ",restoreAttempts);
		        billingService.restoreTransactions();
		        Toast.makeText(this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();
       		}
        }
		
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    }
    
	/**
	 * Skipped while the activity is paused or after ad removal has been bought.
	 */
	private void checkPurchases() {
		if (paused || !adsEnabled) return;
		BillingCheckThread thread = new BillingCheckThread(this);
		thread.start();
	}

	/**
	 * Counts product ids whose quantity is above 0. A null cursor returns with level 0 and
	 * adsEnabled unchanged. Missing columns also return with level 0, and the finally block still
	 * closes the cursor. After a full scan, purchaseLevel is 3, and ads stay on unless
	 * neat_remove_ads has a positive quantity.
	 */
	private void readPurchases() {
		purchaseLevel = 0;
		Cursor cursor = purchaseDatabase.queryPurchasedItems();
		if (cursor == null) {
			return;
		}
		Set beingPurchased = new HashSet();
		try {
			int productIdColumn = cursor.getColumnIndex("_id");
			int purchaseStateColumn = cursor.getColumnIndex("quantity");
			if (productIdColumn < 0 || purchaseStateColumn < 0) return;
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdColumn);
				int quantity = cursor.getInt(purchaseStateColumn);
				if (quantity > 0) {
					beingPurchased.add(productId);
				}
			}
		} finally {
			cursor.close();
		}
		purchaseLevel = 3;
		adsEnabled = true;
		if (beingPurchased.contains("neat_remove_ads")) {
			adsEnabled = false;
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (gestureDetector != null) {
    		if (gestureDetector.onTouchEvent(event)) {
	    		return true;
	        } 
        } 
        return super.onTouchEvent(event);
    }
}
