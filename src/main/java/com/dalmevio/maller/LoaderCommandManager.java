package com.dalmevio.maller;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide queue that starts LoaderCommands one at a time on the current activity and keeps
 * failed commands for a later retry.
 */
public class LoaderCommandManager implements ILoaderCommandManager {

    private static final String TAG = LoaderCommandManager.class.getSimpleName();
    private static LoaderCommandManager instance = null;
    /**
     * The activity is held weakly, so the singleton does not leak it. Until setActivity() is
     * called, commands only wait in the queue.
     */
    private WeakReference<FragmentActivity> activityReference = new WeakReference<>(null);
    /**
     * Non-blocking guard for next(). A caller that loses the compareAndSet returns at once instead
     * of waiting, leaving the drain to the thread that holds the flag.
     */
    private AtomicBoolean locked = new AtomicBoolean(false);
    private ReentrantLock lock = new ReentrantLock();
    private AtomicBoolean isRestartDialogShow = new AtomicBoolean(false);
    private AtomicBoolean isErrorState = new AtomicBoolean(false);

    /**
     * Map command handler
     */
    private Map<ELoader, LoaderCommand> commandMap = new HashMap<>();

    /**
     * Queue commands to operate
     */
    private LinkedBlockingQueue<LoaderCommand> queue = new LinkedBlockingQueue<>();

    /**
     * The Queue of every LoaderCommand that fail to operate
     */
    private LinkedBlockingQueue<LoaderCommand> queueFail = new LinkedBlockingQueue<>();

    /**
     * Only singleton can use it.
     */
    private LoaderCommandManager() {
    }

    /**
     * @return - {@link LoaderCommandManager}
     */
    public static synchronized LoaderCommandManager getInstance() {
        // Lazy creation is safe across threads only because the method is synchronized.
        if (instance == null) {
            instance = new LoaderCommandManager();
        }
        return instance;
    }

    /**
     * Set activity and execute queued loaders
     *
     * @param activity - {@link FragmentActivity}
     */
    @Override
    public void setActivity(FragmentActivity activity) {
        this.activityReference = new WeakReference<>(activity);
        // A new activity, such as one created after recreation, immediately drains any commands
        // queued while no activity was available.
        next();
    }

    /**
     * Execute next loader if exists in the queue
     */
    private void next() {
        if (locked.compareAndSet(false, true)) {
            Logger.d(TAG, "queue.size(): " + queue.size());
            try {
                FragmentActivity activity = activityReference.get();
                if (activity == null) {
                    // The flag is released in finally even on this early return. Otherwise no
                    // later call could ever run the queue again.
                    return;
                }
                LoaderCommand loaderCommand = queue.poll();
                if (loaderCommand != null) {
                    loaderCommand.execute(activity);
                }
            } finally {
                locked.set(false);
            }
            // The call recurses only after releasing the flag, so each step can run one command.
            // The queue drains one entry per level until it is empty or the activity is gone. It is
            // looked at after the release, as a command added meanwhile left the drain to this thread.
            if (!queue.isEmpty()) {
                next();
            }
        }
    }

    /**
     * @param loader - pass here your ELoader for method call, and it gets
     *               you the command of this loader
     * @return - {@link LoaderCommand}
     */
    @Override
    public LoaderCommand getLoaderCommand(ELoader loader) {
        try {
            lock.lock();
            return commandMap.get(loader);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Adding new {@link LoaderCommand}
     *
     * @param loaderCommand - loader command to execute
     */
    @Override
    public void addLoaderCommand(LoaderCommand loaderCommand) {
        try {
            lock.lock();
            // There is one map entry per ELoader, so a later command with the same id replaces the
            // earlier one in the map. Both stay in the queue.
            commandMap.put(loaderCommand.getLoaderId(), loaderCommand);
            queue.add(loaderCommand);
        } finally {
            lock.unlock();
        }
        next();
    }

    /**
     * Adding new {@link LoaderCommand} to a Fail Queue
     *
     * @param loaderCommand - loader command to execute later
     */
    @Override
    public void addLoaderCommandToFail(LoaderCommand loaderCommand) {
        try {
            lock.lock();
            // The command stays in the map so restartCommand() can still find it by id while it
            // waits in the fail queue.
            commandMap.put(loaderCommand.getLoaderId(), loaderCommand);
            queueFail.add(loaderCommand);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Remove LoaderCommand from the map and the queue
     *
     * @param loaderId - {@link ELoader} of the command to remove
     */
    @Override
    public void delLoaderCommand(ELoader loaderId) {
        try {
            lock.lock();
            LoaderCommand loaderCommand = commandMap.remove(loaderId);
            if (loaderCommand != null) {
                // Only the queue is cleaned. A copy already moved to the fail queue stays there.
                queue.remove(loaderCommand);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Clear the command map and the queue
     */
    @Override
    public void clearCommandQueue() {
        try {
            lock.lock();
            commandMap.clear();
            queue.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Restart Loader with {@link ELoader}; if its limit is over an alert will be shown
     *
     * @param loaderId - {@link ELoader}
     * @param message  - message of the restart alert
     */
    @Override
    public void restartCommand(ELoader loaderId, String message) {
        LoaderCommand loaderCommand = getLoaderCommand(loaderId);
        if (loaderCommand != null) {
            // The same command object is re-queued, so its run counter keeps growing until the
            // limit switches this method to the alert.
            if (loaderCommand.isLimitOver()) {
                showRestartAlert(message, loaderCommand);
            } else {
                addLoaderCommand(loaderCommand);
            }
        }
    }

    /**
     * You can show alert if one of loaders cannot get data several times
     */
    @Override
    public void showRestartAlert(String message, LoaderCommand loaderCommand) {
        // The command is stored even when no dialog can be shown, so a later restartAllFail()
        // still retries it.
        queueFail.add(loaderCommand);
        FragmentActivity activity = activityReference.get();
        // The compareAndSet allows only one alert at a time. Further failures while it is open
        // just join the fail queue.
        if (activity != null && isRestartDialogShow.compareAndSet(false, true)) {
            DialogManager.getInstance().showAlert(
                    activity,
                    message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Cancel drops every waiting failed command. Their map entries remain.
                            queueFail.clear();
                            isRestartDialogShow.set(false);
                        }
                    },
                    activity.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Retry moves the failed commands to the main queue before
                            // restartAllFail(), which moves any remaining ones and starts the
                            // queue.
                            addFailToRestart();
                            restartAllFail();
                            isRestartDialogShow.set(false);
                        }
                    },
                    activity.getString(R.string.retry)
            );
        }
    }

    /**
     * Move queued loaders to the fail queue and execute the given command
     *
     * @param loaderCommand - {@link LoaderCommand}
     */
    @Override
    public void repairErrorState(LoaderCommand loaderCommand) {
        // Pending commands are parked in the fail queue first, so the given command runs ahead of
        // them. They come back only through restartAllFail() or the retry button.
        moveAllToFail(); // save all loaders to do operation again
        addLoaderCommand(loaderCommand);
    }

    /**
     * Restart all fail loaders operation
     */
    @Override
    public void restartAllFail() {
        addFailToRestart();
        next();
    }

    /**
     * Add to restart all fail operation
     */
    private void addFailToRestart() {
        Logger.d(TAG, "fail queue size: " + queueFail.size());
        // Collect all fail operation that we need to repeat
        while (true) {
            LoaderCommand loaderCommand = queueFail.poll();
            if (loaderCommand == null) {
                break;
            }
            Logger.d(TAG, "add fail loader to queue: " + loaderCommand.getLoaderId().name());
            queue.add(loaderCommand);
        }
    }

    /**
     * Move all queued loaders to the fail queue to do operation again later
     */
    private void moveAllToFail() {
        Logger.d(TAG, "=== moveAllToFail() called");
        try {
            lock.lock();
            // The loop exits through return once the queue is empty. The finally block still
            // releases the lock.
            while (true) {
                LoaderCommand loaderCommand = queue.poll();
                if (loaderCommand == null) {
                    return;
                }
                Logger.d(TAG, "add loader to fail: " + loaderCommand.getLoaderId().name());
                queueFail.add(loaderCommand);
            }
        } finally {
            lock.unlock();
        }
    }

}
