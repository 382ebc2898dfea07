package com.dalmevio.maller.vuforia_module.components;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

/**
 * The scanner's camera view. The Vuforia stand-in gives no camera image, so this view starts no GL
 * thread: {@link #setRenderer} keeps the renderer and the view calls its
 * {@link GLSurfaceView.Renderer#onDrawFrame} on the main thread every {@link #FRAME_INTERVAL_MS} ms
 * while it is attached to a window and not paused (under Robolectric: as the main looper's clock
 * advances).
 */
public class VuforiaGLView extends GLSurfaceView {

    public static final long FRAME_INTERVAL_MS = 50;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (frameLoopAllowed()) {
                renderer.onDrawFrame(null);
                // The frame reposts itself only while allowed, so the loop ends by itself once the
                // view is paused, detached or has no renderer. If onDrawFrame throws, no next
                // frame is posted.
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    private Renderer renderer;
    private boolean attached;
    private boolean paused;

    public VuforiaGLView(Context context) {
        super(context);
    }

    public VuforiaGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the surface format: translucent (with an alpha channel) or opaque, and the depth and
     * stencil sizes of the EGL config.
     */
    public void init(boolean translucent, int depth, int stencil) {
        getHolder().setFormat(translucent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
        setEGLContextClientVersion(2);
        if (translucent) {
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        } else {
            // The opaque surface is RGB 565 with no alpha; the translucent one is 8 bits per
            // channel with alpha.
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }
    }

    /** Keeps the renderer and starts the frames (see the class comment); no GL thread. */
    @Override
    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
        startFrames();
    }

    /** Stops the frames. */
    @Override
    public void onPause() {
        // super.onPause is not called: GLSurfaceView would forward it to a GL thread, and
        // setRenderer never started one.
        paused = true;
        handler.removeCallbacks(frame);
    }

    /** Starts the frames again. */
    @Override
    public void onResume() {
        // super.onResume is skipped for the same reason as in onPause.
        paused = false;
        startFrames();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        startFrames();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        // The pending frame is dropped before the view leaves the window, so no frame draws into a
        // detached view.
        handler.removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    private boolean frameLoopAllowed() {
        return renderer != null && attached && !paused;
    }

    private void startFrames() {
        // Removing any pending frame first keeps at most one in the queue. Otherwise setRenderer,
        // onResume and attach in any order could start two loops and draw twice per interval.
        handler.removeCallbacks(frame);
        if (frameLoopAllowed()) {
            handler.post(frame);
        }
    }
}
