/*
 * Checks the status of a session hash response. On OK it records the count and reads the "hash"
 * field, and otherwise it stores an ErrorObject built from the raw text. Parse failures are logged
 * under the class's simple name, and the result comes back holding whatever was set before the
 * failure.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.SessionHash;
import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JSONSessionHashExtractor extends BaseExtractor<SessionHash> {
	
	private static final String FIELD_HASH = "hash";

	public JSONSessionHashExtractor(String jsonString) {
		super(jsonString);
	}

	@Override
	public ExtractedObject<SessionHash> extract() {
		ExtractedObject<SessionHash> result = new ExtractedObject<SessionHash>();
		SessionHash sessionHashObject = null;
		try {
			JSONObject object = new JSONObject(jsonString);
			result.setStatus(getStatus(object));
			if(result.isOK()){
				result.setCount(getCount(object));
				String sessionHash = getValue(object, FIELD_HASH);
				result.setObject(sessionHashObject);
			} else {
				result.setErrorObject(new ErrorObject(jsonString));
			}
		} catch (JSONException je) {
			Logger.e(getClass().getSimpleName(), je);
		}
		return result;
	}

}
