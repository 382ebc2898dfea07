package com.dalmevio.maller.data;

public class RegionList extends BaseObjectList<AreaObject> {

    private static final String FIELD_REGIONS = "regions";
    /**
     * TAG takes the CommentsList name, so anything logged with it appears under that class.
     */
    private static final String TAG = CommentsList.class.getSimpleName();

    public RegionList(String json) {
        super(json);
    }

    @Override
    public String getListFieldName() {
        // Items are taken from the array under the "regions" key, each turned into an AreaObject.
        return FIELD_REGIONS;
    }

    @Override
    public AreaObject createObject(String json) {
        return new AreaObject(json);
    }


}
