// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. One frame's state.
package com.qualcomm.vuforia;

public class State {

    State() {
    }

    /**
     * Targets being tracked in this frame. Always 0: a cloud result becomes a tracked target only
     * through enableTracking, which the app never calls (and the stand-in does not offer).
     */
    public int getNumTrackableResults() {
        return 0;
    }
}
