/*
 * A generic ArrayAdapter that draws each item as a grid tile. Subclasses supply only the title and
 * the photo id, through getTitle and getPhotoId. getView inflates the layout passed to the
 * constructor once per new view and caches its two children in a ViewHolder tag. It then fills
 * them for the item at the given position. Photos load through Universal Image Loader with the
 * stub drawable that the subclass passes in.
 */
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

import java.util.List;

/**
 * Tiles for a grid: a photo above a title. The layout passed in must hold an ImageView "image" and
 * a TextView "title" (item_grid_image).
 */
public abstract class GridTileAdapter<T> extends ArrayAdapter<T> {

    /**
     * Caches the tile's child views so that a recycled tile skips findViewById.
     */
    static class ViewHolder {
        ImageView image;
        TextView title;
    }

    private final int resource;
    private final LayoutInflater inflater;
    private final DisplayImageOptions options;

    public GridTileAdapter(Context context, int resource, List<T> objects, int stub) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        // The caller's stub shows while loading, for a null URI and on failure.
        options = new DisplayImageOptions.Builder().showImageOnLoading(stub)
                .showImageForEmptyUri(stub).showImageOnFail(stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500)).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    protected abstract String getTitle(T item);

    /**
     * @return the id of the tile's photo, or null or "" when it has none
     */
    protected abstract String getPhotoId(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a newly inflated tile gets a new holder. A recycled tile must already carry, in its
        // tag, the holder set here.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        T item = getItem(position);
        holder.title.setText(getTitle(item));
        String photoId = getPhotoId(item);
        // A null, empty or "null" photo id gives a null URI and so the stub. Any other id goes
        // into the image server URL, so id "7" becomes API_GET_IMAGE_URL + "7/?orig=true".
        String imageUri = photoId == null || photoId.length() == 0 || "null".equals(photoId) ? null
                : Constants.API_GET_IMAGE_URL + photoId + "/?orig=true";
        // This runs on every bind, with a null URI too, so a recycled tile gets the stub instead
        // of the photo it showed before.
        ImageLoader.getInstance().displayImage(imageUri, holder.image, options);
        return convertView;
    }
}
