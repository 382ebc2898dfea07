/*
 * List response whose "favorites" array is parsed into CompanyObject items, one per element's JSON
 * text.
 */
package com.dalmevio.maller.data;

public class CompaniesFavoritesList extends BaseObjectList<CompanyObject> {
	public static final String FIELD_COMPANIES = "favorites";

	public CompaniesFavoritesList(String jsonString) {
		super(jsonString);
	}

	@Override
	public String getListFieldName() {
		return FIELD_COMPANIES;
	}

	@Override
	public CompanyObject createObject(String jsonString) {
		return new CompanyObject(jsonString);
	}
}
