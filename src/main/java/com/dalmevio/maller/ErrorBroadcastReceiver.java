/*
 * Builds the intents for the ACTION_ERROR broadcast and turns each one it receives back into a
 * call on its listener. All makeErrorIntent overloads go through makeIntent, which stores the
 * loader's id, the error type and the message. Only the overload that takes an AsyncBaseResult
 * adds the transport flag. onReceive reads the same keys back, looks up the loader's command, and
 * chooses onTransportError or onApplicationError by that flag.
 */
package com.dalmevio.maller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmevio.async.asyncresults.AsyncBaseResult;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.data.BaseDataObject;

/**
 * Carries a loader's error to the listener as a broadcast: a transport error with its exception's
 * message, or an application error with the server's type and message. The listener gets the
 * loader's command, if LoaderCommandManager knows it.
 */
public class ErrorBroadcastReceiver extends BroadcastReceiver {

	/**
	 * The action name comes from this class's full name, so it is
	 * com.dalmevio.maller.ErrorBroadcastReceiver.ACTION_ERROR.
	 */
	public static final String ACTION_ERROR = ErrorBroadcastReceiver.class.getName() + ".ACTION_ERROR";

	/**
	 * These extra keys are shared by makeIntent and onReceive, so the writing side and the reading
	 * side must use the same names.
	 */
	private static final String KEY_LOADER = "KEY_LOADER";
	private static final String KEY_TYPE = "KEY_TYPE";
	private static final String KEY_MESSAGE = "KEY_MESSAGE";
	private static final String KEY_TRANSPORT = "KEY_TRANSPORT";

	private final IErrorListener listener;

	public ErrorBroadcastReceiver(IErrorListener listener) {
		this.listener = listener;
	}

	public static Intent makeErrorIntent(ELoader loader, AsyncBaseResult<?, ?, ?> result) {
		// A result with no exception still gives a transport-error intent, with a null message.
		Exception exception = result.getException();
		return makeIntent(loader, null, exception != null ? exception.getMessage() : null)
				.putExtra(KEY_TRANSPORT, true);
	}

	/**
	 * Takes the application error from the data object's error fields. KEY_TRANSPORT is never set
	 * here, so onReceive reads it as false.
	 */
	public static Intent makeErrorIntent(ELoader loader, BaseDataObject object) {
		return makeIntent(loader, object.getErrorType(), object.getErrorMessage());
	}

	public static Intent makeErrorIntent(ELoader loader, String errorType, String errorText) {
		return makeIntent(loader, errorType, errorText);
	}

	private static Intent makeIntent(ELoader loader, String errorType, String errorText) {
		Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(KEY_LOADER, loader.getId());
		intent.putExtra(KEY_TYPE, errorType);
		intent.putExtra(KEY_MESSAGE, errorText);
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent with no loader id falls back to ELoader.UNKNOWN's id before it is parsed.
		ELoader loader = ELoader.parse(intent.getIntExtra(KEY_LOADER, ELoader.UNKNOWN.getId()));
		LoaderCommand loaderCommand = LoaderCommandManager.getInstance().getLoaderCommand(loader);
		String errorText = intent.getStringExtra(KEY_MESSAGE);
		// Only intents from the AsyncBaseResult overload carry KEY_TRANSPORT. For all others the
		// default of false routes them to onApplicationError.
		if (intent.getBooleanExtra(KEY_TRANSPORT, false)) {
			listener.onTransportError(loaderCommand, errorText);
		} else {
			listener.onApplicationError(loaderCommand, intent.getStringExtra(KEY_TYPE), errorText);
		}
	}
}
