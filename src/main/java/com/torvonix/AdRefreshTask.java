/*
 * Runs on the UI thread for each AdThread tick. It checks stopped and paused again, since either
 * may change after the task is posted, then creates the AdView if needed and loads a new AdRequest
 * that carries the test devices.
 */
package com.torvonix;

import com.google.ads.AdRequest;

class AdRefreshTask implements Runnable
{
    final AdThread owner;

    AdRefreshTask(AdThread adThread)
    {
        owner = adThread;
    }

    public void run()
    {
        if (!owner.stopped && !owner.paused)
        {
            AdRequest adRequest = new AdRequest();
            owner.addTestDevices(adRequest);

            if (owner.adView == null)
            {
                owner.createAdView();
            }

            owner.adView.loadAd(adRequest);
        }
    }
}
