// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source.
package com.qualcomm.vuforia;

public abstract class Tracker {

    private volatile boolean started;

    public boolean start() {
        started = true;
        return true;
    }

    public void stop() {
        started = false;
    }

    boolean isStarted() {
        return started;
    }
}
