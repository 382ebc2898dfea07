/*
 * Adapts a list of news items into clickable rows showing title, author, formatted date, an
 * optional photo, and view and comment counts. An inProgress flag decides what an empty list
 * shows: nothing while loading, otherwise a single empty-state row. The constructor and add()
 * clear the flag, and clear() sets it. Tapping a row opens a news details screen, through the
 * hosting MainActivity, for the item last bound to that row.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.dalmevio.maller.MainActivity;
import com.dalmevio.maller.R;
import com.dalmevio.maller.data.NewsObject;
import com.dalmevio.maller.managers.ImageCache;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.screens.NewsDetailsScreen;
import com.dalmevio.maller.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class JournalNewsArrayAdapter extends ArrayAdapter<NewsObject> implements View.OnClickListener {

    public static final int NORMAL_TYPE = 2;
    public static final int EMPTY_TYPE = 1;

    private static final String TAG = JournalNewsArrayAdapter.class.getSimpleName();

    static class ViewHolder {
        TextView newsHeaderText;
        TextView newsSubheaderName;
        TextView newsSubheaderTime;

        ImageView image;
        View imageContainer;
        TextView viewsNumber;
        TextView commentsNumber;

        NewsObject news;
    }

    private LayoutInflater inflater;
    private DisplayImageOptions options;

    private ImageCache imageCache = ImageCache.getInstance();

    /**
     * True between clear() and the next add(). While it is true, an empty adapter reports zero
     * rows instead of the placeholder.
     */
    private boolean inProgress = true;

    public JournalNewsArrayAdapter(Context context, int resource, List<NewsObject> objects) {
        super(context, resource, objects);

        inflater = LayoutInflater.from(context);
        inProgress = false;
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_stub)
                .showImageForEmptyUri(R.drawable.photo_stub).showImageOnFail(R.drawable.photo_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(1000)).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The placeholder is inflated fresh each time and carries no tag, which is how the normal
        // branch tells it apart from a reusable news row.
        if (getItemViewType(position) == EMPTY_TYPE) {
            convertView = inflater.inflate(R.layout.list_view_empty_item, null);
        } else {
            try {
                ViewHolder holder;

                // A null tag catches placeholder views recycled into news rows. The click listener
                // is attached once here and reads the row's current holder at click time.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = inflater.inflate(R.layout.news_journal_item, null);

                    holder = new ViewHolder();
                    holder.newsHeaderText = (TextView) convertView.findViewById(R.id.newsHeaderText);
                    holder.newsSubheaderName = (TextView) convertView.findViewById(R.id.newsSubheaderName);
                    holder.newsSubheaderTime = (TextView) convertView.findViewById(R.id.newsSubheaderTime);
                    holder.image = (ImageView) convertView.findViewById(R.id.image);
                    holder.viewsNumber = (TextView) convertView.findViewById(R.id.viewsNumber);
                    holder.commentsNumber = (TextView) convertView.findViewById(R.id.commentsNumber);
                    holder.imageContainer = convertView.findViewById(R.id.image_container);

                    convertView.setTag(holder);
                    convertView.setOnClickListener(this);
                }

                holder = (ViewHolder) convertView.getTag();

                NewsObject item = getItem(position);
                // Stored so that onClick opens whichever item the row currently shows.
                holder.news = item;
                holder.newsHeaderText.setText(item.getTitle());
                holder.newsSubheaderName.setText(item.getAuthor());
                String date = item.getCreationDate();
                try {
                    // Numeric dates are epoch seconds; for example "86400" becomes 02/01/1970 in
                    // UTC. A non-numeric value is shown as it came.
                    long lDate = Long.parseLong(date);
                    // seconds to milliseconds
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    date = sdf.format(new Date(lDate * 1000));
                } catch (NumberFormatException ex) {
                    // nothing to do
                }
                holder.newsSubheaderTime.setText(date);

                // Rows without a photo id hide the whole image container rather than showing a
                // stub.
                if (item.getPhotoId() == null || item.getPhotoId().length() == 0) {
                    holder.imageContainer.setVisibility(View.GONE);
                } else {
                    holder.imageContainer.setVisibility(View.VISIBLE);
                    String imageUri = "http://shop-portal.example/photo/" + item.getPhotoId() + "/?orig=true";
                    ImageLoader.getInstance().displayImage(imageUri, holder.image, options);
                }

                holder.viewsNumber.setText(item.getViewsCount());
                holder.commentsNumber.setText(item.getCommentsCount());
            } catch (Exception e) {
                // Any binding failure is only logged, and the row keeps whatever content it
                // already had.
                Logger.e(TAG, e);
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Example: after clear() an empty adapter reports 0 rows; once it is no longer in
        // progress, an empty list reports 1 for the placeholder.
        return super.getCount() == 0 && !inProgress ? 1 : super.getCount();
    }

    @Override
    public int getItemViewType(int pos) {
        // The type depends on the whole list, not on pos.
        return super.getCount() == 0 ? EMPTY_TYPE : NORMAL_TYPE;
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // The adapter's context must be a MainActivity, because the details screen is shown
        // through it.
        Bundle bundle = new Bundle();
        bundle.putParcelable("news_object", holder.news);
        BaseFragmentScreen fragment = new NewsDetailsScreen();
        fragment.setArguments(bundle);
        ((MainActivity) getContext()).showScreen(fragment);
    }

    @Override
    public void clear() {
        super.clear();
        // Marks a reload as started, so the empty placeholder stays hidden until items arrive.
        inProgress = true;
    }

    @Override
    public void add(NewsObject object) {
        super.add(object);
        // Only this method and the constructor clear the flag.
        inProgress = false;
    }
}
