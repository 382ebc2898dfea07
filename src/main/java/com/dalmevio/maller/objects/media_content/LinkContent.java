/*
 * Holds a link and opens it either in an outside app or in the in-app TextActivity, depending on
 * the link_external flag read at construction.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmevio.maller.screens.scannner_content_screeens.TextActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkContent extends MediaContent {

    private String link;
    private boolean isExternal;

    public LinkContent(JSONObject json) throws JSONException {
        super(json);
        link = json.getString("link");
        // optBoolean falls back to false when link_external is absent, so links open in
        // TextActivity by default.
        isExternal = json.optBoolean("link_external", false);
    }

    @Override
    public void open(Context context) {
        // External links go to whichever app handles ACTION_VIEW for the parsed URI. Internal
        // links pass the address along with content_type "link".
        if (isExternal) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            context.startActivity(intent);
        } else {
            Intent intent = new Intent(context, TextActivity.class);
            intent.putExtra("content_type", "link");
            intent.putExtra("link_address", link);
            context.startActivity(intent);
        }
    }
}
