package com.dalmevio.maller.vuforia_module.components;

import com.qualcomm.vuforia.State;

/**
 * What a screen that uses a {@link VuforiaAppSession} supplies: its trackers (init, data, start,
 * stop, unload, deinit), the end of the asynchronous init, and the handling of every camera frame.
 */
public interface VuforiaAppControl {

    /** Creates the trackers. Runs on the init thread. */
    boolean doInitTrackers();

    /** Loads the trackers' data (for cloud recognition: connects with the keys). Runs on the init thread. */
    boolean doLoadTrackersData();

    /** Starts the trackers once the camera runs. */
    boolean doStartTrackers();

    /** Stops the trackers before the camera stops. */
    boolean doStopTrackers();

    /**
     * Undoes doLoadTrackersData; called by stopAR and when a cancelled init is undone. False
     * reports a failure.
     */
    boolean doUnloadTrackersData();

    /**
     * Undoes doInitTrackers; also called when loading the data fails. False reports a failure.
     */
    boolean doDeinitTrackers();

    /** The end of {@link VuforiaAppSession#initAR}, on the main thread: null on success. */
    void onInitARDone(VuforiaException e);

    /** One camera frame. */
    void onQCARUpdate(State state);
}
