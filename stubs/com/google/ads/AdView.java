// Stand-in for the AdMob SDK (com.google.ads), which is not served here: no network, no real ads.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A plain banner placeholder of the given size that counts its loads. */
public class AdView extends TextView {
    private int loads = 0;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.width * density));
        setMinimumHeight(Math.round(size.height * density));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 236, 150));
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public void loadAd(AdRequest request) {
        loads++;
        setText("Ad banner (load " + loads + ")");
    }

    public void destroy() {
        setText("");
    }
}
