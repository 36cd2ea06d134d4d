/*
 * Handles the Yes button of a YesNoDialog by dismissing the dialog and then calling the optional
 * yesListener with which set to 0.
 */
package com.torvonix;

import android.view.View;

class YesClickListener implements View.OnClickListener {
    final YesNoDialog owner;

    YesClickListener(YesNoDialog owner)
    {
        this.owner = owner;
    }

    public void onClick(View v)
    {
        owner.dialog.dismiss();

        if (owner.yesListener != null)
        {
            owner.yesListener.onClick(owner.dialog, 0);
        }
    }
}
