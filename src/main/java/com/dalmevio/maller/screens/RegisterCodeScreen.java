/*
 * Handles the confirmation-code step of phone registration: the user types the code received for
 * the stored phone number and can send it for checking or ask for a new one. After each edit, a
 * text watcher enables Send only when the trimmed input has exactly five characters. Both actions
 * get a ready LoaderCommand from RegistrationManager, built from its stored phone number and one
 * of two callbacks, and queue it on LoaderCommandManager. A successful check stores the check
 * flag, temporary hash and account id in RegistrationManager and opens ProfilePersonalDataScreen.
 * A successful resend shows an info dialog, and failures are broadcast as error intents unless the
 * exception is a HiddenException.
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
import com.dalmevio.maller.data.RegistrationCodeCheck;
import com.dalmevio.maller.executeobjects.HttpPostObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;

public class RegisterCodeScreen extends BaseFragmentScreen {

	public static final String TAG = RegisterCodeScreen.class.getSimpleName();

	/**
	 * Trimmed code captured on the last Send press and passed into the check command.
	 */
	private String currentCode;

	private Button btnGetCodeAgain;
	private Button btnSend;

	private EditText txtCode;

	/**
	 * Callbacks for the code check queued from the Send button under ELoader.MAIN_CHECK_REG_CODE.
	 */
	private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> registerCodeCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {

		@Override
		public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle args) {
			IExecuteObject<AsyncHttpPostResult> loaderObj = new HttpPostObject(
					args);
			return new AsyncBaseLoader<AsyncHttpPostResult>(
					getActivity(), loaderObj);
		}

		@Override
		public void onLoadFinished(Loader<AsyncHttpPostResult> loader,
				AsyncHttpPostResult data) {

			if (getActivity() != null) {
				// The loader is destroyed before the result is handled, so a repeated Send can run
				// a new check under the same id.
				getActivity().getSupportLoaderManager().destroyLoader(
						ELoader.MAIN_CHECK_REG_CODE.getId());

				if (data.getException() == null) {
					// the response carries the temporary hash, so its body is not logged
					Logger.v(TAG, "check code result received");
					RegistrationCodeCheck registerCodeCheck = new RegistrationCodeCheck(
							data.getResult());
					if (registerCodeCheck.isOK()) {

						RegistrationManager registrationManager = RegistrationManager
								.getInstance();

						// All three values are stored before the screen switch. The activity is
						// cast to MainActivity, so hosting this screen in another activity throws
						// ClassCastException here.
						registrationManager.setCheckCodeSend(true);
						registrationManager
								.setTemporaryHash(registerCodeCheck
										.getTemporaryHash());
						registrationManager.setAccountId(registerCodeCheck
								.getAccountId());

						((MainActivity) getActivity())
								.showScreen(new ProfilePersonalDataScreen());
					} else {
						// A parsed but rejected check is broadcast with the check object, so the
						// receiver can see the server's reply.
						getActivity()
								.sendBroadcast(
										ErrorBroadcastReceiver
												.makeErrorIntent(
														ELoader.MAIN_CHECK_REG_CODE,
														registerCodeCheck));
					}
				} else {
					// A HiddenException is swallowed; the user stays on this screen with no
					// message.
					if (!(data.getException() instanceof HiddenException)) {
						getActivity().sendBroadcast(
								ErrorBroadcastReceiver.makeErrorIntent(
										ELoader.MAIN_CHECK_REG_CODE, data));
					}
				}

			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {

		}
	};

	/**
	 * Callbacks for the resend request queued by the "get code again" button under
	 * ELoader.GET_CONFIRM_CODE_AGAIN.
	 */
	private LoaderManager.LoaderCallbacks<AsyncHttpPostResult> getCodeAgainCallback = new LoaderManager.LoaderCallbacks<AsyncHttpPostResult>() {

		@Override
		public Loader<AsyncHttpPostResult> onCreateLoader(int id, Bundle args) {
			IExecuteObject<AsyncHttpPostResult> loaderObj = new HttpPostObject(
					args);
			return new AsyncBaseLoader<AsyncHttpPostResult>(
					getActivity(), loaderObj);
		}

		@Override
		@SuppressWarnings("ucd")
		public void onLoadFinished(Loader<AsyncHttpPostResult> loader,
				AsyncHttpPostResult data) {
			if (getActivity() != null) {
				getActivity()
						.getSupportLoaderManager()
						.destroyLoader(
								ELoader.GET_CONFIRM_CODE_AGAIN.getId());
				if (data.getException() == null) {

					// Logs the raw response body of the resend request.
					Logger.v(TAG, "result: " + data.getResult());
					RegisterPhone phone = new RegisterPhone(data.getResult());
					// On success the user only gets an info dialog with fixed text; no field or
					// state changes here.
					if (phone.isOK()) {

						DialogManager
								.getInstance()
								.showInfo(
										getActivity(),
										"Вам отправлен новый регистрационный код");

					} else {
						// The error message is logged before the error is broadcast.
						Logger.d(TAG, phone.getErrorMessage());
						getActivity()
								.sendBroadcast(
										ErrorBroadcastReceiver
												.makeErrorIntent(
														ELoader.GET_CONFIRM_CODE_AGAIN,
														phone));
					}
				} else {
					if (!(data.getException() instanceof HiddenException)) {
						getActivity().sendBroadcast(
								ErrorBroadcastReceiver.makeErrorIntent(
										ELoader.GET_CONFIRM_CODE_AGAIN,
										data));
					}
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<AsyncHttpPostResult> loader) {

		}
	};

	/**
	 * Factory that stores the given bundle as the fragment arguments.
	 */
	public static RegisterCodeScreen newInstance(Bundle bundle) {
		RegisterCodeScreen registerCodeScreen = new RegisterCodeScreen();
		registerCodeScreen.setArguments(bundle);
		return registerCodeScreen;
	}

	/**
	 * Intentionally empty.
	 */
	@Override
	public void setData(Bundle bundle) {
		// Do Nothing
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup conteiner,
			Bundle savedInstanceState) {

		View baseContainer = getBaseContainer(inflater);
		initClear();

		RelativeLayout screenContainer = getScreenContainer();

		// With a non-null root, inflate attaches the layout to screenContainer and returns the
		// container itself, so the lookups below search it and no addView is needed.
		View screen = inflater.inflate(R.layout.register_code_layout_screen,
				screenContainer);

		btnSend = (Button) screen.findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guard skips the click when the fragment is detached, since the command needs
				// a live activity.
				if (getActivity() != null) {

					// 1) get code
					currentCode = txtCode.getText().toString().trim();

					// 2) get phone number
					String currentPhone = RegistrationManager.getInstance()
							.getPhoneNumber();

					// 3) create commands

					LoaderCommand loaderCommand = RegistrationManager
							.getInstance().getCheckRegistrationCodeCommand(
									registerCodeCallback, currentPhone,
									currentCode);

					LoaderCommandManager.getInstance().addLoaderCommand(
							loaderCommand);
				}
			}
		});

		btnGetCodeAgain = (Button) screen.findViewById(R.id.btnGetCodeAgain);
		btnGetCodeAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null) {
					String currentPhone = RegistrationManager.getInstance()
							.getPhoneNumber();
					// Clears the flag set by a successful check before a new code is requested.
					RegistrationManager.getInstance().setCheckCodeSend(false);

					LoaderCommand loaderCommand = RegistrationManager
							.getInstance().getGetRegistrationCodeAgainCommand(
									getCodeAgainCallback, currentPhone);

					LoaderCommandManager.getInstance().addLoaderCommand(
							loaderCommand);
				}
			}
		});

		txtCode = (EditText) screen.findViewById(R.id.txtCode);
		// Only afterTextChanged acts; it re-evaluates the Send button after every edit.
		txtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String number = txtCode.getText().toString().trim();
				// Example: "12345" enables Send, " 1234 " trims to four characters and disables
				// it, and "123456" disables it.
				btnSend.setEnabled(checkCode(number));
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The header is set here rather than in onCreateView.
		showHeaderText(getString(R.string.header_registration));
	}

	/**
	 * Counts characters after trimming, not digits: "ab cd" trims to five characters and passes,
	 * while an empty string fails.
	 */
	private boolean checkCode(String number) {
		return number.trim().length() == 5;
	}
}
