package com.dalmevio.maller.vuforia_module.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalmevio.maller.R;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Vuforia;

/**
 * One recognition session for a {@link VuforiaAppControl}: initialises Vuforia and the control's
 * trackers off the main thread, then starts, pauses, resumes and stops the camera with the
 * trackers, and hands every camera frame to {@link VuforiaAppControl#onQCARUpdate}.
 * The control's {@code doLoadTrackersData} connects cloud recognition with the Vuforia keys that
 * the app downloads (VuforiaSettingsExtractor keeps them in RegistrationManager).
 */
public class VuforiaAppSession implements Vuforia.UpdateCallbackInterface {

    private static final String LOGTAG = VuforiaAppSession.class.getSimpleName();

    private final VuforiaAppControl control;
    /**
     * Posts the init result back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Context context;
    private int camera = CameraDevice.CAMERA.CAMERA_DEFAULT;
    /**
     * True while the background init runs; initAR refuses a second start until it ends.
     */
    private boolean initializing;
    /**
     * Set by stopAR during the init; finishInit then undoes the init instead of reporting it.
     */
    private boolean cancelled;
    private boolean initialized;
    /**
     * Set by startAR, so resumeAR knows there is a camera to reopen.
     */
    private boolean started;
    private boolean cameraRunning;

    public VuforiaAppSession(VuforiaAppControl control) {
        this.control = control;
    }

    /**
     * Initialises Vuforia, then (on a background thread) the control's trackers and their data; the
     * control's onInitARDone follows on the main thread, with null on success. The orientation (a
     * Configuration.ORIENTATION_* value) is not used: the stand-in engine has no camera image to
     * rotate.
     */
    public void initAR(Activity activity, int screenOrientation) {
        // The application context outlives the activity; text() reads strings from it, on the init
        // thread as well.
        context = activity.getApplicationContext();
        // A second call, while busy or after a finished init, is answered at once, on the caller's
        // thread, and leaves the session as it was.
        if (initializing || initialized) {
            control.onInitARDone(new VuforiaException(VuforiaException.INITIALIZATION_FAILURE,
                    text(R.string.scanner_error_busy)));
            return;
        }
        initializing = true;
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final VuforiaException error = initInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finishInit(error);
                    }
                });
            }
        }, "VuforiaInit").start();
    }

    private VuforiaException initInBackground() {
        int progress;
        do {
            // Called again while it reports progress from 0 to 99; 100 means done and a negative
            // value is an error.
            progress = Vuforia.init();
        } while (progress >= 0 && progress < 100);
        if (progress < 0) {
            return new VuforiaException(VuforiaException.INITIALIZATION_FAILURE, text(R.string.scanner_error_init));
        }
        if (!control.doInitTrackers()) {
            // Each failure undoes the earlier steps in reverse order, so finishInit has nothing
            // left to clean up.
            Vuforia.deinit();
            return new VuforiaException(VuforiaException.TRACKERS_INITIALIZATION_FAILURE,
                    text(R.string.scanner_error_trackers));
        }
        if (!control.doLoadTrackersData()) {
            control.doDeinitTrackers();
            Vuforia.deinit();
            return new VuforiaException(VuforiaException.LOADING_TRACKERS_FAILURE,
                    text(R.string.scanner_error_recognition_service));
        }
        return null;
    }

    private void finishInit(VuforiaException error) {
        // Cleared first, so a stopAR after this sees the init as ended.
        initializing = false;
        if (cancelled) {
            // stopAR came during the init: undo it and tell nobody
            if (error == null) {
                control.doUnloadTrackersData();
                control.doDeinitTrackers();
                Vuforia.deinit();
            }
            return;
        }
        if (error == null) {
            initialized = true;
            // Registered only on success, so frames reach the control only after a full init.
            Vuforia.registerCallback(this);
        } else {
            Log.e(LOGTAG, error.getString());
        }
        // Called for a success or an error, but never after a cancelled init.
        control.onInitARDone(error);
    }

    /** Opens and starts the camera, then the control's trackers. */
    public void startAR(int camera) throws VuforiaException {
        if (!initialized) {
            throw new VuforiaException(VuforiaException.CAMERA_INITIALIZATION_FAILURE,
                    text(R.string.scanner_error_not_started));
        }
        // Kept so resumeAR reopens the same camera.
        this.camera = camera;
        startCamera();
        // Set only when startCamera did not throw.
        started = true;
    }

    /** Stops the trackers and the camera, if it runs. */
    public void pauseAR() throws VuforiaException {
        if (cameraRunning) {
            stopCamera();
        }
    }

    /** Starts the camera and the trackers again after pauseAR. */
    public void resumeAR() throws VuforiaException {
        if (!initialized) {
            throw new VuforiaException(VuforiaException.CAMERA_INITIALIZATION_FAILURE,
                    text(R.string.scanner_error_not_started));
        }
        // Before startAR the camera is not opened here.
        if (started && !cameraRunning) {
            startCamera();
        }
    }

    /** Ends the session: camera, trackers and their data, Vuforia itself. */
    public void stopAR() throws VuforiaException {
        if (initializing) {
            // The init is flagged and finishInit undoes it later; this call throws nothing.
            cancelled = true;
            return;
        }
        if (!initialized) {
            return;
        }
        if (cameraRunning) {
            stopCamera();
        }
        started = false;
        // Both steps run even when the first fails, and errors are thrown only after everything is
        // torn down; when both fail, only the unload failure is thrown.
        boolean unloaded = control.doUnloadTrackersData();
        boolean deinitialized = control.doDeinitTrackers();
        // Removed before deinit, so no frame reaches the control after this.
        Vuforia.registerCallback(null);
        Vuforia.deinit();
        // Cleared before the throws, so a failed stop still leaves the session free for a new
        // initAR.
        initialized = false;
        if (!unloaded) {
            throw new VuforiaException(VuforiaException.UNLOADING_TRACKERS_FAILURE, text(R.string.scanner_error_stop));
        }
        if (!deinitialized) {
            throw new VuforiaException(VuforiaException.TRACKERS_DEINITIALIZATION_FAILURE,
                    text(R.string.scanner_error_stop));
        }
    }

    public boolean isCameraRunning() {
        return cameraRunning;
    }

    @Override
    public void QCAR_onUpdate(State state) {
        control.onQCARUpdate(state);
    }

    private void startCamera() throws VuforiaException {
        // A second start while the camera runs does nothing.
        if (cameraRunning) {
            return;
        }
        CameraDevice cameraDevice = CameraDevice.getInstance();
        if (!cameraDevice.init(camera)) {
            throw new VuforiaException(VuforiaException.CAMERA_INITIALIZATION_FAILURE, text(R.string.scanner_error_camera));
        }
        if (!cameraDevice.start()) {
            // Closes the camera that opened but did not start.
            cameraDevice.deinit();
            throw new VuforiaException(VuforiaException.CAMERA_INITIALIZATION_FAILURE, text(R.string.scanner_error_camera));
        }
        // Set before the trackers start: a tracker failure is only logged and the camera keeps
        // running.
        cameraRunning = true;
        if (!control.doStartTrackers()) {
            Log.e(LOGTAG, "The trackers did not start");
        }
    }

    private void stopCamera() throws VuforiaException {
        // The trackers stop before the camera.
        control.doStopTrackers();
        CameraDevice cameraDevice = CameraDevice.getInstance();
        boolean stopped = cameraDevice.stop();
        // Deinit runs even when stop fails, and cameraRunning is cleared, so the next start opens
        // the camera anew.
        cameraDevice.deinit();
        cameraRunning = false;
        if (!stopped) {
            throw new VuforiaException(VuforiaException.CAMERA_INITIALIZATION_FAILURE, text(R.string.scanner_error_stop));
        }
    }

    private String text(int resId) {
        // Without initAR there is no context to read the text from
        return context != null ? context.getString(resId) : "Vuforia session error (not initialised)";
    }
}
