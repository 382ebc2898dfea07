/*
 * Common base for server responses: the string constructor reads status, count and id, then either
 * collects error type and message or hands the JSON to the subclass's parse. A bare integer string
 * instead yields a lazy object holding only that id. The static helpers build LoaderCommands that
 * address one object by id.
 */
package com.dalmevio.maller.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;

import com.dalmevio.async.loaders.ELoader;
import com.dalmevio.maller.LoaderCommand;
import com.dalmevio.maller.RegistrationManager;
import com.dalmevio.maller.constants.Constants;
import com.dalmevio.maller.executeobjects.BaseUrlParamsEntity;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDataObject implements Parcelable {
	private static final String TAG = BaseDataObject.class.getSimpleName();

	protected static final String FIELD_STATUS = "status";
	protected static final String FIELD_COUNT = "count";
	protected static final String FIELD_ID = "id";
	protected static final String FIELD_MESSAGE = "message";
	protected static final String FIELD_ERRORS = "errors";
	protected static final String FIELD_TYPE = "type";
	protected static final String FIELD_KEYS = "keys";

	public static final String STATUS_200 = "200";
	private String status = STATUS_200;

	protected int count = 0;

	private boolean isLazy = false;

	private String errorMessage;
	private String errorType;

	protected String id;

	// ------------------- constructors -----------------------------

	protected abstract void parse(JSONObject jsonObject)
			throws JSONException;

	public BaseDataObject() {
	}

	/**
	 * Calls the subclass's parse before the subclass's own field initializers run, so a subclass
	 * field given a value in its declaration would overwrite what parse stored. A null string
	 * throws NullPointerException; an empty one keeps the defaults, status "200" and count 0.
	 */
	public BaseDataObject(String jsonString) {
		if (jsonString == null) {
			throw new NullPointerException();
		}
		if (jsonString.length() == 0) {
			return;
		}
		try {
			// A missing status becomes an empty string through optString, which isOK treats as
			// success.
			JSONObject jsonObject = new JSONObject(jsonString);

			// parse base data
			status = jsonObject.optString(FIELD_STATUS);
			count = jsonObject.optInt(FIELD_COUNT);
			id = jsonObject.optString(FIELD_ID);

			// check if error
			if (!isOK()) {
				Logger.d(TAG, jsonString);

				errorType = jsonObject.optString(FIELD_TYPE);
				Logger.d(TAG, "errorType: " + errorType);

				// errors may be a plain string, e.g. {"status":"500","errors":"Bad input"} gives
				// the message "Bad input", or an object holding either a keys map or message and
				// type fields.
				JSONObject jsonError = jsonObject.optJSONObject(FIELD_ERRORS);
				if (jsonError == null) {
					errorMessage = jsonObject.optString(FIELD_ERRORS);
				} else {

					// A top-level type takes precedence; the nested type is used only when the
					// top-level one is empty.
					if (errorType.length() == 0) {
						errorType = jsonError.optString(FIELD_TYPE);
					}

					if (jsonError.has(FIELD_KEYS)) {
						JSONObject jsonKeys = jsonError
								.optJSONObject(FIELD_KEYS);
						if (jsonKeys != null) {
							JSONArray names = jsonKeys.names();
							if (names != null && names.length() > 0) {
								final StringBuilder sb = new StringBuilder();
								// Each key's value becomes one message line, except a key named
								// type in any case, which sets errorType; e.g. keys
								// {"email":"taken","type":"auth"} give message "taken" and type
								// "auth".
								for (int i = 0; i < names.length(); i++) {
									String name = names.getString(i);
									if (name != null) {
										Logger.d(TAG, "name: " + name);
										if (FIELD_TYPE.equalsIgnoreCase(name)) {
											errorType = jsonKeys
													.optString(name);
											Logger.d(TAG, "found errorType: "
													+ errorType);
										} else {
											String value = jsonKeys
													.optString(name);
											sb.append(value).append("\n");
											Logger.d(TAG, "value: " + value);
										}
									}
								}
								if (sb.length() > 0) {
									// Drops the trailing newline left by the loop, so "a\nb\n"
									// becomes "a\nb".
									sb.setLength(sb.length() - "\n".length());
								}
								errorMessage = sb.toString();
							}
						}
					} else {
						errorMessage = jsonError.optString(FIELD_MESSAGE);
						errorType = jsonError.optString(FIELD_TYPE);
					}
				}
			} else {
				parse(jsonObject);
			}

		} catch (JSONException e) {
			// parse lazy mode (id only)
			Logger.d(TAG, "is NOT object: " + jsonString);
			// Reached both for input that is not a JSON object and for a JSONException from parse,
			// so a subclass may be left partly filled. A string like "42" becomes a lazy id-only
			// object; "abc" or a number beyond int range is only logged.
			try {
				Integer.valueOf(jsonString);
				id = jsonString;
				isLazy = true;
			} catch (NumberFormatException e2) {
				Logger.e(TAG, e);
			}

		}
	};

	public BaseDataObject(String id, boolean isLazy){
		this.id = id;
		this.isLazy = isLazy;
	}

	// ------------------- Parcelable -----------------------------
	
	public BaseDataObject(Parcel in) {
		status = in.readString();
		count = in.readInt();
		id = in.readString();
		errorMessage = in.readString();
		errorType = in.readString();
		isLazy = in.readByte() == 1;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Concatenation writes a null status as the text "null". The field order here must match
		// the Parcel constructor.
		dest.writeString(status+"");
		dest.writeInt(count);
		dest.writeString(id);
		dest.writeString(errorMessage);
		dest.writeString(errorType);
		dest.writeByte((byte) (isLazy ? 1 : 0));
	}
	
	// ------------------- Getters & Setters -----------------------------

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getStatus() {
		return status;
	}

	public int getCount() {
		return count;
	}

	public String getId() {
		return id;
	}

	/**
	 * A null or empty status counts as OK; otherwise only "200" does, so "500" gives false.
	 */
	public boolean isOK() {
		return status != null && status.length() != 0 ? STATUS_200
				.equals(status) : true;
	}

	public boolean isLazy() {
		return isLazy;
	}

	public void setLazy(boolean isLazy) {
		this.isLazy = isLazy;
	}

	// Loader commands

	public static LoaderCommand getDeleteCommand(LoaderManager.LoaderCallbacks loaderCallbacks, String id) {
		// Uses the hash held by the RegistrationManager singleton and the object URL from
		// API_URL_ID; the entity is stored under KEY_OBJECT for the DELETE_OBJECT loader.
		Bundle bundle = new Bundle();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("hash", RegistrationManager.getInstance().getHash()));		
	    BaseUrlParamsEntity entity = new BaseUrlParamsEntity(String.format(Constants.API_URL_ID, id), pairs);
	    bundle.putParcelable("KEY_OBJECT", entity);
		LoaderCommand loaderCommand = new LoaderCommand();
	    loaderCommand.setLoaderId(ELoader.DELETE_OBJECT).setLoaderCallback(loaderCallbacks).setData(bundle);
	    return loaderCommand;
	}
	
	/**
	 * Same request shape as getDeleteCommand, but with a caller-supplied hash and the LOAD_OBJECT
	 * loader id.
	 */
	public static LoaderCommand getLoadCommand(LoaderManager.LoaderCallbacks loaderCallbacks, String hash, String id) {
		Bundle bundle = new Bundle();
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("hash", hash));		
	    BaseUrlParamsEntity entity = new BaseUrlParamsEntity(String.format(Constants.API_URL_ID, id), pairs);
	    bundle.putParcelable("KEY_OBJECT", entity);
		LoaderCommand loaderCommand = new LoaderCommand();
	    loaderCommand.setLoaderId(ELoader.LOAD_OBJECT).setLoaderCallback(loaderCallbacks).setData(bundle);
	    return loaderCommand;
	}
	
	// ----- utils -----
	
	protected static String getValue(JSONObject jsonObject, String field) throws JSONException {
		// Unlike optString, an absent field gives null instead of an empty string.
		if (jsonObject.has(field)) {
			return jsonObject.getString(field);
		}
		return null;
	}
}
