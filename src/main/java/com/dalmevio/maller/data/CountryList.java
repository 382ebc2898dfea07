/*
 * Names "countries" as the list field and turns each item's JSON text into an AreaObject for the
 * base list class.
 */
package com.dalmevio.maller.data;

public class CountryList extends BaseObjectList<AreaObject> {

    private static final String TAG = CountryList.class.getSimpleName();

    private static final String FIELD_COUNTRIES = "countries";

    public CountryList(String jsonString) {
        super(jsonString);
    }

    @Override
    public String getListFieldName() {
        return FIELD_COUNTRIES;
    }

    @Override
    public AreaObject createObject(String item) {
        return new AreaObject(item);
    }

}
