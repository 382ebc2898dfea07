/*
 * Holds an HTML body from the text field and shows it in TextActivity.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;
import android.content.Intent;

import com.dalmevio.maller.screens.scannner_content_screeens.TextActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TextContent extends MediaContent {

    private String text;

    public TextContent(JSONObject json) throws JSONException {
        super(json);
        text = json.getString("text");
    }

    @Override
    public void open(Context context) {
        Intent intent = new Intent(context, TextActivity.class);
        intent.putExtra("html_text", text);
        // The "html_text" value sets this case apart from LinkContent, which starts the same
        // activity with content_type "link".
        intent.putExtra("content_type", "html_text");
        context.startActivity(intent);
    }
}
