/*
 * Runs the login form and the request chain it starts. Pressing Enter stores the trimmed login and
 * password, shows a progress dialog and queues a session-hash request through
 * LoaderCommandManager. On a good hash, startLoadProfile queues the profile request. A good
 * profile marks every registration step as sent and either queues a photo download or finishes.
 * The chain ends by clearing the back stack and going back. Any failure that is not a
 * HiddenException is broadcast as an error intent carrying its ELoader id.
 */
package com.dalmevio.maller.screens;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.data.ProfileObject;
import com.dalmevio.maller.data.SessionHash;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.HttpGetFile;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginScreen extends BaseFragmentScreen {

    private static final String TAG = LoginScreen.class.getSimpleName();
    /**
     * Bound to the R.id.txtCode field, which is read as the password.
     */
    private EditText txtPassword;
    private EditText txtLogin;
    private Button btnEnter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {

        View baseContainer = getBaseContainer(inflater);
        initClear();

        RelativeLayout screenContainer = getScreenContainer();

        // With a non-null root, inflate attaches the layout to screenContainer and returns that
        // container. The findViewById calls below search inside it.
        View view = inflater.inflate(R.layout.enter_layout_screen, screenContainer);

        showHeaderText(getString(R.string.enter));
        showLeftButton(R.drawable.back_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        txtPassword = (EditText) view.findViewById(R.id.txtCode);
        txtLogin = (EditText) view.findViewById(R.id.txtLogin);

        btnEnter = (Button) view.findViewById(R.id.btnEnter);

        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the click when the fragment is detached, since the progress dialog and the
                // loader need an activity.
                if (getActivity() != null) {
                    String login = txtLogin.getText().toString().trim();
                    String password = txtPassword.getText().toString().trim();
                    // Stored before the request is sent, so onActivityCreated can refill the login
                    // the next time the screen is built.
                    RegistrationManager.getInstance().setLogin(login);
                    RegistrationManager.getInstance().setPassword(password);

                    // This dialog is dismissed on the profile path without a photo, or when the
                    // photo load finishes. It is not dismissed here on error.
                    DialogManager.getInstance().showProgress(getActivity());
                    LoaderCommand loaderCommand = RegistrationManager.getInstance().getHashCommand(login, password, getHashloaderCallback);
                    LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
                }

            }
        });

        TextView recovery = (TextView)view.findViewById(R.id.recovery);
        // LinkMovementMethod makes the links in the recovery text respond to taps.
        recovery.setMovementMethod(LinkMovementMethod.getInstance());

        return baseContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so txtLogin is already bound. A null login leaves the field as
        // the layout set it.
        String login = RegistrationManager.getInstance().getLogin();
        if(login != null) {
            txtLogin.setText(login);
        }
    }

    @Override
    public void setData(Bundle bundle) {

    }

    /**
     * Handles the session-hash response that getHashCommand queues under MAIN_GET_HASH. Each load
     * wraps its bundle in an HttpGetObject run by AsyncBaseLoader.
     */
    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getHashloaderCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int i, Bundle bundle) {
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {

            if (getActivity() != null) {
                // Drops the finished loader from the activity's loader manager, so that id is no
                // longer registered there.
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.MAIN_GET_HASH.getId());
                if (data.getException() == null) {
                    // The response carries the session hash, so it is not logged
                    Logger.d(TAG, "hash response received");
                    SessionHash sessionHash = new SessionHash(data.getResult());
                    // A response that parses but is not OK is broadcast with the SessionHash
                    // itself, not the raw result, as the error payload.
                    if (sessionHash.isOK()) {
                        RegistrationManager.getInstance().setHash(sessionHash.getHash());
                        startLoadProfile();
                    } else {
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.MAIN_GET_HASH, sessionHash));
                    }

                } else {
                    // HiddenException failures are dropped without a broadcast.
                    if(!(data.getException() instanceof HiddenException)) {
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.MAIN_GET_HASH, data));
                    }
                }
            }

        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }

    };

    /**
     * Builds the profile request from the stored hash: the get_profile procedure, plus an expand
     * list of email, default city and phone. It is parcelled under "KEY_OBJECT" and queued under
     * GET_PROFILE with getProfileLoaderCallback.
     */
    private void startLoadProfile() {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("proc_name", "get_profile"));
        params.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
        params.add(new BasicNameValuePair("expand", "contact_email,default_city,contact_phone"));

        Bundle bundle = new Bundle();
        BaseUrlParamsEntity baseUrlParamsEntity = new BaseUrlParamsEntity("https://api.service-host.example/me/", params);
        bundle.putParcelable("KEY_OBJECT", baseUrlParamsEntity);
        LoaderCommand loaderCommand = new LoaderCommand();
        loaderCommand.setData(bundle).setLoaderCallback(getProfileLoaderCallback).setLoaderId(ELoader.GET_PROFILE);
        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    }

    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getProfileLoaderCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int i, Bundle bundle) {
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {

            if (getActivity() != null) {
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.GET_PROFILE.getId());
                if (data.getException() == null) {
                    Logger.d(TAG, "data: " + data.getResult());
                    // The raw response is parsed into a ProfileObject. isOK decides between
                    // storing it and broadcasting it as the error payload.
                    ProfileObject profileObject = new ProfileObject(data.getResult());
                    if (profileObject.isOK()) {
                        Logger.d(TAG, profileObject.toString());
                        RegistrationManager registrationManager = RegistrationManager.getInstance();
                        registrationManager.setProfile(profileObject);
                        // A profile loaded at login counts as complete, so the phone, code, email
                        // and profile steps are all marked as sent.
                        registrationManager.setPhoneIsSend(true);
                        registrationManager.setCheckCodeSend(true);
                        registrationManager.setEmailIsSend(true);
                        registrationManager.setProfileIsSend(true);
                        // A photo is fetched only when both the photo and its id are present.
                        // Otherwise the user info is updated and the screen finishes at once.
                        if (profileObject.getPhoto() != null && profileObject.getPhoto().getId() != null) {
                            registrationManager.updateUserInfoByProfile(profileObject, null);
                            // Queues the photo download with argument 100 and
                            // getUserImageCallback, so the progress dialog stays up until that
                            // load ends.
                            LoaderCommand loaderCommand = registrationManager.getDownloadUserPhotoCommand(profileObject.getPhoto().getId(), 100, getUserImageCallback);
                            LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);

                        } else {
                            // Without a photo, this path ends the chain itself: it dismisses the
                            // dialog, clears the back stack and goes back.
                            registrationManager.updateUserInfoByProfile(profileObject, null);
                            DialogManager.getInstance().dismiss();

                            ((MainActivity) getActivity()).clearBackStack();
                            ((MainActivity) getActivity()).back();

                        }

                    } else {
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_PROFILE, profileObject));
                    }

                } else {
                    if(!(data.getException() instanceof HiddenException)) {
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_PROFILE, data));
                    }
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }

    };

    /**
     * The photo loader runs HttpGetFile, and its result string is used as a local file path to
     * decode.
     */
    private LoaderManager.LoaderCallbacks<AsyncHttpGetResult> getUserImageCallback = new LoaderManager.LoaderCallbacks<AsyncHttpGetResult>() {
        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int i, Bundle bundle) {
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetFile(bundle);
            return new AsyncBaseLoader<AsyncHttpGetResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {

            if (getActivity() != null) {
                // Dismissed before checking for an error, so the dialog closes on success and on
                // failure.
                DialogManager.getInstance().dismiss();

                if (data.getException() == null) {
                    String path = data.getResult();
                    Logger.d(TAG, "getUserImageCallback.onLoadFinished.path: " + path);
                    // decodeFile returns null when the file is not a decodable image. That case is
                    // only logged, and navigation still follows.
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap != null) {
                        RegistrationManager.getInstance().setUserImage(bitmap);
                    } else {
                        Logger.e(TAG, "is not image: " + path);
                    }

                    ((MainActivity) getActivity()).clearBackStack();
                    ((MainActivity) getActivity()).back();

                } else {
                    // On a failed download the screen stays put and only a non-hidden error is
                    // broadcast, tagged GET_USER_IMAGE.
                    if(!(data.getException() instanceof HiddenException)) {
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.GET_USER_IMAGE, data));
                    }
                }

            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }

    };
}
