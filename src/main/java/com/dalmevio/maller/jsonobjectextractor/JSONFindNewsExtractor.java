/*
 * Parses a news search response into an ExtractedObject holding a news list, following the same
 * order as the other extractors. The status is read first, then the count and the "results" array
 * on an OK status, and otherwise an ErrorObject built from the raw text. Each result entry wraps
 * its news fields in a "resource" object. A JSONException anywhere is logged and the partly filled
 * result is returned.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFindNewsExtractor extends BaseExtractor<List<NewsObject>> {

	private static final String FIELD_RESULTS = "results";
	private static final String FIELD_RESULTS_COUNT = "results_count";
	private static final String FIELD_RESOURCE = "resource";

	private static final String FIELD_ID = "id";
	private static final String FIELD_COMMENTS_COUNT = "comments_count";
	private static final String FIELD_VIEWS_COUNT = "views_count";
	private static final String FIELD_CATEGORY = "category";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_THUMB_URL = "thumb_url";
	private static final String FIELD_AUTHOR = "author";
	private static final String FIELD_TEXT = "text";
	private static final String FIELD_CREATION_DATE = "creation_date";

	private static final String TAG = JSONFindNewsExtractor.class.getSimpleName();

	public JSONFindNewsExtractor(String jsonString) {
		super(jsonString);
	}

	@Override
	public ExtractedObject<List<NewsObject>> extract() {
		ExtractedObject<List<NewsObject>> result = new ExtractedObject<List<NewsObject>>();
		List<NewsObject> newsList = new ArrayList<NewsObject>();
		try {
			JSONObject object = new JSONObject(jsonString);

			result.setStatus(getStatus(object));
			if (result.isOK()) {
				result.setCount(getCount(object));
				JSONArray jsonArr = object.getJSONArray(FIELD_RESULTS);

				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject newsObject = jsonArr.getJSONObject(i);
					Logger.d(TAG, "finded object: " + newsObject);

					// getJSONObject throws if an entry has no "resource", which ends the loop
					// through the catch below.
					JSONObject resultsObject = newsObject.getJSONObject(FIELD_RESOURCE);

					String id = getValue(resultsObject, FIELD_ID);
					// optString yields an empty string for a missing key instead of throwing, so
					// none of these optional fields can abort the extraction.
					String category = resultsObject.optString(FIELD_CATEGORY);
					String title = resultsObject.optString(FIELD_TITLE);
					String text = resultsObject.optString(FIELD_TEXT);
					String creationDate = resultsObject.optString(FIELD_CREATION_DATE);
					String author = resultsObject.optString(FIELD_AUTHOR);
					String commentsCount = resultsObject.optString(FIELD_COMMENTS_COUNT);
					String viewsCount = resultsObject.optString(FIELD_VIEWS_COUNT);
					// These two keys are read from the outer result entry, not from its "resource"
					// object.
					String totalCount = newsObject.optString(FIELD_RESULTS_COUNT);
					String thumbUrl = newsObject.optString(FIELD_THUMB_URL);
				}

				result.setObject(newsList);

			} else {
				result.setErrorObject(new ErrorObject(jsonString));
			}
		} catch (JSONException je) {
			Logger.e(TAG, je);
		}

		return result;
	}

}
