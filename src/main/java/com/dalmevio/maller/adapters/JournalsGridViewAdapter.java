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
import com.dalmevio.maller.data.JournalObject;

import java.util.List;

/**
 * Printed journal covers for a grid: the cover photo above "title, №number". The layout passed in
 * must hold an ImageView "image" and a TextView "title" (item_grid_image).
 */
public class JournalsGridViewAdapter extends ArrayAdapter<JournalObject> {

    static class ViewHolder {
        ImageView image;
        TextView title;
    }

    private final int resource;
    private final LayoutInflater inflater;
    private final DisplayImageOptions options;

    public JournalsGridViewAdapter(Context context, int resource, List<JournalObject> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_empty_stub)
                .showImageForEmptyUri(R.drawable.photo_empty_stub).showImageOnFail(R.drawable.photo_empty_stub)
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

        JournalObject journal = getItem(position);
        holder.title.setText(journal.getNumber() > 0
                ? getContext().getString(R.string.journal_number, journal.getTitle(), journal.getNumber())
                : journal.getTitle());
        String photo = journal.getPhoto();
        String imageUri = photo == null || photo.length() == 0 || "null".equals(photo) ? null
                : Constants.API_GET_IMAGE_URL + photo + "/?orig=true";
        ImageLoader.getInstance().displayImage(imageUri, holder.image, options);
        return convertView;
    }
}
