// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. A camera with no image: it only keeps its open/started state.
package com.qualcomm.vuforia;

public class CameraDevice {

    public static final class CAMERA {
        public static final int CAMERA_DEFAULT = 0;

        private CAMERA() {
        }
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;

        private FOCUS_MODE() {
        }
    }

    private static final CameraDevice INSTANCE = new CameraDevice();

    private volatile boolean initialized;
    private volatile boolean started;

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /** Opens the camera; fails while the engine is not initialised. */
    public boolean init(int camera) {
        if (!Vuforia.isInitialized()) {
            return false;
        }
        initialized = true;
        return true;
    }

    public boolean start() {
        if (!initialized) {
            return false;
        }
        started = true;
        return true;
    }

    public boolean stop() {
        started = false;
        return true;
    }

    /** Closes the camera; false when it was not open. */
    public boolean deinit() {
        boolean wasOpen = initialized;
        started = false;
        initialized = false;
        return wasOpen;
    }

    /** Accepted while the camera is open. */
    public boolean setFocusMode(int focusMode) {
        // Any mode is accepted while the camera is open; the SDK refuses a mode the device lacks.
        return initialized;
    }

    boolean isStarted() {
        return started;
    }
}
