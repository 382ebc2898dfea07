/*
 * Holds a session hash read from the "hash" key of a JSON response through the base class helper
 * getValue. It can also be passed as a Parcel, where the hash follows the base class data.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionHash extends BaseDataObject {

    private String hash;

    private static final String FIELD_HASH = "hash";


    /**
     * The hash is read after the base data, in the same order writeToParcel writes it.
     */
    public SessionHash(Parcel parcel) {
        super(parcel);
        hash = parcel.readString();
    }

    public SessionHash(String json) {
        super(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written as is, so a null hash is read back as null rather than as the text "null".
        dest.writeString(hash);
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        hash = getValue(jsonObject, FIELD_HASH);
    }


    public static final Parcelable.Creator<SessionHash> CREATOR = new Creator<SessionHash>() {


        @Override
        public SessionHash createFromParcel(Parcel source) {
            return new SessionHash(source);
        }

        @Override
        public SessionHash[] newArray(int size) {
            return new SessionHash[size];
        }
    };
}
