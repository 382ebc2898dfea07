// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. Cloud recognition without a camera or a cloud: the target
// "in view" is the metadata given by setTargetInView(...) or, when that is null, by the system
// property vuforia.target (read on every frame while recognition runs). A blank value means nothing
// is in view. Each recognition run (startRecognition) reports a target once, when it comes into
// view; a changed target is reported again.
package com.qualcomm.vuforia;

import java.util.ArrayList;
import java.util.List;

public class TargetFinder {

    public static final int INIT_DEFAULT = 0;
    public static final int INIT_SUCCESS = 2;
    public static final int INIT_ERROR_NO_NETWORK_CONNECTION = -1;
    public static final int INIT_ERROR_SERVICE_NOT_AVAILABLE = -2;

    public static final int UPDATE_NO_MATCH = 0;
    public static final int UPDATE_NO_REQUEST = 1;
    public static final int UPDATE_RESULTS_AVAILABLE = 2;

    /** The system property that names the target in view by its metadata. */
    public static final String TARGET_PROPERTY = "vuforia.target";

    private static volatile String targetInView;

    private final ImageTracker tracker;
    private final List<TargetSearchResult> results = new ArrayList<>();
    private volatile int initState = INIT_DEFAULT;
    private boolean recognizing;
    private String lastReported;

    TargetFinder(ImageTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Puts the target with this metadata (the content code) in front of the camera; null hands
     * back to the system property vuforia.target.
     */
    public static void setTargetInView(String metaData) {
        targetInView = metaData;
    }

    /**
     * Starts the cloud connection with the client keys. It succeeds when both keys are non-empty
     * (the stand-in has no cloud to check them against). False when already initialised.
     */
    public boolean startInit(String accessKey, String secretKey) {
        if (initState == INIT_SUCCESS) {
            return false;
        }
        boolean keysGiven = accessKey != null && !accessKey.isEmpty() && secretKey != null && !secretKey.isEmpty();
        initState = keysGiven ? INIT_SUCCESS : INIT_ERROR_SERVICE_NOT_AVAILABLE;
        return true;
    }

    /** The stand-in finishes startInit at once, so there is nothing to wait for. */
    public void waitUntilInitFinished() {
    }

    public int getInitState() {
        return initState;
    }

    /** Starts a recognition run; false unless initialised. */
    public synchronized boolean startRecognition() {
        if (initState != INIT_SUCCESS) {
            return false;
        }
        recognizing = true;
        lastReported = null;
        return true;
    }

    public synchronized boolean stop() {
        recognizing = false;
        return true;
    }

    /** Forgets the results found so far, so a target still in view is reported again. */
    public synchronized void clearTrackables() {
        results.clear();
        lastReported = null;
    }

    public synchronized boolean deinit() {
        recognizing = false;
        clearTrackables();
        initState = INIT_DEFAULT;
        return true;
    }

    /**
     * Looks at the target in view: UPDATE_RESULTS_AVAILABLE (one result) when a target not yet
     * reported in this run is in view, UPDATE_NO_MATCH otherwise, UPDATE_NO_REQUEST when
     * recognition or the tracker is not running.
     */
    public synchronized int updateSearchResults() {
        results.clear();
        if (!recognizing || !tracker.isStarted()) {
            return UPDATE_NO_REQUEST;
        }
        String target = currentTarget();
        if (target == null) {
            lastReported = null;
            return UPDATE_NO_MATCH;
        }
        if (target.equals(lastReported)) {
            return UPDATE_NO_MATCH;
        }
        lastReported = target;
        results.add(new TargetSearchResult(target));
        return UPDATE_RESULTS_AVAILABLE;
    }

    public synchronized int getResultCount() {
        return results.size();
    }

    /** The result at index, or null. */
    public synchronized TargetSearchResult getResult(int index) {
        return index >= 0 && index < results.size() ? results.get(index) : null;
    }

    private static String currentTarget() {
        String target = targetInView;
        if (target == null) {
            target = System.getProperty(TARGET_PROPERTY);
        }
        if (target == null || target.trim().isEmpty()) {
            return null;
        }
        return target.trim();
    }
}
