package com.dalmevio.maller;

import android.app.Application;

/**
 * Holds the running Application for code that has no Context at hand.
 */
public class ApplicationInstance {

	/**
	 * Created with the class, so getInstance never returns null; application stays null until
	 * setApplication.
	 */
	private static final ApplicationInstance instance = new ApplicationInstance();

	private Application application;

	public static ApplicationInstance getInstance() {
		return instance;
	}

	public void setApplication(Application application) {
		this.application = application;
	}
}
