/*
 * Holds image metadata (original name, repr, width, height, byte size and id) that arrives nested
 * under a "photo" key in JSON. It can also be rebuilt from a Parcel. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them, after the base class's own data.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoObject extends BaseDataObject {

    private String originalName;
    private String repr;
    private int width;
    private int height;
    private long size;

    private static final String FIELD_ORIGINAL_NAME = "original_name";
    private static final String FIELD_REPR = "repr";
    private static final String FIELD_WIDTH = "width";
    private static final String FIELD_HEIGHT = "height";
    private static final String FIELD_SIZE = "size";





    /**
     * The order is base data, then originalName, repr, width, height and size, matching
     * writeToParcel.
     */
    public PhotoObject(Parcel parcel) {
        super(parcel);
        originalName = parcel.readString();
        repr = parcel.readString();
        width = parcel.readInt();
        height= parcel.readInt();
        size= parcel.readLong();
    }

    public PhotoObject(String json) {
        super(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(originalName);
        dest.writeString(repr);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(size);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        // Reads only the object under "photo", not the top level, so a JSON without it leaves
        // strings null and numbers at zero.
        if(jsonObject != null){
            JSONObject json =  jsonObject.optJSONObject("photo");
            if(json != null) {
                originalName = json.optString(FIELD_ORIGINAL_NAME);
                repr = json.optString(FIELD_REPR);
                width = json.optInt(FIELD_WIDTH);
                height = json.optInt(FIELD_HEIGHT);
                size = json.optLong(FIELD_SIZE);
                // The id also comes from the nested object, not from the outer JSON.
                id = json.optString(FIELD_ID);
            }
        }
    }



    public static final Parcelable.Creator<PhotoObject> CREATOR = new Parcelable.Creator<PhotoObject>() {

        @Override
        public PhotoObject createFromParcel(Parcel source) {
            return new PhotoObject(source);
        }

        @Override
        public PhotoObject[] newArray(int size) {
            return new PhotoObject[size];
        }
    };
}
