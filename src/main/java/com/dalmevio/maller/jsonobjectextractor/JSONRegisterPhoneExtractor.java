/*
 * Checks the status of a phone registration response. On OK it stores the count and a
 * RegisterPhone, and otherwise an ErrorObject built from the raw text. A JSONException is logged
 * under the class's simple name and the result is returned as filled so far.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.RegisterPhone;
import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JSONRegisterPhoneExtractor extends BaseExtractor<RegisterPhone> {

	private static final String FIELD_IS_NEW = "is_new";
	private static final String  FIELD_ACCOUNT_ID = "account_id";

	public JSONRegisterPhoneExtractor(String jsonString) {
		super(jsonString);
	}

	@Override
	public ExtractedObject<RegisterPhone> extract() {
		ExtractedObject<RegisterPhone> result = new ExtractedObject<RegisterPhone>();
		try {
			JSONObject object = new JSONObject(jsonString);
			result.setStatus(getStatus(object));
			if (result.isOK()) {
				result.setCount(getCount(object));
				// RegisterPhone is given the whole raw text, not the parsed object, so it reads
				// the fields itself.
				RegisterPhone registerPhone = new RegisterPhone(jsonString);
				result.setObject(registerPhone);
			} else {
				result.setErrorObject(new ErrorObject(jsonString));
			}

		} catch (JSONException e) {
			Logger.e(getClass().getSimpleName(), e);
		}
		return result;
	}
}
