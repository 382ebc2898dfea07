package com.dalmevio.maller;

import android.support.v4.app.FragmentActivity;

import com.dalmevio.async.loaders.ELoader;

/**
 * Runs the app's LoaderCommands on the current activity and keeps the failed ones for a retry.
 */
public interface ILoaderCommandManager {

	void setActivity(FragmentActivity activity);

	LoaderCommand getLoaderCommand(ELoader loader);

	void addLoaderCommand(LoaderCommand loaderCommand);

	/**
	 * Keeps a command that failed, so it can be run again later, as restartAllFail does for all of
	 * them.
	 */
	void addLoaderCommandToFail(LoaderCommand loaderCommand);

	void delLoaderCommand(ELoader loaderId);

	void clearCommandQueue();

	void restartCommand(ELoader loaderId, String message);

	void showRestartAlert(String message, LoaderCommand loaderCommand);

	void repairErrorState(LoaderCommand loaderCommand);

	void restartAllFail();
}
