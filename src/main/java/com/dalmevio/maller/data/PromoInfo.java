/*
 * Holds the promo balance, read as a string from the "balance" key. optString makes a missing key
 * an empty string rather than null.
 */
package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoInfo extends BaseDataObject {

    private String balance;


    public PromoInfo(String json) {
        super(json);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        balance = jsonObject.optString("balance");
    }


    public String getBalance() {
        return balance;
    }
}
