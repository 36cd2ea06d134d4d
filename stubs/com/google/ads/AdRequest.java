// Stand-in for the AdMob SDK (com.google.ads), which is not served here: no network, no real ads.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

/** What one banner load asks for: here only the test devices. */
public class AdRequest {
    public static final String TEST_EMULATOR = "TEST_EMULATOR";

    final Set<String> testDevices = new HashSet<String>();

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }
}
