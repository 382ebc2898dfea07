/*
 * Shows a text box for a comment and sends it through a PUT loader queued with
 * LoaderCommandManager. sendComment first checks registration and non-empty text. It then builds a
 * ParamsEntity with the hash as a URL parameter and the resource and text in the body, disables
 * the button and shows progress. addCommentCallback undoes that, then goes back on success, hands
 * key and transport errors to MainActivity by broadcast, or shows the server's refusal.
 */
package com.dalmevio.maller.screens;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dalmevio.async.asyncresults.AsyncHttpPutResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.async.loaders.HiddenException;
import com.dalmevio.maller.ErrorBroadcastReceiver;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.LoaderCommandManager;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.constants.Constants;
import com.dalmevio.maller.data.BaseDataObject;
import com.dalmevio.maller.executeobjects.HttpPutObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.managers.DialogManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for writing a comment on a news item or a company (argument "resource_id"). The comment is
 * sent as AboutCompanyScreen.sendCommentRequest describes it (PUT /create/comment/, hash in the URL,
 * resource and text in the body); once the server accepts it the screen goes back.
 */
public class CommentScreen extends BaseFragmentScreen {

    /**
     * Argument key for the id of the item being commented on; with no arguments the id is sent as
     * null.
     */
    public static final String RESOURCE_ID = "resource_id";

    private EditText commentText;
    private View sendButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseContainer = getBaseContainer(inflater);
        initClear();
        showHeaderText(getString(R.string.add_comment));
        showLeftButton(R.drawable.back_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before leaving, while commentText still has a window
                // token.
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });

        View screen = inflater.inflate(R.layout.send_comment_dialog, getScreenContainer(), false);
        getScreenContainer().addView(screen);
        commentText = (EditText) screen.findViewById(R.id.dialogCommentMessage);
        sendButton = screen.findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so text made only of spaces counts as empty and is refused.
                sendComment(commentText.getText().toString().trim());
            }
        });
        screen.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                ((MainActivity) getActivity()).back();
            }
        });
        return baseContainer;
    }

    @Override
    public void setData(Bundle bundle) {
    }

    private void sendComment(String comment) {
        // An unregistered user gets a notice and no request is queued.
        if (!RegistrationManager.getInstance().isProfileSend()) {
            DialogManager.getInstance().showInfo(getActivity(), getString(R.string.registration_warning));
            return;
        }
        if (comment.length() == 0) {
            DialogManager.getInstance().showAlert(getActivity(), getString(R.string.input_comment));
            return;
        }
        String resourceId = getArguments() != null ? getArguments().getString(RESOURCE_ID) : null;

        List<NameValuePair> pairsUrl = new ArrayList<NameValuePair>();
        pairsUrl.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));
        List<NameValuePair> pairsBody = new ArrayList<NameValuePair>();
        pairsBody.add(new BasicNameValuePair("resource", resourceId));
        pairsBody.add(new BasicNameValuePair("text", comment));
        Bundle bundle = new Bundle();
        // The parameters travel to the loader in the command's bundle under "KEY_OBJECT".
        bundle.putParcelable("KEY_OBJECT", new ParamsEntity(Constants.API_ADD_COMMENT_URL, pairsUrl, pairsBody));

        // A disabled button takes no clicks, so a second tap cannot queue another send until the
        // callback enables it again.
        sendButton.setEnabled(false);
        DialogManager.getInstance().showProgress(getActivity());
        LoaderCommand loaderCommand = new LoaderCommand();
        // The same ELoader id is used later to destroy the loader and to remove the queued
        // command.
        loaderCommand.setData(bundle).setLoaderCallback(addCommentCallback).setLoaderId(ELoader.COMPANY_ADD_COMMENT);
        LoaderCommandManager.getInstance().addLoaderCommand(loaderCommand);
    }

    private void hideKeyboard() {
        if (commentText != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
        }
    }

    private LoaderManager.LoaderCallbacks<AsyncHttpPutResult> addCommentCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPutResult>() {
        @Override
        public Loader<AsyncHttpPutResult> onCreateLoader(int id, Bundle bundle) {
            IExecuteObject<AsyncHttpPutResult> object = new HttpPutObject(bundle);
            return new AsyncBaseLoader<AsyncHttpPutResult>(getActivity(), object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpPutResult> loader, AsyncHttpPutResult data) {
            // A fragment with no activity has nowhere to show the result, so the result is
            // dropped.
            if (getActivity() == null) {
                return;
            }
            // Destroying the loader means a later send with the same id gets a new loader instead
            // of this finished one.
            getActivity().getSupportLoaderManager().destroyLoader(ELoader.COMPANY_ADD_COMMENT.getId());
            DialogManager.getInstance().dismiss();
            if (sendButton != null) {
                sendButton.setEnabled(true);
            }
            // A HiddenException ends here with no broadcast. No branch on this path calls
            // delLoaderCommand, so the command stays queued.
            if (data.getException() != null) {
                // A transport failure goes to MainActivity, which sends the comment again.
                if (!(data.getException() instanceof HiddenException)) {
                    getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.COMPANY_ADD_COMMENT, data));
                }
                return;
            }
            // An anonymous BaseDataObject with an empty parse, used only for isOK, getErrorType
            // and getErrorMessage on the answer.
            BaseDataObject result = new BaseDataObject(data.getResult()) {
                @Override
                protected void parse(JSONObject jsonObject) throws JSONException {
                }
            };
            // Success and plain refusal remove the queued command. The expired or wrong key branch
            // keeps it, so MainActivity can send it again.
            if (result.isOK()) {
                LoaderCommandManager.getInstance().delLoaderCommand(ELoader.COMPANY_ADD_COMMENT);
                hideKeyboard();
                MainActivity activity = (MainActivity) getActivity();
                // The text and the activity are taken before back(), so the info dialog can still
                // be shown on the activity after this screen leaves.
                String sent = getString(R.string.comment_sent);
                activity.back();
                DialogManager.getInstance().showInfo(activity, sent);
            } else if ("APIExpiredKeyError".equals(result.getErrorType()) || "APIWrongKeyError".equals(result.getErrorType())) {
                // A stale session: MainActivity gets a new hash and sends the comment again.
                getActivity().sendBroadcast(ErrorBroadcastReceiver.makeErrorIntent(ELoader.COMPANY_ADD_COMMENT, result));
            } else {
                // The server refused the text itself: say why and let the user change it.
                LoaderCommandManager.getInstance().delLoaderCommand(ELoader.COMPANY_ADD_COMMENT);
                // When the server gives no message, the generic error text is shown instead.
                String message = result.getErrorMessage();
                DialogManager.getInstance().showAlert(getActivity(),
                        message != null && message.length() > 0 ? message : getString(R.string.error));
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpPutResult> loader) {
        }
    };
}
