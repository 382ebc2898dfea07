// Stand-in for the Vuforia SDK (com.qualcomm.vuforia), which no registry serves: own code written from
// the app's calls, not the SDK's source. The stand-in has no camera thread: each begin() while the
// camera runs is one camera frame, and the registered update callback gets that frame's State
// before begin() returns.
package com.qualcomm.vuforia;

public class Renderer {

    private static final Renderer INSTANCE = new Renderer();

    private Renderer() {
    }

    public static Renderer getInstance() {
        return INSTANCE;
    }

    /** Starts a frame and returns its state. */
    public State begin() {
        State state = new State();
        Vuforia.UpdateCallbackInterface callback = Vuforia.getCallback();
        if (callback != null && CameraDevice.getInstance().isStarted()) {
            callback.QCAR_onUpdate(state);
        }
        return state;
    }

    /** Ends the frame: there is no camera image to hand back. */
    public void end() {
    }
}
