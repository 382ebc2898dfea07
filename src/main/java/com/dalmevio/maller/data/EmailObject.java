/*
 * Holds one e-mail address read from JSON and lets it travel between Android components as a
 * Parcel. The JSON constructor hands the text to the base class, and parse takes the address from
 * it. The Parcel constructor must read fields in the order writeToParcel writes them: base fields
 * first, then the address.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An e-mail: {"id", "email"}; also the status answer of creating an e-mail or deleting an account.
 */
public class EmailObject extends BaseDataObject implements Parcelable {

	private static final String FIELD_EMAIL = "email";

	/**
	 * Android finds this static field by name when it rebuilds the object from a Parcel.
	 */
	public static final Parcelable.Creator<EmailObject> CREATOR = new Parcelable.Creator<EmailObject>() {
		@Override
		public EmailObject createFromParcel(Parcel in) {
			return new EmailObject(in);
		}

		@Override
		public EmailObject[] newArray(int size) {
			return new EmailObject[size];
		}
	};

	private String email;

	public EmailObject(String jsonString) {
		super(jsonString);
	}

	public EmailObject(Parcel in) {
		super(in);
		// Read after the base fields, which is the order writeToParcel writes them.
		email = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(email);
	}

	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		// optString gives an empty string, not null, when "email" is absent.
		email = jsonObject.optString(FIELD_EMAIL);
	}

	public String getEmail() {
		return email;
	}
}
