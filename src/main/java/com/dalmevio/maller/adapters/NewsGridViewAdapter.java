package com.dalmevio.maller.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalmevio.maller.R;
import com.dalmevio.maller.constants.Constants;
import com.dalmevio.maller.data.NewsObject;

import java.util.List;

/**
 * News tiles for a grid: the news item's preview photo (or its first photo) above its title. The
 * layout passed in must hold an ImageView "image" and a TextView "title" (item_grid_image).
 */
public class NewsGridViewAdapter extends ArrayAdapter<NewsObject> {

    static class ViewHolder {
        ImageView image;
        TextView title;
    }

    private final int resource;
    private final LayoutInflater inflater;
    private final DisplayImageOptions options;

    public NewsGridViewAdapter(Context context, int resource, List<NewsObject> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_stub)
                .showImageForEmptyUri(R.drawable.photo_stub).showImageOnFail(R.drawable.photo_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500)).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NewsObject news = getItem(position);
        holder.title.setText(news.getTitle());
        String photoId = news.getPreviewPhotoId();
        if (photoId == null || photoId.length() == 0 || "null".equals(photoId)) {
            photoId = news.getPhotoId();
        }
        String imageUri = photoId == null || photoId.length() == 0 ? null
                : Constants.API_GET_IMAGE_URL + photoId + "/?orig=true";
        ImageLoader.getInstance().displayImage(imageUri, holder.image, options);
        return convertView;
    }
}
