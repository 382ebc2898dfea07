// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. The engine has no camera and recognises nothing by itself;
// see TargetFinder for how a target is put "in view".
package com.qualcomm.vuforia;

public final class Vuforia {

    /** Called once per camera frame (here: once per Renderer.begin() while the camera runs). */
    public interface UpdateCallbackInterface {
        void QCAR_onUpdate(State state);
    }

    private static volatile boolean initialized;
    private static volatile UpdateCallbackInterface callback;

    private Vuforia() {
    }

    /**
     * Initialises the engine and returns the progress, 100 when done (a negative value would be an
     * error). A second init starts from a clean engine, as after deinit().
     */
    public static int init() {
        if (initialized) {
            deinit();
        }
        // Done at once: the SDK reports partial progress and is called again until it reaches 100.
        initialized = true;
        return 100;
    }

    /** Drops the trackers, the camera and the update callback. */
    public static void deinit() {
        TrackerManager.getInstance().deinitAll();
        CameraDevice.getInstance().deinit();
        callback = null;
        initialized = false;
    }

    /** The stand-in draws no camera image, so the render surface needs no alpha channel. */
    public static boolean requiresAlpha() {
        return false;
    }

    /** Sets the callback that receives every frame's State; null removes it. */
    public static void registerCallback(UpdateCallbackInterface updateCallback) {
        callback = updateCallback;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static UpdateCallbackInterface getCallback() {
        return callback;
    }
}
