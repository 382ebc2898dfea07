package com.dalmevio.async.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.dalmevio.maller.executeobjects.IExecuteObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one execute object on a background thread and delivers its result on the main thread. The
 * result is kept, so a loader started again delivers it again without a new run.
 */
public class AsyncBaseLoader<T> extends Loader<T> {

	/**
	 * One cached pool is shared by every loader, so a run starts at once on an idle or new thread
	 * and never waits for another loader.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final IExecuteObject<T> executeObject;
	private T result;
	private boolean running;

	public AsyncBaseLoader(Context context, IExecuteObject<T> executeObject) {
		super(context);
		this.executeObject = executeObject;
		executeObject.setContext(context);
	}

	@Override
	protected void onStartLoading() {
		// A null result counts as not loaded, so an execute object that returns null runs again on
		// every start.
		if (result != null) {
			deliverResult(result);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onForceLoad() {
		// A second force-load while a run is pending is dropped; the pending run's result is
		// delivered instead.
		if (running) {
			return;
		}
		running = true;
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final T data = executeObject.execute();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// This runs on the main looper, so running and result change only there;
						// after a reset the late result is dropped.
						running = false;
						if (!isReset()) {
							result = data;
							if (isStarted()) {
								deliverResult(data);
							}
						}
					}
				});
			}
		});
	}

	@Override
	protected boolean onCancelLoad() {
		executeObject.cancel();
		// Reports whether a run was pending. Whatever execute returns is still posted, and still
		// stored unless the loader is reset.
		return running;
	}

	@Override
	protected void onReset() {
		executeObject.cancel();
		executeObject.release();
		result = null;
	}
}
