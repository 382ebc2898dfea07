package com.dalmevio.maller.vuforia_module.components;

/**
 * A failure of the recognition session. {@link #getString()} is the text to show the user.
 */
public class VuforiaException extends Exception {

    public static final int INITIALIZATION_FAILURE = 0;
    public static final int TRACKERS_INITIALIZATION_FAILURE = 1;
    public static final int LOADING_TRACKERS_FAILURE = 2;
    public static final int CAMERA_INITIALIZATION_FAILURE = 3;
    public static final int UNLOADING_TRACKERS_FAILURE = 4;
    public static final int TRACKERS_DEINITIALIZATION_FAILURE = 5;

    /**
     * Kept as given; the constructor does not check that it is one of the *_FAILURE constants.
     */
    private final int code;
    private final String string;

    public VuforiaException(int code, String description) {
        super(description);
        this.code = code;
        // getString() returns the same description that Exception.getMessage() holds.
        this.string = description;
    }

    /** One of the *_FAILURE constants. */
    public int getCode() {
        return code;
    }

    public String getString() {
        return string;
    }
}
