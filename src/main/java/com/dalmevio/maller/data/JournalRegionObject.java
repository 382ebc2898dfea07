/*
 * An area whose display name is the capital city's name from its nested location. parse replaces
 * the area parsing without calling it, so JSON sets only location and name. The two-argument
 * constructor assigns the inherited id and name directly.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JournalRegionObject extends AreaObject implements Parcelable {

    private static final String TAG = JournalRegionObject.class.getSimpleName();

    private static final String FIELD_LOCATION = "location";

    private LocationObject location;

    public JournalRegionObject(String jsonString) {
        super(jsonString);
    }

    public JournalRegionObject(String id, String name) {
        super("");
        this.id = id;
        this.name = name;
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        // get throws JSONException when location is missing.
        location = new LocationObject(jsonObject.get(FIELD_LOCATION).toString());
        name = getNameFromLocation();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Falls back to "" when there is no location or the location had no capital.
     */
    private String getNameFromLocation() {
        if (location != null) {
            AreaObject capital = location.getCity();
            if (capital != null) {
                return capital.getName();
            }
        }
        return "";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

}
