/*
 * Search response whose "results" array holds wrapper objects; each item is built from the
 * wrapper's "resource" value.
 */
package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CompaniesSearchResultList extends BaseObjectList<CompanyObject> {

	private static final String FIELD_COMPANIES = "results";
	private static final String FIELD_RESOURCE = "resource";

	public CompaniesSearchResultList(String jsonString) {
		super(jsonString);
	}

	@Override
	public String getListFieldName() {
		return FIELD_COMPANIES;
	}

	@Override
	public CompanyObject createObject(String jsonString) {
		// If an element is not an object or has no resource, the exception is printed and null is
		// returned, which the base parse still adds to the list.
		CompanyObject companyObject = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			companyObject = new CompanyObject(jsonObject.getString(FIELD_RESOURCE));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return companyObject;
	}

}
