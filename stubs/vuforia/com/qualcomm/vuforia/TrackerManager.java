// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. Holds the one tracker type the app uses, the ImageTracker.
package com.qualcomm.vuforia;

public class TrackerManager {

    private static final TrackerManager INSTANCE = new TrackerManager();

    private ImageTracker imageTracker;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Creates the tracker of the given type. Null when the engine is not initialised, the type is
     * unknown or that tracker is already initialised.
     */
    public synchronized Tracker initTracker(int type) {
        if (!Vuforia.isInitialized() || type != ImageTracker.getClassType() || imageTracker != null) {
            return null;
        }
        imageTracker = new ImageTracker();
        return imageTracker;
    }

    /** The initialised tracker of the given type, or null. */
    public synchronized Tracker getTracker(int type) {
        return type == ImageTracker.getClassType() ? imageTracker : null;
    }

    /** Stops and drops the tracker (and its target finder); false when there was none. */
    public synchronized boolean deinitTracker(int type) {
        if (type != ImageTracker.getClassType() || imageTracker == null) {
            return false;
        }
        imageTracker.stop();
        imageTracker.getTargetFinder().deinit();
        imageTracker = null;
        return true;
    }

    void deinitAll() {
        deinitTracker(ImageTracker.getClassType());
    }
}
