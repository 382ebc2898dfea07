package com.dalmevio.maller.adapters;

import android.content.Context;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.NewsObject;

import java.util.List;

/**
 * News tiles for a grid: the news item's preview photo (or its first photo) above its title.
 */
public class NewsGridViewAdapter extends GridTileAdapter<NewsObject> {

    public NewsGridViewAdapter(Context context, int resource, List<NewsObject> objects) {
        super(context, resource, objects, R.drawable.photo_stub);
    }

    @Override
    protected String getTitle(NewsObject news) {
        return news.getTitle();
    }

    @Override
    protected String getPhotoId(NewsObject news) {
        String photoId = news.getPreviewPhotoId();
        // Null, empty or the text "null" falls back to getPhotoId(), which GridTileAdapter checks
        // the same way.
        return photoId == null || photoId.length() == 0 || "null".equals(photoId) ? news.getPhotoId() : photoId;
    }
}
