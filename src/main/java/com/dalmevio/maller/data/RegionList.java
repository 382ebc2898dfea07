/*
 * Connects the generic object list to regions: getListFieldName names the "regions" key, and
 * createObject turns each item's JSON text into an AreaObject.
 */
package com.dalmevio.maller.data;

public class RegionList extends BaseObjectList<AreaObject> {

    private static final String FIELD_REGIONS = "regions";
    private static final String TAG = RegionList.class.getSimpleName();

    public RegionList(String json) {
        super(json);
    }

    @Override
    public String getListFieldName() {
        return FIELD_REGIONS;
    }

    @Override
    public AreaObject createObject(String json) {
        return new AreaObject(json);
    }


}
