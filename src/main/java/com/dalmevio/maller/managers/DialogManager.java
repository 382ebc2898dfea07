/*
 * Shows the app's progress, alert, comment, connection-error, text-input and list dialogs through
 * one shared instance. Each show method dismisses the dialog held in the dialog field and builds a
 * new one. In all show methods but showListDialog it then stores the new dialog there before
 * showing it. Plain alerts come from createAlert, with the title chosen by the caller from the
 * error, info or warning strings. Button handlers close dialogs by calling
 * getInstance().dismiss(), which acts on whatever dialog is stored at that moment.
 */
package com.dalmevio.maller.managers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalmevio.maller.R;
import com.dalmevio.maller.listeners.IListListener;
import com.dalmevio.maller.listeners.ISendMessageListener;

public class DialogManager {
    /**
     * Created lazily by getInstance; the private constructor leaves no other way to get one.
     */
    private static DialogManager instance = null;
    /**
     * The dialog that dismiss() closes. Every show method except showListDialog replaces it, and
     * it is never set back to null, so it still holds a dialog after that dialog closes.
     */
    private Dialog dialog = null;

    private DialogManager() {

    }

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Does nothing before the first dialog is stored; otherwise it asks the stored dialog to
     * dismiss even if it has already closed.
     */
    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    public void showProgress(Context context) {
        showProgress(context, context.getResources().getString(R.string.loading_title));
    }

    /**
     * Shows waiting dialog in the ui
     */
    public void showProgress(Context context, String title) {
        // Closing the previous dialog first keeps it from staying on screen once the field points
        // at the new one.
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        // The back key does not close it; only dismiss() or a later show call, which dismisses
        // first, removes it.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The lint suppression covers Bundle.getString with a default value, which needs API level 12.
     * The alert uses the error string as both title and message. Its OK button sends the text
     * stored under KEY_INPUT_STRING, or an empty string when the bundle or key is missing.
     */
    @SuppressLint("NewApi")
    public void showReSendCommentsDialog(Context context, final ISendMessageListener listener, final Bundle bundle) {
        // The non-null fourth argument selects the overload taking cancel and OK listeners; cancel
        // is null, so createAlert adds no cancel button.
        showAlert(context, context.getString(R.string.error), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String mes = "";
                if (bundle != null) {
                    mes = bundle.getString("KEY_INPUT_STRING", "");
                }
                if (listener != null)
                    listener.onSendMessage(mes);
                // This runs after the listener, so if the listener showed another dialog through
                // this manager, that newer dialog is the one dismissed.
                DialogManager.getInstance().dismiss();
            }
        });

    }

    /**
     * Send passes the typed text to the listener, an empty string if nothing was typed, and both
     * buttons close the dialog.
     */
    public void showSendCommentsDialog(Context context, final ISendMessageListener listener) {
        dismiss();
        dialog = new Dialog(context);
        dialog.setTitle(context.getString(R.string.comment_title));
        View contentView = LayoutInflater.from(context).inflate(R.layout.send_comment_dialog, null);
        dialog.setContentView(contentView);

        // Final so the click handler can read it, taking the text as it is when Send is pressed.
        final EditText messageEditText = (EditText) contentView.findViewById(R.id.dialogCommentMessage);

        Button buttonSend = (Button) contentView.findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSendMessage(messageEditText.getText().toString());
                // As in the resend alert, this runs after the listener and closes any dialog the
                // listener stored meanwhile.
                DialogManager.getInstance().dismiss();
            }
        });
        Button buttonCancel = (Button) contentView.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().dismiss();
            }
        });


        // Copying the current window attributes keeps their other settings while width and height
        // become MATCH_PARENT, so the dialog fills the screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        dialog.show();

    }

    /**
     * Returns a new progress dialog that is neither shown nor stored, so the caller must show and
     * dismiss it.
     */
    @Deprecated
    public ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(R.string.loading_title);
        return dialog;
    }

    /**
     * The retry and cancel buttons run only the given listeners and do not close the dialog, so a
     * listener must call dismiss() for it to go away.
     */
    public void showConnectionErrorDialog(Context context, View.OnClickListener retryListener, View.OnClickListener abortListener) {
        dismiss();
        dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView, so this must
        // stay above it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View contentView = LayoutInflater.from(context).inflate(R.layout.connectify_failed_dialog, null);
        dialog.setContentView(contentView);

        Button retryButton = (Button) contentView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(retryListener);
        Button cancelButton = (Button) contentView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(abortListener);

        dialog.show();
    }

    /**
     * With a null cancel listener createAlert adds no cancel button, so only OK shows; OK has no
     * listener and just closes the alert.
     */
    public void showInfo(Context context, String message) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.info),
                message, null, context.getString(R.string.cancel), null,
                context.getString(R.string.btnOk));
        dialog.show();
    }

    public void showAlert(Context context, String message) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.error),
                message, null, context.getString(R.string.cancel), null,
                context.getString(R.string.btnOk));
        dialog.show();
    }

    public void showAlert(Context context, String message, DialogInterface.OnClickListener cancelListener) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.error),
                message, cancelListener, context.getString(R.string.cancel), null,
                context.getString(R.string.btnOk));
        dialog.show();
    }

    public void showAlert(Context context, String message, DialogInterface.OnClickListener cancelListener, Bundle bundle) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.error),
                message, cancelListener, context.getString(R.string.cancel), null,
                context.getString(R.string.btnOk));
        dialog.show();
    }

    /**
     * The retry listener goes on the negative button with the caller's label; OK has no listener
     * and only closes the alert.
     */
    public void showAlert(Context context, String message, DialogInterface.OnClickListener retryListener, String retryButtonMessage) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.error),
                message, retryListener, retryButtonMessage,
                null,
                context.getString(R.string.btnOk));
        dialog.show();
    }

    public void showAlert(Context context, String message, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener oklListener) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.error),
                message, cancelListener, context.getString(R.string.cancel), oklListener,
                context.getString(R.string.btnOk));
        dialog.show();
    }

    /**
     * The caller supplies both labels, but a null cancelListener still drops the cancel button
     * even when cancelString is given.
     */
    public void showAlert(Context context, String message, DialogInterface.OnClickListener cancelListener, String cancelString, DialogInterface.OnClickListener oklListener, String okString) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.error),
                message, cancelListener, cancelString, oklListener,
                okString);
        dialog.show();
    }

    /**
     * Same as the two-listener showAlert, but titled with the warning string.
     */
    public void showWarning(Context context, String message, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener oklListener) {
        dismiss();
        dialog = createAlert(context, context.getString(R.string.warning),
                message, cancelListener, context.getString(R.string.cancel), oklListener,
                context.getString(R.string.btnOk));
        dialog.show();
    }

    /**
     * Builds the alert without showing or storing it. The negative button is added only for a
     * non-null cancelListener. The positive button is always added, and with a null okListener it
     * just closes the alert.
     */
    private Dialog createAlert(Context context, String title, String message,
                               DialogInterface.OnClickListener cancelListener, String cancelMessage,
                               DialogInterface.OnClickListener okListener, String okMessage) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setMessage(message);

        if (cancelListener != null) {
            alert.setNegativeButton(cancelMessage, cancelListener);
        }
        alert.setPositiveButton(okMessage, okListener);

        Dialog dialog = alert.create();
        // Touches outside do not close the alert; the back key still can, since cancelable stays
        // at its default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Both buttons are always added. The listeners receive only the DialogInterface, so reading
     * any input means looking up views of the alert_edtitext_layout content through that dialog.
     */
    public void showTextInputDialog(Context context, String title, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener okListener) {
        dismiss();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        alert.setNegativeButton(context.getString(R.string.cancel), cancelListener);
        alert.setPositiveButton(context.getString(R.string.btnOk), okListener);

        // The inflate result is cast to LinearLayout, so the layout's root must be one or this
        // throws ClassCastException.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.alert_edtitext_layout, null);
        alert.setView(layout);

        dialog = alert.create();
        dialog.show();
    }

    @Deprecated
    public Dialog createChoosePhotoDialog(Context context, View.OnClickListener fromGallery, View.OnClickListener fromCamera) {
        return null;
    }

    /**
     * Tapping an item closes the list and calls listener.openScreen with its zero-based index, so
     * listener must not be null. This alert is never stored in the dialog field, so dismiss()
     * cannot close it.
     */
    public void showListDialog(Context context, String title, CharSequence[] sequence, final IListListener listener) {
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(sequence, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                listener.openScreen(item);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
