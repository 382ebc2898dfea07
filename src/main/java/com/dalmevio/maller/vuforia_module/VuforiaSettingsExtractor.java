/*
 * Fetches and stores the keys for cloud recognition. parseSettings reads status, access_key and
 * secret_key from a JSON reply and saves both keys in RegistrationManager. VuforiaLoaderCallbacks
 * runs an HTTP GET loader, parses its result, then calls the abstract onKeysReceived. A failure at
 * either step is shown as an alert, and onKeysReceived is not called.
 */
package com.dalmevio.maller.vuforia_module;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dalmevio.async.asyncresults.AsyncHttpGetResult;
import com.dalmevio.async.loaders.AsyncBaseLoader;
import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.executeobjects.HttpGetObject;
import com.dalmevio.maller.executeobjects.IExecuteObject;
import com.dalmevio.maller.managers.DialogManager;
import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VuforiaSettingsExtractor {

    public static final String GET_SETTINGS_URL = "https://api.shop-app.example/func/?proc_name=get_vuforia_settings&code=YOUR_API_CODE";

    /**
     * status is compared as the string "200"; any other value, such as "404", throws
     * JSONException. With org.json, getString also throws on a missing field, so the keys are
     * stored only when both are present.
     */
    public static void parseSettings(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        if (object.getString("status").equals("200")){
            String access_key = object.getString("access_key");
            String secret_key = object.getString("secret_key");
            RegistrationManager registrationManager = RegistrationManager.getInstance();
            registrationManager.setVuforiaAccessKey(access_key);
            registrationManager.setVuforiaSecretKey(secret_key);
        } else throw new JSONException("Error occured: code != " + "200");
    }

    /**
     * Subclasses supply onKeysReceived, which runs only after the keys have been stored in
     * RegistrationManager; ScannerFragment uses it to retry starting its session.
     */
    public static abstract class VuforiaLoaderCallbacks implements LoaderManager.LoaderCallbacks<AsyncHttpGetResult>{

        private FragmentActivity activity;

        public VuforiaLoaderCallbacks (FragmentActivity activity){
            this.activity = activity;
        }

        public abstract void onKeysReceived();

        @Override
        public Loader<AsyncHttpGetResult> onCreateLoader(int id, Bundle args) {
            IExecuteObject<AsyncHttpGetResult> object = new HttpGetObject(args);
            return new AsyncBaseLoader<>(activity, object);
        }

        @Override
        public void onLoadFinished(Loader<AsyncHttpGetResult> loader, AsyncHttpGetResult data) {
            // The loader is destroyed before the result is handled, so a later key request under
            // the same id starts a new load.
            activity.getSupportLoaderManager().destroyLoader(ELoader.GET_VUFORIA_KEYS.getId());
            if (data.getException() == null) {
                try {
                    VuforiaSettingsExtractor.parseSettings(data.getResult());
                    Logger.e(getClass().getSimpleName(), "Vuforia keys received;");
                    onKeysReceived();
                } catch (JSONException e) {
                    DialogManager.getInstance().showAlert(activity, e.getMessage());
                }
            } else {
                DialogManager.getInstance().showAlert(activity, data.getException().getMessage());
            }
        }

        @Override
        public void onLoaderReset(Loader<AsyncHttpGetResult> loader) {

        }
    }
}
