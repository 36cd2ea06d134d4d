/*
 * Handles the No button of a YesNoDialog by dismissing the dialog and then calling the optional
 * noListener with which set to 0.
 */
package com.torvonix;

import android.view.View;

class NoClickListener implements View.OnClickListener {
    final YesNoDialog owner;

    NoClickListener(YesNoDialog owner)
    {
        this.owner = owner;
    }

    public void onClick(View v)
    {
        owner.dialog.dismiss();

        if (owner.noListener != null)
        {
            owner.noListener.onClick(owner.dialog, 0);
        }
    }
}
