package com.dalmevio.maller;

/**
 * Hears the errors that the loaders report through ErrorBroadcastReceiver.
 */
public interface IErrorListener {

	/**
	 * The request did not reach the server or got no usable answer.
	 */
	void onTransportError(LoaderCommand loaderCommand, String errorText);

	/**
	 * The server answered with an error of this type.
	 */
	void onApplicationError(LoaderCommand loaderCommand, String errorType, String errorText);
}
