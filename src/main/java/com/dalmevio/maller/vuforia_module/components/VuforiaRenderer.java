package com.dalmevio.maller.vuforia_module.components;

import android.opengl.GLSurfaceView;

import com.qualcomm.vuforia.State;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the scanner's frames. Each frame begins a Vuforia frame (which hands the camera frame to the
 * session's update callback), keeps cloud recognition running while no target is tracked and stops
 * it while one is, and ends the frame. Nothing is drawn: the Vuforia stand-in has no camera image.
 */
public class VuforiaRenderer implements GLSurfaceView.Renderer {

    /** Starts and stops cloud recognition for the renderer. */
    public interface FinderManager {
        void stopFinderIfStarted();

        void startFinderIfStopped();
    }

    private final VuforiaAppSession session;
    private final FinderManager finderManager;

    public VuforiaRenderer(VuforiaAppSession session, FinderManager finderManager) {
        this.session = session;
        this.finderManager = finderManager;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // No GL resources: there is no video background to upload.
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Nothing depends on the surface size without a video background.
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // While the camera is not running, no Vuforia frame is begun and the finder is left as it
        // is.
        if (!session.isCameraRunning()) {
            return;
        }
        com.qualcomm.vuforia.Renderer renderer = com.qualcomm.vuforia.Renderer.getInstance();
        State state = renderer.begin();
        // Any tracked result stops cloud recognition; none restarts it. One of the two calls is
        // made on every frame, so both must do nothing when already in that state.
        if (state.getNumTrackableResults() > 0) {
            finderManager.stopFinderIfStarted();
        } else {
            finderManager.startFinderIfStopped();
        }
        // Every begin() must be followed by end(); the finder calls run between them.
        renderer.end();
    }
}
