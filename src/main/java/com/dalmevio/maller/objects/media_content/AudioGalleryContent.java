/*
 * Parses the content_audio_gallery array into a list of AudioContent.Audio items, one per array
 * element, in array order.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioGalleryContent extends MediaContent {
    private List<AudioContent.Audio> audios = new ArrayList<>();

    public AudioGalleryContent(JSONObject json) throws JSONException {
        super(json);
        JSONArray gallery = json.getJSONArray("content_audio_gallery");

        // Any element without original_file or title throws JSONException, and the whole entry
        // fails to build.
        for (int i = 0; i < gallery.length(); i++) {
            JSONObject data = gallery.getJSONObject(i);
            audios.add(new AudioContent.Audio(data));
        }
    }

    @Override
    public void open(Context context) {

    }
}
