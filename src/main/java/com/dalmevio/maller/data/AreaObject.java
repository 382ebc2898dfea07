/*
 * A named area parsed from a response's "name" field and passed between components as a
 * Parcelable, with the base fields written ahead of the name.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AreaObject extends BaseDataObject implements Parcelable {
	@SuppressWarnings("unused")
	private static final String TAG = AreaObject.class.getSimpleName();

	private static final String FIELD_NAME = "name";

	public static final Parcelable.Creator<AreaObject> CREATOR = new Parcelable.Creator<AreaObject>() {
		@Override
		public AreaObject createFromParcel(Parcel in) {
			return new AreaObject(in);
		}

		@Override
		public AreaObject[] newArray(int size) {
			return new AreaObject[size];
		}
	};

	protected String name;

	// constructors

	public AreaObject(String jsonString) {
		super(jsonString);
	}

	/**
	 * Reads the base fields first, then name, the same order writeToParcel writes them; changing
	 * one side alone corrupts the read.
	 */
	public AreaObject(Parcel in) {
		super(in);
		name = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(name);
	}

	// parse

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		// Runs only for OK responses; optString gives an empty string when "name" is missing.
		name = jsonObject.optString(FIELD_NAME);
	}

	// ----- properties gets & sets ------

	public String getName() {
		return name;
	}
}
