/*
 * Holds one profile phone number read from JSON and carries it in a Parcel. The Parcel constructor
 * reads the base fields and then the number, which is the order writeToParcel writes them.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact phone of a profile: {"id", "phone"}.
 */
public class Phone extends BaseDataObject implements Parcelable {

	private static final String FIELD_PHONE = "phone";

	/**
	 * Android looks this field up by name to rebuild a Phone from a Parcel.
	 */
	public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
		@Override
		public Phone createFromParcel(Parcel in) {
			return new Phone(in);
		}

		@Override
		public Phone[] newArray(int size) {
			return new Phone[size];
		}
	};

	private String phone;

	public Phone(String jsonString) {
		super(jsonString);
	}

	public Phone(Parcel in) {
		super(in);
		// Must follow the base fields, matching the write order.
		phone = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(phone);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		// optString gives an empty string when "phone" is missing.
		phone = jsonObject.optString(FIELD_PHONE);
	}

	public String getPhone() {
		return phone;
	}
}
