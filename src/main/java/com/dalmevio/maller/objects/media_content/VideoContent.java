/*
 * Parses a content_video object into a Video that holds either a YouTube URL or a media-host file
 * link. It opens YouTube videos in YoutubeVideoActivity. The nested Video class is shared with
 * VideoGalleryContent, which builds one Video per gallery element.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;
import android.content.Intent;

import com.dalmevio.maller.screens.scannner_content_screeens.YoutubeVideoActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoContent extends MediaContent {

    /**
     * Source of a video: VCT_YOUTUBE when the JSON type is "youtube", and VCT_MALLER for any other
     * type value.
     */
    public static enum Type {
        VCT_MALLER,
        VCT_YOUTUBE
    }

    public static class Video {

        private String previewId;
        private Type type;
        private String link;
        private String description;

        public Video(JSONObject data) throws JSONException {
            // photo, type and description are required in both branches. previewId keeps the photo
            // value exactly as given.
            this.previewId = data.getString("photo");

            // Only the exact string "youtube" selects the url field. For example, type "Youtube"
            // or "mp4" takes the else branch and needs original_file instead.
            if (data.getString("type").equals("youtube")) {
                type = Type.VCT_YOUTUBE;
                link = data.getString("url");
            } else {
                type = Type.VCT_MALLER;
                link = String.format("http://media-host.example/%s/", data.getString("original_file"));
            }

            description = data.getString("description");
        }

        public String getPreviewId() {
            return previewId;
        }

        public String getLink() {
            return link;
        }

        public Type getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }
    }

    private Video video;

    public VideoContent(JSONObject json) throws JSONException {
        super(json);
        JSONObject vc = json.getJSONObject("content_video");
        video = new Video(vc);
    }

    @Override
    public void open(Context context) {
        // The enclosing class reads the nested class's private type field directly, which Java
        // allows. YouTube videos hand their URL to YoutubeVideoActivity.
        if (video.type == Type.VCT_YOUTUBE) {
            Intent intent = new Intent(context, YoutubeVideoActivity.class);
            intent.putExtra("video_url", video.getLink());
            context.startActivity(intent);
        }
    }
}
