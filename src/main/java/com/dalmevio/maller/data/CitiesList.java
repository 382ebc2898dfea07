/*
 * List response whose "cities" array is parsed into AreaObject items; the list stays null when
 * that array is absent.
 */
package com.dalmevio.maller.data;

public class CitiesList extends BaseObjectList<AreaObject> {
	@SuppressWarnings("unused")
	private static final String TAG = CitiesList.class.getSimpleName();

	private static final String FIELD_CITIES = "cities";

	// constructors

	public CitiesList(String jsonString) {
		super(jsonString);
	}

	// parse object

	@Override
	public String getListFieldName() {
		return FIELD_CITIES;
	}

	@Override
	public AreaObject createObject(String jsonString) {
		return new AreaObject(jsonString);
	}
}
