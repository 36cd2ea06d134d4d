/*
 * Handles the OK button of a TextDialog by dismissing the dialog and then calling the optional
 * okListener with which set to 0.
 */
package com.torvonix;

import android.view.View;

class OkClickListener implements View.OnClickListener {

    final TextDialog owner;

    OkClickListener(TextDialog owner)
    {
        this.owner = owner;
    }

    public void onClick(View v)
    {
        owner.dialog.dismiss();

        if (owner.okListener != null)
        {
            owner.okListener.onClick(owner.dialog, 0);
        }
    }
}
