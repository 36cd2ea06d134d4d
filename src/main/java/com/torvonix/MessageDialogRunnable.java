/*
 * Runnable that shows a text dialog with a fixed title, the message, and one OK listener;
 * CameraUtils.showMessage posts it to the UI thread.
 */
package com.torvonix;

import android.app.Activity;
import android.content.DialogInterface;

final class MessageDialogRunnable implements Runnable {
	final Activity activity;
	final CharSequence message;
	final DialogInterface.OnClickListener listener;

	MessageDialogRunnable(Activity activity, CharSequence message,
			DialogInterface.OnClickListener listener) {
		this.activity = activity;
		this.message = message;
		this.listener = listener;
	}

	@Override
	public void run() {
		TextDialog td = new TextDialog(activity);

		td.setTitle("Neat Camera");
		td.setMessage(message);
		td.setOkListener(listener);
		td.show();
	}
}
