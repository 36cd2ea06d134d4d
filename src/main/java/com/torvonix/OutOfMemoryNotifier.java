/*
 * Runs on the UI thread after a save runs out of memory: it shows a retry message, then runs the
 * saver's callback so the caller is released.
 */
package com.torvonix;

class OutOfMemoryNotifier implements Runnable {

	final PictureSaver saver;
	
	OutOfMemoryNotifier(PictureSaver saver) {
		this.saver = saver;
	}
	
	@Override
	public void run() {
		CameraUtils.showMessage(saver.activity, "There is currently not enough app memory available to apply the filter and save the picture. Wait 30 seconds and then try again..", null);
		if (saver.callback != null)
			saver.callback.run();
	}
}
