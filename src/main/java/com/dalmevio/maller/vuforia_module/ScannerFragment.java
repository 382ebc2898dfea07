/*
 * Runs a camera screen that recognizes images through a cloud target finder and opens the content
 * linked to a match. On the first resume it reads the keys from RegistrationManager, or asks
 * MainActivity to fetch them, and builds a VuforiaAppSession. The session calls back into the
 * tracker hooks here to init, load, start and stop the image tracker and its target finder. After
 * a successful init, the GL view gets a VuforiaRenderer and the camera starts; each onQCARUpdate
 * polls search results. A match's metadata, or a code typed by hand, becomes a content id for
 * RequestMenuRunnable, which pauses AR and queues an HTTP loader; its callback opens one item
 * directly or shows a ScannerMenu. The flags paused, finderStarted and isARInitialized are shared
 * between lifecycle callbacks and session callbacks so camera state follows the fragment.
 */
package com.dalmevio.maller.vuforia_module;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.ImageTracker;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.TargetFinder;
import com.qualcomm.vuforia.TargetSearchResult;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vuforia;
import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.objects.media_content.MediaContent;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.vuforia_module.components.VuforiaAppControl;
import com.dalmevio.maller.vuforia_module.components.VuforiaAppSession;
import com.dalmevio.maller.vuforia_module.components.VuforiaException;
import com.dalmevio.maller.vuforia_module.components.VuforiaGLView;
import com.dalmevio.maller.vuforia_module.components.VuforiaRenderer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerFragment extends BaseFragmentScreen implements VuforiaAppControl, VuforiaRenderer.FinderManager{

    private static final String LOGTAG = ScannerFragment.class.getCanonicalName();
    private VuforiaAppSession vuforiaAppSession;
    private VuforiaGLView glSurfaceView;
    private GLSurfaceView.Renderer renderer;
    private ProgressBar progressBar;
    private Handler handler;
    /**
     * True from startRecognition until the finder is stopped; the start and stop helpers check it
     * so the finder is not started or stopped twice.
     */
    private boolean finderStarted = false;
    /**
     * Set only after onInitARDone succeeds and cleared in onDestroy; startAR and onResume check it
     * before touching the camera.
     */
    private boolean isARInitialized = false;
    /**
     * Set in onPause and cleared in onResume; startVuforiaSession and startAR read it because
     * session setup can finish after the fragment was paused.
     */
    private boolean paused;
    private LinearLayout menuLayout;
    private FrameLayout scannerLayout;
    private EditText codeText;
    private RelativeLayout mainLayout;
    private static final int CHECK_DELAY = 10000;
    /**
     * Read in startVuforiaSession and passed to the target finder in doLoadTrackersData, so they
     * must be set before the session is created.
     */
    private String accessKey, secretKey;

    @Override
    public void setData(Bundle arguments) {
        //Do not need to receive arguments
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.e(LOGTAG, "Creating view");
        // The inflated layout is kept in a field and returned again when the view is re-created,
        // so the scanner and menu keep their state.
        if (mainLayout != null){
            // The view is reused: detach it from its previous parent, if it still has one
            if (mainLayout.getParent() != null) {
                ((ViewGroup) mainLayout.getParent()).removeView(mainLayout);
            }
            if (scannerLayout.getVisibility() == View.VISIBLE){
            } else if (menuLayout.getVisibility() == View.VISIBLE){
            }
        } else {
            // Inflated with no root, so the layout is not attached here; the fragment framework
            // adds the returned view to its container.
            mainLayout = (RelativeLayout) inflater.inflate(R.layout.scanner_fragment, null);
            progressBar = (ProgressBar) mainLayout.findViewById(R.id.scannerFragment_progressBar);
            codeText = (EditText) mainLayout.findViewById(R.id.scannerFragment_codeText);
            View submitCodeButton = mainLayout.findViewById(R.id.scannerFragment_manualCodeButton);
            submitCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input is ignored; the request runs at once on the calling thread
                    // rather than through the handler.
                    if (codeText.getText().length() > 0){
                        new RequestMenuRunnable(codeText.getText().toString()).run();
                    }
                }
            });
            codeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (codeText.getText().length() > 0){
                        new RequestMenuRunnable(codeText.getText().toString()).run();
                    }
                    // Returning false leaves the action unconsumed, so the editor's default
                    // handling of the action still runs.
                    return false;
                }
            });
            // Created on the thread that builds the view; onQCARUpdate posts its requests through
            // it so they run on that thread.
            handler = new Handler();
            glSurfaceView = (VuforiaGLView) mainLayout.findViewById(R.id.scannerFragment_glView);
            menuLayout = (LinearLayout) mainLayout.findViewById(R.id.scannerFragment_menuLayout);
            // Both panels start hidden: startAR shows the scanner and a multi-item reply shows the
            // menu.
            menuLayout.setVisibility(View.GONE);
            scannerLayout = (FrameLayout)mainLayout.findViewById(R.id.scannerFragment_scannerLayout);
            scannerLayout.setVisibility(View.GONE);
            return mainLayout;
        }
        return mainLayout;
    }

    /**
     * Returns false only when a key is missing, so the caller can fetch keys and retry. When
     * paused it returns true without creating a session, leaving vuforiaAppSession null so the
     * next onResume tries again.
     */
    private boolean startVuforiaSession(){
        boolean result = true;
        RegistrationManager registrationManager = RegistrationManager.getInstance();
        accessKey = registrationManager.getVuforiaAccessKey();
        secretKey = registrationManager.getVuforiaSecretKey();
        if (accessKey == null || secretKey == null){
            Log.e(getClass().getCanonicalName(), "Vuforia keys not found");
            result = false;
        } else if (paused){
            Log.e(getClass().getCanonicalName(), "Keys are present, but fragment is paused");
        } else {
            Log.e(getClass().getCanonicalName(), "Initializing vuforia app session");
            vuforiaAppSession = new VuforiaAppSession(this);
            // The session reports the outcome of initialization through onInitARDone.
            vuforiaAppSession.initAR(getActivity(), Configuration.ORIENTATION_PORTRAIT);
        }
        return result;
    }

    /**
     * Runs only after a successful init: shows the scanner, hides the progress bar, starts the
     * default camera and sets continuous autofocus. If the fragment was paused while init ran, AR
     * is paused straight away so the camera does not run in the background.
     */
    private void startAR(){
        if (isARInitialized) {
            scannerLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            try {
                vuforiaAppSession.startAR(CameraDevice.CAMERA.CAMERA_DEFAULT);
            } catch (VuforiaException e) {
                // A start failure is only logged; the focus mode is still set afterwards.
                Log.e(LOGTAG, e.getString());
            }
            CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            if (paused){
                try {
                    Log.e(LOGTAG, "Vuforia started, but fragment is paused, pausing vuforia");
                    vuforiaAppSession.pauseAR();
                } catch (VuforiaException e) {
                    Log.e(LOGTAG, e.getString());
                }
            }
        }
        else{
            Logger.e(LOGTAG, "AR is not initialized");
        }
    }

    /**
     * The result reports whether the image tracker could be created; initTracker returns null if
     * it already exists or the camera is running, and this gives false.
     */
    @Override
    public boolean doInitTrackers() {
        boolean result = true;
        TrackerManager tManager = TrackerManager.getInstance();
        Tracker tracker;
        // Indicate if the trackers were initialized correctly
        tracker = tManager.initTracker(ImageTracker.getClassType());
        if (tracker == null) {
            Log.e(
                    LOGTAG,
                    "Tracker not initialized. Tracker already initialized or the camera is already started");
            result = false;
        } else {
            Log.i(LOGTAG, "Tracker successfully initialized");
        }

        return result;
    }

    /**
     * Blocks until the target finder has finished initializing with the stored keys. When
     * startInit returns false there is nothing to wait for and the current init state is read
     * directly. Any state other than INIT_SUCCESS gives false; a missing network connection is
     * told apart only in the log.
     */
    @Override
    public boolean doLoadTrackersData() {
        Log.e(LOGTAG, "initCloudReco");
        TrackerManager trackerManager = TrackerManager.getInstance();
        ImageTracker imageTracker = (ImageTracker) trackerManager
                .getTracker(ImageTracker.getClassType());
        TargetFinder targetFinder = imageTracker.getTargetFinder();

        // Start initialization:
        if (targetFinder.startInit(accessKey, secretKey)) {
            targetFinder.waitUntilInitFinished();
        }
        int resultCode = targetFinder.getInitState();
        boolean result = true;
        if (resultCode != TargetFinder.INIT_SUCCESS) {
            if(resultCode == TargetFinder.INIT_ERROR_NO_NETWORK_CONNECTION)
            {
                Log.e(LOGTAG, "No network connection");
            }
            else
            {
                Log.e(LOGTAG, "Service is not available");
            }
            Log.e(LOGTAG, "Failed to initialize target finder.");
            result = false;
        }
        return result;
    }

    /**
     * Starts the tracker first and then cloud recognition, and sets finderStarted so
     * stopFinderIfStarted knows there is a search to stop.
     */
    @Override
    public boolean doStartTrackers() {
        boolean result = true;
        TrackerManager trackerManager = TrackerManager.getInstance();
        ImageTracker imageTracker = (ImageTracker) trackerManager
                .getTracker(ImageTracker.getClassType());
        imageTracker.start();

        // Start cloud based recognition:
        TargetFinder targetFinder = imageTracker.getTargetFinder();
        targetFinder.startRecognition();
        finderStarted = true;
        return result;
    }

    /**
     * Returns false when no image tracker exists. Otherwise it stops the tracker and the finder
     * and clears trackables so the next start begins with none.
     */
    @Override
    public boolean doStopTrackers() {
        boolean result = true;
        TrackerManager trackerManager = TrackerManager.getInstance();
        ImageTracker imageTracker = (ImageTracker) trackerManager.getTracker(ImageTracker.getClassType());
        if (imageTracker != null){
            imageTracker.stop();
            TargetFinder targetFinder = imageTracker.getTargetFinder();
            targetFinder.stop();
            finderStarted = false;

            // Clears the trackables
            targetFinder.clearTrackables();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean doUnloadTrackersData() {
        return true;
    }

    @Override
    public boolean doDeinitTrackers() {
        boolean result = true;
        TrackerManager tManager = TrackerManager.getInstance();
        tManager.deinitTracker(ImageTracker.getClassType());
        return result;
    }

    /**
     * The GL view and renderer must be set up before the flag is set and startAR runs, because
     * startAR starts the camera at once. On error the message is shown in an alert and AR is not
     * started.
     */
    @Override
    public void onInitARDone(VuforiaException e) {
        if (e == null) {
            initAR();
            isARInitialized = true;
            startAR();
        } else {
            DialogManager.getInstance().showAlert(getActivity(), e.getString());
            Log.e(LOGTAG, e.getString());
        }
    }

    /**
     * Called by the session for each update. A negative status is only logged. Only the first
     * result is used, and only if its tracking rating is above zero. Its metadata is treated as
     * the content id and posted through the handler; for example, metadata "42" posts
     * RequestMenuRunnable("42"), which requests the content path "42/".
     */
    @Override
    public void onQCARUpdate(State state) {
        TrackerManager trackerManager = TrackerManager.getInstance();
        ImageTracker imageTracker = (ImageTracker) trackerManager
                .getTracker(ImageTracker.getClassType());
        TargetFinder targetFinder = imageTracker.getTargetFinder();
        TargetSearchResult result;
        final String targetName;
        final String metaData;
        final String uniqueTargetId;

        // Query the tracker result queue for new results.
        int statusCode = targetFinder.updateSearchResults();
        if (statusCode < 0){
            Log.e(LOGTAG, "Unknown error");
        } else if (statusCode == TargetFinder.UPDATE_RESULTS_AVAILABLE){
            if(targetFinder.getResultCount() > 0) {

                // Here you will be able to access the results of the image search
                result = targetFinder.getResult(0);
                if (result.getTrackingRating() > 0) {
                    metaData = result.getMetaData();
                    targetName = result.getTargetName();
                    uniqueTargetId = result.getUniqueTargetId();
                    handler.post(new RequestMenuRunnable(metaData));
                    Log.e("Vuforia result", "Name: " + targetName + "\nId: " + uniqueTargetId + "\nMetaData: " + metaData);
                }
            }
        }
    }

    /**
     * The flag is cleared before stopping, so a second call does nothing until the finder is
     * started again.
     */
    @Override
    public void stopFinderIfStarted() {
        if (finderStarted)
        {
            finderStarted = false;

            // Get the image tracker:
            TrackerManager trackerManager = TrackerManager.getInstance();
            ImageTracker imageTracker = (ImageTracker) trackerManager
                    .getTracker(ImageTracker.getClassType());

            // Get the target finder:
            TargetFinder targetFinder = imageTracker.getTargetFinder();
            targetFinder.stop();
        }
    }

    /**
     * Trackables from earlier matches are cleared before recognition restarts, so a target found
     * before can be reported again.
     */
    @Override
    public void startFinderIfStopped() {
        if (!finderStarted)
        {
            finderStarted = true;

            // Get the image tracker:
            TrackerManager trackerManager = TrackerManager.getInstance();
            ImageTracker imageTracker = (ImageTracker) trackerManager
                    .getTracker(ImageTracker.getClassType());

            // Get the target finder:
            TargetFinder targetFinder = imageTracker.getTargetFinder();

            // Clear all trackables created previously:
            targetFinder.clearTrackables();

            targetFinder.startRecognition();
        }
    }

    /**
     * The surface is translucent when Vuforia requires alpha, with a 16-bit depth buffer and no
     * stencil. The renderer gets both the session and this fragment as its FinderManager.
     */
    private void initAR() {
        // Use depth buffer
        // The translucent flag defines the format of the render surface
        boolean translucent = Vuforia.requiresAlpha();
        int depthSize = 16;
        int stencilSize = 0;
        glSurfaceView.init(translucent, depthSize, stencilSize);
        renderer = new VuforiaRenderer(vuforiaAppSession, this);
        glSurfaceView.setRenderer(renderer);
    }

    /**
     * Releases the target finder when an image tracker exists; the null checks let it run even if
     * trackers were never created.
     */
    private void deInitAR(){
        TrackerManager trackerManager = TrackerManager.getInstance();
        ImageTracker imageTracker = (ImageTracker) trackerManager.getTracker(ImageTracker.getClassType());
        if (imageTracker != null) {
            TargetFinder targetFinder = imageTracker.getTargetFinder();
            if ((targetFinder != null)) {
                targetFinder.deinit();
            }
        }
    }


    /**
     * paused is set before pausing so that an init that finishes later pauses AR too. AR is paused
     * only if a session exists and its camera is running.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.e(LOGTAG, "Pausing scanner fragment");
        paused = true;
        try {
            if (vuforiaAppSession != null && vuforiaAppSession.isCameraRunning()) {
                vuforiaAppSession.pauseAR();
            }
        } catch (VuforiaException e) {
            Logger.e(LOGTAG, "Error while pausing AR:\n" + e.getMessage());
        }
    }

    /**
     * Teardown order: release the finder, stop AR, release the camera, then pause the GL view.
     * Catching Throwable also covers a session or view that was never created, so onDestroy always
     * completes.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            deInitAR();
            vuforiaAppSession.stopAR();
            CameraDevice.getInstance().deinit();
            glSurfaceView.onPause();
            isARInitialized = false;
        } catch (VuforiaException e){
            Logger.e(LOGTAG, "Error while pausing AR: " + e.getMessage());
        } catch (Throwable throwable){
            Logger.e(LOGTAG, "Unknown error while pausing AR: " + throwable.getMessage());
        }
    }

    /**
     * The first resume creates the session. If keys are missing they are requested and
     * startVuforiaSession runs again once they arrive. Later resumes restart the camera only while
     * the scanner is shown and no menu is open; with a menu open AR stays paused until the user
     * picks repeat.
     */
    @Override
    public void onResume(){
        super.onResume();
        paused = false;
        Logger.e(LOGTAG, "Resuming scanner fragment");
        if (vuforiaAppSession == null){
            if (!startVuforiaSession()){
                MainActivity.requestVuforiaKeys(new VuforiaSettingsExtractor.VuforiaLoaderCallbacks(getActivity()) {
                    @Override
                    public void onKeysReceived() {
                        startVuforiaSession();
                    }
                });
            }
        } else if (isARInitialized && scannerLayout.getVisibility() == View.VISIBLE && menuLayout.getVisibility() == View.GONE){
            try{
                vuforiaAppSession.resumeAR();
            } catch (VuforiaException e){
                String error = e.getString();
                Log.e(LOGTAG, error);
            }
        }
    }

    /**
     * Receives the content reply for a scanned or typed id. The loader is built from the args
     * bundle that RequestMenuRunnable put in the command.
     */
    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> menuCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle args) {
            IExecuteObject<AsyncHttpGetResult> executeObject = new HttpGetObject(args);
            return new AsyncBaseLoader<>(getActivity(), executeObject);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            // A reply arriving after the fragment has left its activity is dropped.
            if (getActivity() != null) {
                // The loader is destroyed first so the next request under the same id starts a new
                // load.
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.VUFORIA_MENU.getId());
                if (data.getException() == null) {
                    String json = data.getResult();
                    try {
                        JSONObject object = new JSONObject(json);
                        List<MediaContent> infoContent = MediaContent.extractContent(object);
                        // A single item opens at once. Zero or several build a menu: two items
                        // give three buttons, and zero items give only the repeat button.
                        if (infoContent.size() == 1) {
                            infoContent.get(0).open(getActivity());
                        } else {
                            new ScannerMenu(menuLayout, infoContent, new ScannerMenu.ScannerMenuListener() {
                                @Override
                                public void onShowContent(MediaContent content) {
                                    content.open(getActivity());
                                }

                                @Override
                                public void onRepeat() {
                                    try {
                                        if (vuforiaAppSession != null) {
                                            vuforiaAppSession.resumeAR();
                                        }
                                        // The menu is hidden even if resuming fails; ScannerMenu
                                        // has already cleared its buttons.
                                        menuLayout.setVisibility(View.GONE);
                                    } catch (VuforiaException e) {
                                        Logger.e(LOGTAG, e.getMessage());
                                    }
                                }
                            });
                            menuLayout.setVisibility(View.VISIBLE);
                            Logger.e(LOGTAG, "Media content list size: " + infoContent.size());
                        }
                    } catch (JSONException e) {
                        Logger.e(LOGTAG, "Error parsing json: " + e.getMessage() + "\n" + json);
                        Toast toastError = Toast.makeText(getActivity(), "Объект не существует", Toast.LENGTH_SHORT);
                        toastError.setGravity(Gravity.CENTER, 0, 0);
                        toastError.show();
                        try {
                            if (vuforiaAppSession != null) {
                                vuforiaAppSession.resumeAR();
                            }
                        } catch (VuforiaException exception) {
                            String error = exception.getString();
                            Log.e(LOGTAG, "Error resuming vuforia: " + error);
                        }
                    } catch (InstantiationException e) {
                        Log.e(LOGTAG, "Error fetching data: " + e.getMessage());
                        Toast toastError = Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT);
                        toastError.setGravity(Gravity.CENTER, 0, 0);
                        toastError.show();
                        try {
                            if (vuforiaAppSession != null) {
                                vuforiaAppSession.resumeAR();
                            }
                        } catch (VuforiaException exception) {
                            String error = exception.getString();
                            Log.e(LOGTAG, "Error resuming vuforia: " + error);
                        }
                    }
                } else {
                    // On a request error only an alert is shown; AR stays paused here.
                    DialogManager.getInstance().showAlert(getActivity(), data.getException().getMessage());
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {
        }
    };

    /**
     * Pauses AR first, then queues an HTTP GET for the content id with the VUFORIA_MENU loader id;
     * menuCallback handles the reply.
     */
    private class RequestMenuRunnable implements Runnable{

        private String contentID;

        public RequestMenuRunnable(String contentID){
            this.contentID = contentID;
        }

        @Override
        public void run() {
            try{
                if (vuforiaAppSession != null) {
                    vuforiaAppSession.pauseAR();
                }
            } catch (VuforiaException e){
                String error = e.getString();
                Log.e(LOGTAG, "Error pausing vuforia: " + error);
            }
            List<NameValuePair> params = new ArrayList<>();
            // The expand parameter asks for the video, video gallery, audio and audio gallery
            // content to be included in the reply.
            params.add(new BasicNameValuePair("expand", "contents.content_video,contents.content_video_gallery,contents.content_audio,contents.content_audio_gallery"));
            Bundle args = new Bundle();
            // The content id is appended as a path segment with a trailing slash.
            args.putParcelable("KEY_OBJECT", new BaseUrlParamsEntity("http://api.shop-app.example/" + contentID + "/", params));
            LoaderCommand command = new LoaderCommand();
            command.setData(args).setLoaderCallback(menuCallback).setLoaderId(ELoader.VUFORIA_MENU);
            LoaderCommandManager.getInstance().addLoaderCommand(command);
        }
    }
}
