/*
 * Reads the content_photo_gallery array of strings into a list and opens PictureGalleryActivity
 * with that list under the image_id_list extra.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;
import android.content.Intent;

import com.dalmevio.maller.screens.scannner_content_screeens.PictureGalleryActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoGalleryContent extends MediaContent {
    private ArrayList<String> photos = new ArrayList<>();

    public PhotoGalleryContent(JSONObject json) throws JSONException {
        super(json);
        // This local array shadows the photos field, which is why the loop writes to this.photos.
        // Elements are copied in array order.
        JSONArray photos = json.getJSONArray("content_photo_gallery");

        for (int i = 0; i < photos.length(); i++) {
            this.photos.add(photos.getString(i));
        }
    }

    @Override
    public void open(Context context) {
        Intent intent = new Intent(context, PictureGalleryActivity.class);
        intent.putStringArrayListExtra("image_id_list", photos);
        context.startActivity(intent);
    }
}
