package com.dalmevio.maller;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;

import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.executeobjects.ParamsEntity;
import com.dalmevio.maller.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builder-style command that runs one ELoader through the activity's LoaderManager and counts how
 * many times it has been started.
 */
public class LoaderCommand {

    private static final String TAG = LoaderCommand.class.getSimpleName();
    /**
     * With a value of 1, isLimitOver() turns true after the second counted execute, since the
     * counter must exceed 1.
     */
    private static final int MAX_COUNTER = 1;
    private int counter = 0;
    private ELoader loaderId = ELoader.UNKNOWN;
    private Bundle data;
    /**
     * The callback is held weakly, so a queued command does not keep a finished screen's callbacks
     * alive. If it has been collected, execute() starts nothing.
     */
    private WeakReference<LoaderManager.LoaderCallbacks> loaderCallbackReference;

    /**
     * Executing this LoaderCommand
     * You need to put ELoader, params {@link Bundle}
     *
     * @param activity - FragmentActivity {@link FragmentActivity}
     */
    public void execute(FragmentActivity activity) {
        // Both the loader id and the params Bundle are required. Leaving either unset throws
        // IllegalArgumentException rather than starting a loader with id UNKNOWN.
        if (loaderId == ELoader.UNKNOWN || data == null) {
            Logger.e(TAG, "(loaderId == ELoader.UNKNOWN): " + (loaderId == ELoader.UNKNOWN));
            Logger.e(TAG, "(data == null): " + (data == null));
            throw new IllegalArgumentException();
        }
        Logger.d(TAG, "execute loader: " + loaderId.name());
        // The hash is refreshed in the same Bundle before each run, so a retried request carries
        // the current value instead of the one from its first attempt.
        updateHash();
        // This throws NullPointerException if setLoaderCallback() was never called, because the
        // reference is only created there.
        LoaderManager.LoaderCallbacks loaderCallback = loaderCallbackReference.get();
        if (loaderCallback != null) {
            // Only runs that actually reach the LoaderManager count toward the retry limit. A
            // collected callback leaves the counter unchanged.
            counter = counter + 1;
            activity.getSupportLoaderManager().initLoader(loaderId.getId(), data, loaderCallback);
        }

    }

    /**
     * Get the ELoader Id as identification of this command
     *
     * @return - {@link ELoader}
     */
    public ELoader getLoaderId() {
        return loaderId;
    }

    /**
     * Set the ELoader Id as identification of this command
     *
     * @param loader - {@link ELoader}
     * @return - {@link LoaderCommand}
     */
    public LoaderCommand setLoaderId(ELoader loader) {
        this.loaderId = loader;
        return this;
    }

    /**
     * Get params in {@link Bundle} for load in LoaderManager
     *
     * @return - {@link Bundle}
     */
    public Bundle getData() {
        return data;
    }

    /**
     * set params in {@link Bundle} for load in LoaderManager
     * Don't use other Bundle objects because the 'hash' parameter
     * is updated there before each execution
     *
     * @param data - {@link Bundle}
     * @return - {@link LoaderCommand}
     */
    public LoaderCommand setData(Bundle data) {
        this.data = data;
        return this;
    }

    /**
     * Get callback who makes the operation of receiving data
     *
     * @return - {@link LoaderManager.LoaderCallbacks}
     */
    public LoaderManager.LoaderCallbacks getLoaderCallback() {
        return loaderCallbackReference.get();
    }

    /**
     * Add callback who makes the operation of receiving data
     *
     * @param loaderCallback - {@link LoaderManager.LoaderCallbacks}
     * @return - {@link LoaderCommand}
     */
    public LoaderCommand setLoaderCallback(LoaderManager.LoaderCallbacks loaderCallback) {
        loaderCallbackReference = new WeakReference<>(loaderCallback);
        return this;
    }

    /**
     * Return 'true' if LoaderCommand has reached it's limit of repeat the operation
     *
     * @return - {@link Boolean}
     */
    public boolean isLimitOver() {
        // For example, the counter is 1 after the first run, so this returns false. After the
        // second run it is 2, so this returns true.
        return counter > MAX_COUNTER;
    }

    /**
     * Update 'hash' for the server request
     * to create it each time we execute LoaderCommand
     */
    private void updateHash() {
        if (data != null) {
            // The request params are expected under "KEY_OBJECT" as either a BaseUrlParamsEntity
            // or a ParamsEntity. Any other Parcelable type fails the cast below.
            Parcelable parcelableObject = data.getParcelable("KEY_OBJECT");
            if (parcelableObject != null) {
                if (parcelableObject instanceof BaseUrlParamsEntity) {
                    BaseUrlParamsEntity paramsEntity = (BaseUrlParamsEntity) parcelableObject;
                    updateHash(paramsEntity);
                    // The entity is removed and put back so the Bundle holds the updated object
                    // under the same key.
                    data.remove("KEY_OBJECT");
                    data.putParcelable("KEY_OBJECT", paramsEntity);
                } else {
                    ParamsEntity paramsEntity = (ParamsEntity) parcelableObject;
                    BaseUrlParamsEntity paramsUrl = paramsEntity.getParamsUrl();
                    BaseUrlParamsEntity paramsBody = paramsEntity.getParamsBody();
                    updateHash(paramsUrl);
                    updateHash(paramsBody);
                    paramsEntity.setParamsBody(paramsBody);
                    paramsEntity.setParamsUrl(paramsUrl);
                    data.remove("KEY_OBJECT");
                    data.putParcelable("KEY_OBJECT", paramsEntity);
                }
            }
        }
    }

    /**
     * Find and update parameter 'hash' for the server request
     *
     * @param paramsEntity - params that may contain the 'hash' parameter
     */
    private void updateHash(BaseUrlParamsEntity paramsEntity) {
        NameValuePair pair = null;
        // Only the first pair named "hash" is replaced. Params without a "hash" pair are left as
        // they are.
        for (NameValuePair pairVal : paramsEntity.getNameValuePair()) {
            if ("hash".equals(pairVal.getName())) {
                pair = pairVal;
                break;
            }
        }
        if (pair != null) {
            List<NameValuePair> list = paramsEntity.getNameValuePair();
            list.remove(pair);
            // The new pair is appended, so "hash" moves to the end of the list.
            pair = new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash());
            list.add(pair);
            paramsEntity.setNameValuePair(list);
        }
    }

}
