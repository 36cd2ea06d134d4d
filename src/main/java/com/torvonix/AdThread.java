/*
 * Runs a daemon loop that posts an AdRefreshTask to the activity's UI thread every 30 seconds
 * while ads are not paused, and that task loads a new AdRequest into the banner AdView held in
 * container. pauseAds sets paused and removes the view, and the loop then waits on lock until
 * resumeAds or setStopped notifies it. The thread starts lazily, from the first resumeAds or from
 * setStopped(true), so that it can exit at once. stopped, paused and adView are shared with
 * AdRefreshTask, which reads them on the UI thread.
 */
package com.torvonix;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class AdThread extends Thread
{
    /**
     * Once stopped is true, run leaves its loop at the next check, while paused makes it wait on
     * lock instead of posting refreshes.
     */
    boolean stopped = false;
    boolean paused = false;
    private Integer lock = new Integer(1);
    private int delayMs;
    /**
     * Each of these ids is added to every AdRequest by addTestDevices.
     */
    ArrayList testDeviceIds = new ArrayList();
    /**
     * Null until the first refresh and again after pauseAds, and AdRefreshTask creates a new view
     * whenever it finds null here.
     */
    AdView adView;
    private Activity activity;
    private LinearLayout container;

    public AdThread(Activity activity, LinearLayout container)
    {
        this.activity = activity;
        this.container = container;

        this.setDaemon(true);
        this.setName("my-ad-thread");

        // comma separated list of test device ids
        String testDevicesString = "emulator";
        if (testDevicesString != null)
        {
            // Tokens are trimmed, empty tokens are skipped and emulator maps to
            // AdRequest.TEST_EMULATOR, so " emulator, abc ,," yields TEST_EMULATOR and abc.
            StringTokenizer st = new StringTokenizer(testDevicesString, ",");
            while (st.hasMoreTokens())
            {
                String testDeviceId = st.nextToken().trim();
                if (testDeviceId.length() == 0)
                {
                    continue;
                }
                else if (testDeviceId.equals("emulator"))
                {
                    testDeviceIds.add(AdRequest.TEST_EMULATOR);
                }
                else
                {
                    testDeviceIds.add(testDeviceId);
                }
            }
        }
    }

    void addTestDevices(AdRequest request)
    {
        for (int i = 0; i < testDeviceIds.size(); i++)
        {
            request.addTestDevice((String) testDeviceIds.get(i));
        }
    }

    private void destroyAdView()
    {
        if (adView == null)
        {
            return;
        }

        // The view is removed from its container before it is destroyed. An exception is only
        // logged, and adView is still cleared, so createAdView can go on afterwards.
        try
        {
            CameraUtils.logInfo("destroying extant adView..");

            container.removeView(adView);
            adView.destroy();
        }
        catch (Exception e)
        {
            CameraUtils.logError(e.getMessage());
        }

        adView = null;
    }

    public void createAdView()
    {
        // Destroying any previous view first keeps at most one AdView from this object in the
        // container.
        destroyAdView();

        CameraUtils.logInfo("creating new adView..");

        String adId = "YOUR_AD_UNIT_ID";

        adView = new AdView(activity, AdSize.BANNER, adId);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        adView.setLayoutParams(params);

        container.addView(adView);
    }

    public void setStopped(boolean stopped)
    {
        this.stopped = stopped;

        synchronized (lock)
        {
            CameraUtils.logInfo("sending mutex notify()..");
            lock.notify();
        }

        // A thread that was never started is started here so that run sees stopped at once and
        // returns. A thread that is running or already finished is left alone.
        if (stopped && (getState() == State.NEW))
        {
            CameraUtils.logInfo("starting new AdThread (for quick exit)..");
            start();
        }
    }

    public void pauseAds()
    {
        paused = true;
        // Because the view is dropped on pause, the first refresh after resume builds a new one.
        destroyAdView();
    }

    public void resumeAds()
    {
        paused = false;

        // The first resume starts the thread, and later resumes wake it from its wait on lock.
        if (getState() == State.NEW)
        {
            CameraUtils.logInfo("starting new AdThread..");
            start();
        }
        else
        {
            synchronized (lock)
            {
                CameraUtils.logInfo("sending mutex notify()..");
                lock.notify();
            }
        }
    }

    public void run()
    {
        delayMs = 30 * 1000; // i.e. 30 sec

        while (!stopped)
        {
            if (!paused)
            {
                // The refresh has to run on the UI thread because it touches views, so this thread
                // only schedules it and then sleeps.
                activity.runOnUiThread(new AdRefreshTask(this));
                try
                {
                    // An interrupt ends the sleep early and the loop starts over. A pause set
                    // during the sleep takes effect on the next pass.
                    sleep(delayMs);
                    continue;
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                continue;
            }

            synchronized (lock)
            {
                try
                {
                    // Resume and stop set their flag before they notify under this lock, so the
                    // flags are checked again here, or a notify sent since the check above is lost.
                    // There is no loop around the wait, because the outer while checks stopped and
                    // paused again after every wakeup.
                    if (paused && !stopped)
                    {
                        CameraUtils.logInfo("waiting for mutex..");
                        lock.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
