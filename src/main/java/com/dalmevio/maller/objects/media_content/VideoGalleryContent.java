/*
 * Parses the content_video_gallery array into VideoContent.Video items, one per element in array
 * order. Each item is YouTube or media-host according to its own type field.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoGalleryContent extends MediaContent {

    private List<VideoContent.Video> videos = new ArrayList<>();

    public VideoGalleryContent(JSONObject json) throws JSONException {
        super(json);
        JSONArray videos = json.getJSONArray("content_video_gallery");

        // A malformed element throws JSONException, and extractContent then fails the whole
        // response.
        for (int i = 0; i < videos.length(); i++) {
            JSONObject data = videos.getJSONObject(i);
            this.videos.add(new VideoContent.Video(data));
        }
    }

    @Override
    public void open(Context context) {

    }
}
