/*
 * Turns a company search response into an ExtractedObject holding a company list. The raw text is
 * parsed and its status read first. Only an OK status leads on to the count and the "results"
 * array, whose entries each wrap the company fields in a nested "resource" object. A non-OK status
 * stores an ErrorObject built from the raw text instead. Any JSONException is logged and the
 * result is returned as filled so far, so a caller may get a status and count with no list.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JSONFindCompanyExtractor extends BaseExtractor<List<CompanyObject>> {

	private static final String	FIELD_COMPANIES			= "results";
	private static final String	FIELD_RESOURCE			= "resource";
	private static final String	FIELD_COUNT_RESULTS		= "results_count";

	private static final String	FIELD_ID				= "id";
	private static final String	FIELD_NAME				= "name";
	private static final String	FIELD_SHORT_NAME		= "short_name";
	private static final String	FIELD_DESCRIPTION		= "description";
	private static final String	FIELD_COMMENTS_COUNT	= "comments_count";
	private static final String	FIELD_VIEWS_COUNT		= "views_count";
	private static final String	FIELD_LIKES_COUNT		= "likes_count";
	private static final String	FIELD_LEGAL_FORM		= "legal_form";
	private static final String	FIELD_MY_VOTE	= "my_vote";
	private static final String	FIELD_IS_FAVORITE		= "is_favorite";
	private static final String	FIELD_IS_SUBSCRIBED		= "is_subscribed";
	private static final String	FIELD_LOGO				= "logo";
	
	private static final String TAG = JSONFindCompanyExtractor.class.getSimpleName();

	public JSONFindCompanyExtractor(String jsonString) {
		super(jsonString);
	}

	@Override
	public ExtractedObject<List<CompanyObject>> extract() {
		ExtractedObject<List<CompanyObject>> result = new ExtractedObject<List<CompanyObject>>();
		List<CompanyObject> companiesList = new ArrayList<CompanyObject>();
		try {
			JSONObject object = new JSONObject(jsonString);

			// The status must be set first because isOK() on the next line reads it; count and
			// array are only read on the OK branch.
			result.setStatus(getStatus(object));
			if (result.isOK()) {
				result.setCount(getCount(object));
				JSONArray jsonArr = object.getJSONArray(FIELD_COMPANIES);

				for (int i = 0; i < jsonArr.length(); i++) {
					// Every array element must carry a "resource" object; getJSONObject throws if
					// one lacks it, and the catch below then abandons the remaining elements too.
					JSONObject companyObject = jsonArr.getJSONObject(i).getJSONObject(FIELD_RESOURCE);
					
					Logger.v(TAG, "length " + jsonArr.length());
					Logger.v(TAG, "company " + companyObject);

					// fields
					String id = getValue(companyObject, FIELD_ID);
					String name = getValue(companyObject, FIELD_NAME);
					// The short name lives inside the nested "legal_form" object, so a company
					// without that object throws and ends the whole extraction.
					String shortName = getValue(companyObject.getJSONObject(FIELD_LEGAL_FORM), FIELD_SHORT_NAME);
					String description = getValue(companyObject, FIELD_DESCRIPTION);
					// getBoolean throws when is_favorite or is_subscribed is absent or not a
					// boolean, unlike my_vote below.
					boolean isFav = companyObject.getBoolean(FIELD_IS_FAVORITE);
					boolean isSub = companyObject.getBoolean(FIELD_IS_SUBSCRIBED);
					boolean myVote = false;
					// isNull is true for both a missing key and an explicit JSON null, so either
					// case keeps the false default rather than letting getBoolean throw.
					if (!companyObject.isNull(FIELD_MY_VOTE)) {
						myVote = companyObject.getBoolean(FIELD_MY_VOTE);
					}
					String logo = getValue(companyObject, FIELD_LOGO);
				}

				result.setObject(companiesList);

			} else {
				result.setErrorObject(new ErrorObject(jsonString));
			}
		} catch (JSONException je) {
			Logger.e(TAG, je);
		}

		return result;
	}

}
