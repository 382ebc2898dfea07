/*
 * Parses a taxi information response into an ExtractedObject holding a TaxiInfo. After an OK
 * status, the whole top-level JSON object goes to TaxiInfo.parse. A non-OK status stores an
 * ErrorObject built from the raw text. Unlike the other extractors here, a JSONException makes
 * extract() return null instead of a partly filled result.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.TaxiInfo;
import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONTaxiInfoExtractor extends BaseExtractor<TaxiInfo> {

	private static final String	TAG					= JSONTaxiInfoExtractor.class.getSimpleName();

	public JSONTaxiInfoExtractor(String jsonString) {
		super(jsonString);
		// The raw text is logged at construction, before extract() is ever called.
		Logger.d(TAG, "jsonString: " + jsonString);
	}

	@Override
	public ExtractedObject<TaxiInfo> extract() {
		ExtractedObject<TaxiInfo> result = new ExtractedObject<TaxiInfo>();
		try {
			JSONObject object = new JSONObject(jsonString);
			Logger.d(TAG, "company: " + object);
			result.setStatus(getStatus(object));
			if (result.isOK()) {
				result.setCount(getCount(object));
				TaxiInfo taxiInfo = new TaxiInfo();
				// parse receives the top-level object rather than a nested field, so TaxiInfo
				// picks out its own keys; a JSONException thrown inside it reaches the catch below
				// and the method returns null.
				taxiInfo.parse(object);
				result.setObject(taxiInfo);
			} else {
				result.setErrorObject(new ErrorObject(jsonString));
			}
		} catch (JSONException e) {
			Logger.e(TAG, e.getMessage());
			// As in JSONAboutCompanyExtractor, a parse failure here returns null, so callers must
			// null-check before isOK().
			result = null;
		}
		return result;
	}

}
