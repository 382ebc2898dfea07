/*
 * Builds a single audio item from the nested content_audio object and opens it by starting
 * AudioActivity with the audio's link and title as extras.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;
import android.content.Intent;

import com.dalmevio.maller.screens.scannner_content_screeens.AudioActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioContent extends MediaContent {

    /**
     * Holds the playable link and title of one audio file. AudioGalleryContent reuses it for each
     * element of its gallery array.
     */
    public static class Audio {
        private String link;
        private String title;

        public Audio(JSONObject data) throws JSONException {
            // The link is built by inserting the original_file value into a fixed media-host URL
            // template. A missing original_file or title throws JSONException.
            this.link = String.format("http://media-host.example/%s/", data.getString("original_file"));
            this.title = data.getString("title");
        }

        public String getTitle() {
            return title;
        }

        public String getLink() {
            return link;
        }
    }

    private Audio audio;

    public AudioContent(JSONObject json) throws JSONException {
        super(json);
        JSONObject mc = json.getJSONObject("content_audio");
        audio = new Audio(mc);
    }

    @Override
    public void open(Context context) {
        Intent intent = new Intent(context, AudioActivity.class);
        intent.putExtra("audio_link", audio.getLink());
        intent.putExtra("audio_title", audio.getTitle());
        context.startActivity(intent);
    }
}
