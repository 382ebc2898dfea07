/*
 * Parses a news feed response whose items sit directly in a "news" array, without the "resource"
 * wrapper used by the search response. The status is read first, then the count and array when it
 * is OK, and otherwise an ErrorObject built from the raw text. Each item's category is flattened
 * into one string from its parent's name and its own. A JSONException is logged and the partly
 * filled result is returned.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONNewsExtractor extends BaseExtractor<List<NewsObject>> {

	private static final String FIELD_NEWS = "news";

	private static final String FIELD_ID = "id";
	private static final String FIELD_CATEGORY = "category";
	private static final String FIELD_CATEGORY_NAME = "name";
	private static final String FIELD_PARANT = "parent";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_PREVIEW_PHOTO = "preview_photo";
	private static final String FIELD_VIEWS_COUNT = "views_count";
	private static final String FIELD_AUTHOR = "author";
	private static final String FIELD_TEXT = "text";
	private static final String FIELD_CREATION_DATE = "creation_date";
	private static final String FIELD_COMMENTS_COUNT = "comments_count";

	private static final String	TAG					= JSONNewsExtractor.class.getSimpleName();

	public JSONNewsExtractor(String jsonString) {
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
				JSONArray jsonArr = object.getJSONArray(FIELD_NEWS);

				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject newsObject = jsonArr.getJSONObject(i);
					Logger.d(TAG, "length " + jsonArr.length());

					String id = getValue(newsObject, FIELD_ID);
					// category and its nested parent object are both required; getJSONObject and
					// getString throw if either is absent, which ends the whole extraction.
					JSONObject categoryJSON = newsObject.getJSONObject(FIELD_CATEGORY);
					String categoryId = categoryJSON.getString(FIELD_ID);
					JSONObject parentJSON = categoryJSON.getJSONObject(FIELD_PARANT);
					String parentName = parentJSON.getString(FIELD_CATEGORY_NAME);
					String categoryName = categoryJSON.getString(FIELD_CATEGORY_NAME);
					// For example, a parent named "City" and a category named "Sport" give "City /
					// Sport".
					String category = parentName +" / "+ categoryName;
					String title = getValue(newsObject, FIELD_TITLE);
					String text = getValue(newsObject, FIELD_TEXT);
					String creationDate = getValue(newsObject, FIELD_CREATION_DATE);
					String author = getValue(newsObject, FIELD_AUTHOR);
					String commentsCount = getValue(newsObject, FIELD_COMMENTS_COUNT);
					String viewsCount = getValue(newsObject, FIELD_VIEWS_COUNT);
					String thumbUrl = getValue(newsObject, FIELD_PREVIEW_PHOTO);
					String count = getValue(newsObject, FIELD_COUNT);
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
