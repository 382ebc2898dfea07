// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. The image tracker only carries the cloud TargetFinder.
package com.qualcomm.vuforia;

public class ImageTracker extends Tracker {

    private final TargetFinder targetFinder = new TargetFinder(this);

    ImageTracker() {
    }

    /** The type id given to TrackerManager. */
    public static int getClassType() {
        return 1;
    }

    public TargetFinder getTargetFinder() {
        return targetFinder;
    }
}
