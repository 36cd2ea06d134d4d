/*
 * Shows a titled message in a custom layout with one OK button, which dismisses the dialog and
 * then calls an optional listener. The back key is consumed, so only OK closes the dialog.
 */
package com.torvonix;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvonix.neat_camera.R;

public class TextDialog extends Dialog
{
    /**
     * Reference to this dialog, which OkClickListener reads.
     */
    TextDialog dialog;
    Button okButton;
    OnClickListener okListener;
    TextView titleView;
    TextView messageView;

    public TextDialog(Context aContext)
    {
        super(aContext);

        // Must come before setContentView, because Android rejects window features that are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.text_dialog);

        okButton = (Button) findViewById(R.id.okButton);
        titleView = (TextView) findViewById(R.id.titleText);
        messageView = (TextView) findViewById(R.id.textMessage);

        dialog = this;

        // Installs the button handler even with no listener, so OK dismisses the dialog from the
        // start.
        setOkListener(null);
    }

    public void setOkListener(OnClickListener listener)
    {
        okListener = listener;

        okButton.setOnClickListener(new OkClickListener(this));
    }

    public void setMessage(CharSequence text)
    {
        messageView.setText(text);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes to the layout's own title view, since the window title is turned off.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        titleView.setText(title);
    }
}
