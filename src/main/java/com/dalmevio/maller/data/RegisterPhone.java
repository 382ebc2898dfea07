/*
 * Holds the answer to a phone registration: the is_new flag and the account id, both kept as
 * strings. It is filled from JSON by parse or restored from a Parcel, whose read order matches
 * writeToParcel.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPhone extends BaseDataObject {

    private String isNew;
    private String accountId;

    public static final String FIELD_IS_NEW = "is_new";
    public static final String FIELD_ACCOUNT_ID = "account_id";



    public RegisterPhone(Parcel parcel) {
        super(parcel);
        // Reads in the order writeToParcel writes: base data, then isNew, then accountId.
        isNew = parcel.readString();
        accountId = parcel.readString();
    }

    public RegisterPhone(String json) {
        super(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appending "" turns a null field into the text "null", so an unparsed object comes back
        // from a Parcel with "null" strings instead of nulls.
        dest.writeString(isNew + "");
        dest.writeString(accountId + "");
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
                // Parsing bypasses setIsNew, so a missing is_new is stored as "" rather than
                // "false".
                isNew = jsonObject.optString(FIELD_IS_NEW);
                accountId = jsonObject.optString(FIELD_ACCOUNT_ID);
    }

    public String getIsNew() {
        return isNew;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setIsNew(String isNew) {
        // Null or empty input becomes "false". For example, setIsNew("") stores "false", while
        // setIsNew("true") keeps "true".
        this.isNew = isNew == null || isNew.length() == 0? "false" : isNew;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }


    public static final Parcelable.Creator<RegisterPhone> CREATOR = new Parcelable.Creator<RegisterPhone>() {

        @Override
        public RegisterPhone createFromParcel(Parcel source) {
            return new RegisterPhone(source);
        }

        @Override
        public RegisterPhone[] newArray(int size) {
            return new RegisterPhone[size];
        }
    };
}
