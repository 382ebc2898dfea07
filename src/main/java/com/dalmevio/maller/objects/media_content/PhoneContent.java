/*
 * Holds a phone number and opens the dialer prefilled with it.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneContent extends MediaContent {
    private String phone;

    public PhoneContent(JSONObject json) throws JSONException {
        super(json);
        phone = json.getString("phone");
    }

    @Override
    public void open(Context context) {
        // Keeps only digits, '+' and '|'. For example, "+7 (900) 123-45-67" becomes
        // "tel:+79001234567", which is logged at error level before the dialer opens.
        String u = "tel:" + phone.replaceAll("[^0-9|\\+]", "");
        Log.e(getClass().getCanonicalName(), u);

        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(u));
        context.startActivity(callIntent);
    }
}
