/*
 * Parses a location object. It reads the id, an optional capital rebuilt as an AreaObject from its
 * JSON text, the id nested inside a city object, and the repr text as description.
 * JournalRegionObject takes its name from the capital read here.
 */
package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationObject extends BaseDataObject {

    private static final String TAG = LocationObject.class.getSimpleName();
    private static final String FIELD_ID = "id";
    private static final String FIELD_CITY = "city";
    private static final String FIELD_REPR = "repr";
    private static final String FIELD_CAPITAL = "capital";

    private String id;
    private String cityId;
    private String description;
    private AreaObject city;

    public LocationObject(String jsonString) {
        super(jsonString);
    }

    @Override
    public void parse(JSONObject object) throws JSONException {

        id = object.optString(FIELD_ID);
        // city stays null when there is no capital key.
        if (object.has(FIELD_CAPITAL)) {
            city = new AreaObject(object.get(FIELD_CAPITAL).toString());
        }
        if (object.has(FIELD_CITY)) {
            // city must be an object here, because getJSONObject throws otherwise. cityId stays
            // null when the key is absent and becomes "" when the object has no id.
            cityId = object.getJSONObject(FIELD_CITY).optString(FIELD_ID);
        }
        description = object.optString(FIELD_REPR);
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public AreaObject getCity() {
        return city;
    }
}
