/*
 * Holds the result of checking a registration code: an account id and a temporary hash. Both are
 * read from JSON with the base class helper getValue, or restored from a Parcel. The Parcel
 * constructor reads the two strings in the same order writeToParcel writes them, after the base
 * class data.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationCodeCheck extends BaseDataObject implements Parcelable {

    private String accountId;
    private String temporaryHash;

    private static final String FIELD_ACCOUNT_ID = "account_id";
    private static final String FIELD_TEMPORARY_HASH = "temporary_hash";

    /**
     * The order is base data, then accountId, then temporaryHash, matching writeToParcel.
     */
    public RegistrationCodeCheck(Parcel parcel) {
        super(parcel);
        accountId = parcel.readString();
        temporaryHash = parcel.readString();
    }

    public RegistrationCodeCheck(String json) {
        super(json);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTemporaryHash() {
        return temporaryHash;
    }

    public void setTemporaryHash(String temporaryHash) {
        this.temporaryHash = temporaryHash;
    }

    @Override
    public int describeContents() {
        // Zero means the Parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null field is written as the text "null" because of the appended "", so it does not
        // come back as null after a Parcel round trip.
        dest.writeString(accountId + "");
        dest.writeString(temporaryHash + "");
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        // Both values go through getValue rather than optString, so their handling of absent keys
        // is whatever that helper defines.
        accountId = getValue(jsonObject, FIELD_ACCOUNT_ID);
        temporaryHash = getValue(jsonObject, FIELD_TEMPORARY_HASH);
    }


    /**
     * Rebuilds the object through the Parcel constructor, so it relies on the same field order as
     * writeToParcel.
     */
    public static final Parcelable.Creator<RegistrationCodeCheck> CREATOR = new Creator<RegistrationCodeCheck>() {
        @Override
        public RegistrationCodeCheck createFromParcel(Parcel source) {
            return new RegistrationCodeCheck(source);
        }

        @Override
        public RegistrationCodeCheck[] newArray(int size) {
            return new RegistrationCodeCheck[size];
        }
    };
}
