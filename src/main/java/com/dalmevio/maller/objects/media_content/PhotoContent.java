/*
 * Holds one photo reference read from content_photo and opens it in PictureActivity.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;
import android.content.Intent;

import com.dalmevio.maller.screens.scannner_content_screeens.PictureActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoContent extends MediaContent {
    private String photoLink;

    public PhotoContent(JSONObject json) throws JSONException {
        super(json);
        photoLink = json.getString("content_photo");
    }

    @Override
    public void open(Context context) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.putExtra("current_item", photoLink);
        // The photo is passed both as current_item and as a one-element image_list. This way a
        // single photo uses the same extras as a list of photos.
        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(photoLink);
        intent.putExtra("image_list", imageList);
        context.startActivity(intent);
    }
}
