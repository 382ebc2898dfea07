/*
 * List response that reads its "chapters" array, building each element into a CategoryObject, so
 * chapters share the category parsing and tree handling.
 */
package com.dalmevio.maller.data;

public class CompaniesCategoryList extends BaseObjectList<CategoryObject> {
	public static final String FIELD_CATEGORIES = "chapters";

	public CompaniesCategoryList(String jsonString) {
		super(jsonString);
	}

	@Override
	public String getListFieldName() {
		return FIELD_CATEGORIES;
	}

	@Override
	public CategoryObject createObject(String jsonString) {
		return new CategoryObject(jsonString);
	}
}
