/*
 * List response whose "categories" array is parsed element by element into CategoryObject items.
 */
package com.dalmevio.maller.data;

public class CategoryList extends BaseObjectList<CategoryObject> {
	public static final String FIELD_CATEGORIES = "categories";

	public CategoryList(String jsonString) {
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
