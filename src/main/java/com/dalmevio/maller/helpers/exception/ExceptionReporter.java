/*
 * Installs itself as the process-wide handler for uncaught exceptions. It logs the throwable with
 * the thread's name and then passes it on to whatever handler was set before.
 */
package com.dalmevio.maller.helpers.exception;

import android.app.Application;
import android.util.Log;

/**
 * Reports an uncaught exception to the log before the default handler ends the app.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private static final String TAG = ExceptionReporter.class.getSimpleName();

	private final Thread.UncaughtExceptionHandler defaultHandler;

	private ExceptionReporter(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	public static void register(Application application) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// If register runs again, the handler is not wrapped a second time, so one crash is not
		// logged twice.
		if (!(current instanceof ExceptionReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(current));
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.e(TAG, "uncaught in " + thread.getName(), throwable);
		// When there was no earlier handler, the exception is only logged.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
}
