/*
 * Dialog button handler whose onClick takes no action, so a click does only what the dialog itself
 * does.
 */
package com.torvonix.activity;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
  final NeatCamera camera;

  DialogDismissListener(NeatCamera camera) {
    this.camera = camera;
  }

  public void onClick(DialogInterface dialog, int which) {
  }
}
