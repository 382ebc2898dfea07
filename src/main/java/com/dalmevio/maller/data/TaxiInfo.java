package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The taxi service of a company's city: the number to call and the text shown beside it.
 */
public class TaxiInfo extends BaseDataObject {

	private static final String FIELD_PHONE = "phone";
	private static final String FIELD_MESSAGE = "message";

	/**
	 * Empty rather than null, so getPhone gives a string even before parse runs. The message stays
	 * null until then.
	 */
	private String phone = "";
	private String message;

	public TaxiInfo() {
	}

	@Override
	public void parse(JSONObject jsonObject) throws JSONException {
		// Missing fields become empty strings here.
		phone = jsonObject.optString(FIELD_PHONE);
		message = jsonObject.optString(FIELD_MESSAGE);
	}

	public String getPhone() {
		return phone;
	}

	public String getMessage() {
		return message;
	}
}
