/*
 * Shows a titled question in a custom layout with Yes and No buttons. Each button dismisses the
 * dialog and then calls its own optional listener through YesClickListener or NoClickListener. The
 * back key is consumed, so only a button closes the dialog. setTitle fills the layout's title view
 * because the window title is removed.
 */
package com.torvonix;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.torvonix.neat_camera.R;

public class YesNoDialog extends Dialog {

    YesNoDialog dialog;
    OnClickListener yesListener;
    OnClickListener noListener;
    TextView titleView;
    TextView messageView;
    Button yesButton;
    Button noButton;

    public YesNoDialog(Context context)
    {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yesno_text_dialog);

        yesButton = (Button) findViewById(R.id.yesButton);
        noButton = (Button) findViewById(R.id.noButton);
        titleView = (TextView) findViewById(R.id.titleText);
        messageView = (TextView) findViewById(R.id.textMessage);

        dialog = this;

        // Installs both handlers even with no listeners, so both buttons dismiss the dialog from
        // the start.
        setYesListener(null);
        setNoListener(null);
    }

    public void setNoListener(OnClickListener listener)
    {
        this.noListener = listener;
        // A new handler is attached on each call, and it reads noListener when clicked, so the
        // latest listener is the one called.
        this.noButton.setOnClickListener(new NoClickListener(this));
    }

    public void setMessage(CharSequence text)
    {
        messageView.setText(text);
    }


    public void setYesListener(OnClickListener listener)
    {
        this.yesListener = listener;
        this.yesButton.setOnClickListener(new YesClickListener(this));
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

    @Override
    public void setTitle(CharSequence title)
    {
      titleView.setText(title);
    }
}
