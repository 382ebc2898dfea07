/*
 * Base type for every scanned content item. It reads the shared content_type and name fields, and
 * its static extractContent turns a server response into a list of concrete subclasses. Each
 * subclass calls this constructor first, then parses its own fields. Each subclass then presents
 * itself through open(Context), usually by starting an activity with extras.
 */
package com.dalmevio.maller.objects.media_content;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MediaContent {
    private String type;
    private String menuName;

    /**
     * Both fields are required: getString throws JSONException when content_type or name is
     * missing.
     */
    public MediaContent(JSONObject data) throws JSONException {
        this.type = data.getString("content_type");
        this.menuName = data.getString("name");
    }

    public String getType() {
        return type;
    }

    public String getMenuName() {
        return menuName;
    }

    public abstract void open(Context context);

    /**
     * Returns items in the order of the contents array. A status other than "200" throws
     * InstantiationException. A JSONException from any single entry aborts the whole list rather
     * than skipping that entry.
     */
    public static List<MediaContent> extractContent(JSONObject data) throws JSONException, InstantiationException {
        List<MediaContent> contents = new ArrayList<>();

        String status = data.getString("status");
        // The check is an exact string comparison against "200".
        if (status.equals("200")) {
            JSONArray arrayList = data.getJSONArray("contents");
            for (int i = 0; i < arrayList.length(); i++) {
                JSONObject o = arrayList.getJSONObject(i);
                String contentType = o.getString("content_type");
                MediaContent mc = null;

                if (contentType.equals("text")) {
                    mc = new TextContent(o);
                } else if (contentType.equals("link")) {
                    mc = new LinkContent(o);
                } else if (contentType.equals("photo")) {
                    mc = new PhotoContent(o);
                } else if (contentType.equals("photo-gallery")) {
                    mc = new PhotoGalleryContent(o);
                } else if (contentType.equals("video")) {
                    mc = new VideoContent(o);
                } else if (contentType.equals("video-gallery")) {
                    mc = new VideoGalleryContent(o);
                } else if (contentType.equals("audio")) {
                    mc = new AudioContent(o);
                } else if (contentType.equals("audio-gallery")) {
                    mc = new AudioGalleryContent(o);
                } else if (contentType.equals("phone")) {
                    mc = new PhoneContent(o);
                }

                if (mc != null) {
                    contents.add(mc);
                }
            }
        } else {
            throw new InstantiationException("Объект не существует");
        }
        return contents;
    }
}
