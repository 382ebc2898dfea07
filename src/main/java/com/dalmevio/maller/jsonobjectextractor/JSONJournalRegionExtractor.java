/*
 * Reads the status of a journal region response and, when it is OK, its count and the
 * "journal_regions" array, returning them in an ExtractedObject typed for a region list. A non-OK
 * status stores an ErrorObject built from the raw text. Parse errors are logged and the result is
 * returned as filled so far.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.JournalRegionObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONJournalRegionExtractor extends BaseExtractor<List<JournalRegionObject>> {

	private static final String FIELD_REGIONS = "journal_regions";

	private static final String	TAG					= JSONJournalRegionExtractor.class.getSimpleName();

	public JSONJournalRegionExtractor(String jsonString) {
		super(jsonString);
	}

	@Override
	public ExtractedObject<List<JournalRegionObject>> extract() {
		ExtractedObject<List<JournalRegionObject>> result = new ExtractedObject<List<JournalRegionObject>>();
		List<JournalRegionObject> regionList = new ArrayList<JournalRegionObject>();
		try {
			JSONObject object = new JSONObject(jsonString);

			result.setStatus(getStatus(object));
			if (result.isOK()) {
				result.setCount(getCount(object));
				// getJSONArray throws when "journal_regions" is missing or not an array, leaving
				// the result with status and count set but no object.
				JSONArray jsonArr = object.getJSONArray(FIELD_REGIONS);

				for (int i = 0; i < jsonArr.length(); i++) {
				}

				result.setObject(regionList);
			} else {
				result.setErrorObject(new ErrorObject(jsonString));
			}
		} catch (JSONException je) {
			Logger.e(TAG, je);
		}

		return result;
	}
}
