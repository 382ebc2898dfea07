/*
 * Lets the user enter a phone number and either send it for registration or delete it, each
 * request queued as a loader command through LoaderCommandManager. onCreateView builds the views,
 * shows any number already saved in RegistrationManager, then attaches a text watcher that
 * reformats input and enables Send only while the number passes PhoneFormatter's check. Each click
 * handler normalizes the typed text into currentPhone, shows a progress dialog and queues a
 * command tied to one of the two callback fields. The callbacks close the dialog, destroy their
 * loader and then either store registration state and move to the next screen, clear stored data,
 * or report the error. currentPhone is shared between click and callback, so the register callback
 * saves the number as it was at the last click.
 */
package com.dalmevio.maller.screens;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.dalmevio.async.asyncresults.AsyncHttpPostResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.data.RegisterPhone;
import com.dalmevio.maller.executeobjects.HttpPostObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.jsonobjectextractor.ExtractedObject;
import com.dalmevio.maller.jsonobjectextractor.JSONRegisterPhoneExtractor;
import com.dalmevio.maller.listeners.IListListener;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.utils.PhoneFormatter;

public class RegisterPhoneScreen extends BaseFragmentScreen {

    public static final String TAG = RegisterPhoneScreen.class.getSimpleName();
    /**
     * Null until the first Send or Delete click; the register callback stores this value when the
     * response arrives.
     */
    private String currentPhone = null;
    private Button btnSend;
    private Button btnDelete;
    private EditText txtPhone;

    /**
     * The bundle goes in as fragment arguments, which Android keeps when it recreates the
     * fragment.
     */
    public static RegisterPhoneScreen newInstance(Bundle bundle) {
        RegisterPhoneScreen screen = new RegisterPhoneScreen();
        screen.setArguments(bundle);
        return screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
        View baseContainer = getBaseContainer(inflater);
        initClear();
        // Set sub-screen
        RelativeLayout screenContainer = getScreenContainer();
        // With a non-null root, inflate attaches the layout to screenContainer and returns that
        // container, so the lookups below search inside it.
        View screen = inflater.inflate(R.layout.register_phone_layout_screen, screenContainer);
        btnSend = (Button) screen.findViewById(R.id.btnSend);
        // Starts disabled and is re-enabled only by the restore step or by afterTextChanged once
        // checkPhoneNumber accepts the text.
        btnSend.setEnabled(false);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks can arrive after the fragment has been detached; in that case nothing is
                // sent and no dialog is shown.
                if (getActivity() != null) {
                    currentPhone = PhoneFormatter.createRightNumber(txtPhone.getText().toString());
                    // format declares a checked IllegalAccessException; it is caught here only for
                    // the log line, so a failure does not stop the request.
                    try {
                        Logger.d(TAG, "phone = " + currentPhone + ", " + PhoneFormatter.format(currentPhone));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    Logger.d(TAG, "phone = " + currentPhone);
                    DialogManager.getInstance().showProgress(getActivity());
                    // RegistrationManager builds the command around registerPhoneCallback, so the
                    // server's answer ends up in that callback's onLoadFinished.
                    LoaderCommand loaderCommand = RegistrationManager.getInstance().getRegisterPhoneCommand(registerPhoneCallback, currentPhone);
                    LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
                }
            }
        });

        btnDelete = (Button) screen.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    // Delete is never disabled by the text watcher, so it can send whatever
                    // normalized text the field holds, even text that would fail the phone check.
                    currentPhone = PhoneFormatter.createRightNumber(txtPhone.getText().toString());
                    DialogManager.getInstance().showProgress(getActivity());
                    LoaderCommand loaderCommand = RegistrationManager.getInstance().getDeletePhoneCommand(deletePhoneCallback, currentPhone);
                    LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
                }
            }
        });

        txtPhone = (EditText) screen.findViewById(R.id.txtPhone);
        showLeftButton(R.drawable.back_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // A previously saved number is restored and shown formatted. The text watcher is attached
        // only after this, so the restore does not pass through the watcher, and the Send button
        // is set here.
        String phone = RegistrationManager.getInstance().getPhoneNumber();
        // If format throws, the field stays empty and Send stays disabled.
        if (phone != null) {
            try {
                String formatted = PhoneFormatter.format(phone);
                txtPhone.setText(formatted);
                btnSend.setEnabled(PhoneFormatter.checkPhoneNumber(txtPhone.getText().toString()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        txtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText inside the watcher calls it again; on that pass the filtered text
                // already equals the field, so the guard stops the recursion, and setSelection
                // puts the cursor at the end.
                String filtered = PhoneFormatter. phoneFormattedString(txtPhone.getText().toString());
                if (!filtered.contentEquals(txtPhone.getText().toString()) ){
                    txtPhone.setText(filtered);
                    txtPhone.setSelection(filtered.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the reformatting setText above, so the Send
                // state always matches the final text.
                String number = txtPhone.getText().toString();
                btnSend.setEnabled(PhoneFormatter.checkPhoneNumber(number));
            }
        });

        return baseContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is set here rather than in onCreateView.
        showHeaderText(getString(R.string.header_registration));
    }

    @Override
    public void setData(Bundle bundle) {
    }

    /**
     * Builds an HTTP POST loader from whatever bundle the command supplies and handles the
     * registration response.
     */
    private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> registerPhoneCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {

        @Override
        public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle bundle) {
            IExecuteObject<AsyncHttpPostResult> object = new HttpPostObject(bundle);
            return new AsyncBaseLoader<>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPostResult> loader, AsyncHttpPostResult data) {
            // Called before the activity check so the progress dialog is closed even when the
            // fragment is no longer attached.
            DialogManager.getInstance().dismiss();
            if (getActivity() != null) {
                // Destroying the loader by its id frees that id for the next registration attempt.
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.MAIN_REGISTER_PHONE.getId());
                DialogManager.getInstance().dismiss();
                // A null exception means the request returned a body; RegisterPhone parses it and
                // isOK decides between the success path and the server's error message.
                if (data.getException() == null) {
                    Logger.d(TAG, "result " + data.getResult());
                    RegisterPhone registerPhone = new RegisterPhone(data.getResult());
                    if (registerPhone.isOK()) {
                        RegistrationManager registrationManager = RegistrationManager.getInstance();
                        // Stores the sent flag, the number captured at click time and the returned
                        // account id before any screen change.
                        registrationManager.setPhoneIsSend(true);
                        registrationManager.setPhoneNumber(currentPhone);
                        registrationManager.setAccountId(registerPhone.getAccountId());
                        // equalsIgnoreCase accepts "true" or "TRUE"; a null or any other value
                        // takes the already-registered branch.
                        if ("true".equalsIgnoreCase(registerPhone.getIsNew())) {
                            // переходим к регистрации кода подтверждения
                            ((MainActivity) getActivity()).showScreen(new RegisterCodeScreen());

                        } else {
                            // номер уже зарегистрирован: предлагаем войти или ввести код из СМС;
                            // если код уже отправлен, вместо ввода кода предлагаем заполнить профиль
                            CharSequence []items = {"Войти", "Ввести код из СМС"};
                            // The dialog handler below matches items by their label text, so these
                            // strings and the ones compared in openScreen must stay identical.
                            if (registrationManager.isCheckCodeSend()) {
                                items[1] = "Заполнить профиль";
                            }
                            DialogManager.getInstance().showListDialog(getActivity(), "Номер телефона уже зарегистрирован.", items, new IListListener() {
                                @Override
                                public void openScreen(int indx) {
                                    if (items[indx].equals("Войти")) {
                                        // переходим к авторизации
                                        ((MainActivity) getActivity()).showScreen(new LoginScreen());
                                    } else if (items[indx].equals("Ввести код из СМС")) {
                                        ((MainActivity) getActivity()).showScreen(new RegisterCodeScreen());
                                    } else if (items[indx].equals("Заполнить профиль")) {
                                        ((MainActivity) getActivity()).showScreen(new ProfilePersonalDataScreen());
                                    }
                                }
                            });
                        }

                    } else {
                        // Shown when the response was parsed but its status is not OK.
                        String message = registerPhone.getErrorMessage();
                        DialogManager.getInstance().showAlert(getActivity(), message);
                    }
                } else if (!(data.getException() instanceof HiddenException)) {
                    // send error broadcast
                    getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.MAIN_REGISTER_PHONE, data));
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {

        }
    };

    /**
     * Same loader flow as registration, but uses the DEBUG_DELETE_PHONE id and parses the response
     * with JSONRegisterPhoneExtractor.
     */
    private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> deletePhoneCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {

        @Override
        public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle bundle) {
            IExecuteObject<AsyncHttpPostResult> object = new HttpPostObject(bundle);
            return new AsyncBaseLoader<>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPostResult> loader, AsyncHttpPostResult data) {
            DialogManager.getInstance().dismiss();
            if (getActivity() != null) {
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.DEBUG_DELETE_PHONE.getId());
                DialogManager.getInstance().dismiss();
                if (data.getException() == null) {
                    Logger.d(TAG, "result " + data.getResult());
                    // The extractor returns either a parsed object or an error object; isOK tells
                    // which one is filled.
                    ExtractedObject<RegisterPhone> extractedObject = new JSONRegisterPhoneExtractor(data.getResult()).extract();
                    if (extractedObject.isOK()) {
                        // On success all stored registration data is cleared before the
                        // confirmation is shown.
                        RegistrationManager.getInstance().clearPreferences();
                        DialogManager.getInstance().showInfo(getActivity(), "Телефон успешно удален");

                    } else {
                        String message = extractedObject.getErrorObject().getErrorMessage();
                        DialogManager.getInstance().showAlert(getActivity(), message);
                    }
                } else if (!(data.getException() instanceof HiddenException)) {
                    // send error broadcast
                    getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.DEBUG_DELETE_PHONE, data));
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {

        }
    };
}
