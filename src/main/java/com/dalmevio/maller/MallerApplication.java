/*
 * Sets up process-wide state at startup. It installs ExceptionReporter's handler right after
 * super.onCreate, then obtains the DataCache singleton once.
 */
package com.dalmevio.maller;

import android.app.Application;

import com.dalmevio.maller.data.DataCache;
import com.dalmevio.maller.helpers.exception.ExceptionReporter;

public class MallerApplication extends Application {

	/**
	 * Project-wide configuration flags.
	 */
	public static class Config {
		
		public static final boolean DEVELOPER_MODE = false;
	}
	
	
	@Override
	public void onCreate() {
        super.onCreate();

		// Setup exception handler.
		ExceptionReporter.register(this);

        DataCache.getInstance();
	}
}
