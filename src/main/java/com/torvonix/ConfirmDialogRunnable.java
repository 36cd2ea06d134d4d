/*
 * Runnable that, when run, builds a yes/no dialog for the given activity with a fixed title, the
 * message, and the two click listeners, and shows it; CameraUtils.showConfirm posts it to the UI
 * thread.
 */
package com.torvonix;

import android.app.Activity;
import android.content.DialogInterface;

final class ConfirmDialogRunnable implements Runnable {
	final Activity activity;
	final String message;
	final DialogInterface.OnClickListener positiveListener;
	final DialogInterface.OnClickListener negativeListener;

	ConfirmDialogRunnable(Activity activity, String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		this.activity = activity;
		this.message = message;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
	}

	@Override
	public void run() {
		YesNoDialog d = new YesNoDialog(activity);
		d.setTitle("Neat Camera");
		d.setMessage(message);
		d.setYesListener(positiveListener);
		d.setNoListener(negativeListener);
		d.show();
	}
}
