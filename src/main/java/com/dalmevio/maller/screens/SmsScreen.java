/*
 * Lets the user write an SMS to a typed number, or one picked on a contacts screen, and send it as
 * an HTTP POST through a queued loader command. onCreate builds a red "required field" error text
 * that validate later puts on empty fields. The send button clears old errors, checks that both
 * fields are non-empty, then sendSMS packs URL and body parameters into a ParamsEntity inside a
 * bundle and queues a command with the SEND_SMS id and sendSMSCallback. The callback destroys the
 * loader and, on a successful response, leaves the screen and shows a confirmation; otherwise it
 * sends an error broadcast. setContact may be called before or after the views exist.
 */
package com.dalmevio.maller.screens;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import com.dalmevio.maller.data.BaseDataObject;
import com.dalmevio.maller.data.ContactObject;
import com.dalmevio.maller.executeobjects.HttpPostObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;
import com.dalmevio.maller.utils.TextFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsScreen extends BaseFragmentScreen {

    private static final String TAG = SmsScreen.class.getSimpleName();

    private ContactObject contact;
    private String currentPhone;
    private EditText phoneNumberEditText;
    private EditText messageEditText;
    private ScrollView scrollView;

    /**
     * Static, so every instance shares it; each onCreate rebuilds it, and validate can only run
     * after onCreate because the fields are created later in onCreateView.
     */
    private static SpannableStringBuilder errorMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int errorColor = getResources().getColor(R.color.error_red_color);
        String message = "Поле должно быть заполнено";
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(errorColor);
        errorMessage = new SpannableStringBuilder(message);
        // The span runs from 0 to the message length, so the whole error text is drawn in the
        // error color.
        errorMessage.setSpan(fgcspan, 0, message.length(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup conteiner, Bundle savedInstanceState) {
        View baseContainer = getBaseContainer(inflater);
        initClear();
        // Set sub-screen
        RelativeLayout screenContainer = getScreenContainer();
        View screen = inflater.inflate(R.layout.send_sms_screen_layout, screenContainer);
        showHeaderText(getString(R.string.send_free_SMS_button));

        // clickable service rules
        TextView serviceRules = (TextView) screen.findViewById(R.id.serviceRules);
        // LinkMovementMethod makes link spans in the rules text respond to taps.
        serviceRules.setMovementMethod(LinkMovementMethod.getInstance());

        phoneNumberEditText = (EditText) screen.findViewById(R.id.numberEditText);
        TextFormatUtils.formatAsPhoneNumber(phoneNumberEditText);

        scrollView = (ScrollView) screen.findViewById(R.id.SmsScreen_scroll);
        messageEditText = (EditText) screen.findViewById(R.id.message);

        messageEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs both when the field gains focus and when it loses it, scrolling to the
                // field's y position within its parent each time.
                scrollView.scrollTo(0, (int) v.getY());
                Logger.d(TAG, "" + v.getY());
            }

        });
        screen.findViewById(R.id.numberFromContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open contacts window
                ((MainActivity) getActivity()).showScreen(new ContactsScreen());

            }
        });
        screen.findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear previous errors
                phoneNumberEditText.setError(null);
                messageEditText.setError(null);
                if (validate()) {
                    sendSMS();
                }
            }
        });

        showLeftButton(R.drawable.back_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return baseContainer;
    }

    /**
     * When called before onCreateView the field is still null, so only the contact is stored and
     * the number is not shown.
     */
    public void setContact(ContactObject contact) {
        this.contact = contact;
        if (phoneNumberEditText != null) {
            phoneNumberEditText.setText(contact.getFormattedPhone());
        }
    }

    /**
     * Both fields are checked even after the first fails, so both errors can show at once; for
     * example, number "  " and message "hi" mark only the number field and return false.
     */
    private boolean validate() {
        boolean isError = false;
        String number = phoneNumberEditText.getText().toString().trim();
        String msg_text = messageEditText.getText().toString().trim();
        if (number.trim().length() == 0) {
            phoneNumberEditText.setError(errorMessage);
            isError = true;
        }
        if (msg_text.trim().length() == 0) {
            messageEditText.setError(errorMessage);
            isError = true;
        }
        return !isError;
    }

    private void sendSMS() {
        // The hash goes into the URL parameters, while every other field goes into the POST body.
        String hash = RegistrationManager.getInstance().getHash();
        // The sender is the stored phone id, sent as the "phone" field, not as an account id.
        String phoneId= RegistrationManager.getInstance().getPhoneId();
        Logger.d(TAG,"Phone : " +phoneId);
        // Only digits are kept for the recipient, so "+1 (234) 567" is sent as "1234567".
        Logger.d(TAG,"Abonent : " + phoneNumberEditText.getText().toString().replaceAll("[^0-9]", ""));

        List<NameValuePair> pairsUrl = new ArrayList<>();
        pairsUrl.add(new BasicNameValuePair("hash", hash));
        List<NameValuePair> pairsBody = new ArrayList<>();
        pairsBody.add(new BasicNameValuePair("proc_name", "send_sms"));
        pairsBody.add(new BasicNameValuePair("phone", phoneId));
        pairsBody.add(new BasicNameValuePair("country", "54"));
        pairsBody.add(new BasicNameValuePair("abonent", phoneNumberEditText.getText().toString().replaceAll("[^0-9]", "")));
        // The message is sent as typed, not trimmed, although validation looked at the trimmed
        // text.
        pairsBody.add(new BasicNameValuePair("message", messageEditText.getText().toString()));
        pairsBody.add(new BasicNameValuePair("adv_sms", "true"));
        pairsBody.add(new BasicNameValuePair("delivery_date", "0"));
        ParamsEntity postParamsEntity = new ParamsEntity("https://api.service.example/func/", pairsUrl, pairsBody);
        Bundle bundle = new Bundle();
        // The request parameters travel to the loader as a parcelable under this key.
        bundle.putParcelable("KEY_OBJECT", postParamsEntity);

        LoaderCommand loaderCommand = new LoaderCommand();
        // The setters chain, so one statement sets the bundle, the callback and the loader id
        // before the command is queued.
        loaderCommand.setData(bundle).setLoaderCallback(sendSMSCallback).setLoaderId(ELoader.SEND_SMS);
        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    }

    @Override
    public void setData(Bundle bundle) {
    }

    private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> sendSMSCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {
        @Override
        public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle bundle) {
            IExecuteObject<AsyncHttpPostResult> object = new HttpPostObject(bundle);
            return new AsyncBaseLoader<>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPostResult> loader, AsyncHttpPostResult data) {
            // If the fragment is detached, the result is dropped and the loader is not destroyed
            // here.
            if (getActivity() != null) {
                getActivity().getSupportLoaderManager().destroyLoader(ELoader.SEND_SMS.getId());
                Logger.d(TAG, data.getResult());
                if (data.getException() == null) {
                    // The anonymous subclass parses no fields; only BaseDataObject's own handling
                    // of the response is used, to read its OK status.
                    BaseDataObject result = new BaseDataObject(data.getResult()) {
                        @Override
                        protected void parse(JSONObject jsonObject) throws JSONException {
                        }
                    };
                    if (result.isOK()) {
                        // On success the screen is popped from the back stack before the
                        // confirmation is shown.
                        getFragmentManager().popBackStack();
                        DialogManager.getInstance().showInfo(getActivity(), getString(R.string.message_is_sent));
                    } else {
                        // A response that was parsed but not OK is broadcast with the parsed
                        // object rather than the raw loader result.
                        getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.SEND_SMS, result));
                    }
                } else if (!(data.getException() instanceof HiddenException)) {
                    getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.SEND_SMS, data));
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {

        }
    };
}
