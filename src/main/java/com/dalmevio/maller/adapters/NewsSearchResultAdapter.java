/*
 * An ArrayAdapter for news search results with two row types: real results and a single empty row.
 * The inProgress flag, set by clear and reset by add, decides whether an empty list shows that row
 * or nothing at all. Each result row keeps its views and its current result in a ViewHolder tag.
 * The adapter itself is the click listener for every row and reads the result back from the tag.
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
import com.dalmevio.maller.data.NewsSearchResultObject;
import com.dalmevio.maller.screens.BaseFragmentScreen;
import com.dalmevio.maller.screens.NewsDetailsScreen;

import java.util.List;

/**
 * News search results: thumbnail, caption and description. Like JournalNewsArrayAdapter it shows
 * one empty row when there is nothing to show and nothing is loading. A tap on a result opens the
 * news item (loaded by its id) in NewsDetailsScreen.
 */
public class NewsSearchResultAdapter extends ArrayAdapter<NewsSearchResultObject> implements View.OnClickListener {

    /**
     * These are the values getItemViewType returns. They must stay below the 2 that
     * getViewTypeCount reports.
     */
    public static final int NORMAL_TYPE = 0;
    public static final int EMPTY_TYPE = 1;

    static class ViewHolder {
        ImageView thumb;
        TextView caption;
        TextView description;
        /**
         * The result bound most recently, which onClick reads.
         */
        NewsSearchResultObject result;
    }

    private final LayoutInflater inflater;
    private final DisplayImageOptions options;
    /**
     * True from clear until the next add. It starts false, so a new empty adapter shows the empty
     * row.
     */
    private boolean inProgress = false;

    public NewsSearchResultAdapter(Context context, int resource, List<NewsSearchResultObject> objects) {
        super(context, resource, objects);
        inflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_stub)
                .showImageForEmptyUri(R.drawable.photo_stub).showImageOnFail(R.drawable.photo_stub)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(500)).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The empty row has no holder, and a recycled view of this type is returned unchanged.
        if (getItemViewType(position) == EMPTY_TYPE) {
            return convertView != null ? convertView : inflater.inflate(R.layout.list_view_empty_item, parent, false);
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_news_search_result, parent, false);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.searchResultThumb);
            holder.caption = (TextView) convertView.findViewById(R.id.searchResultCaption);
            holder.description = (TextView) convertView.findViewById(R.id.searchResultDescription);
            convertView.setTag(holder);
            // The listener is attached once per inflated row. onClick finds the current result
            // through the tag, so a recycled row needs no new listener.
            convertView.setOnClickListener(this);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NewsSearchResultObject result = getItem(position);
        holder.result = result;
        holder.caption.setText(result.getCaption());
        holder.description.setText(result.getDescription());
        // The description is hidden when it is null or empty.
        holder.description.setVisibility(result.getDescription() == null || result.getDescription().length() == 0
                ? View.GONE : View.VISIBLE);
        String thumbUrl = result.getThumbUrl();
        // An empty thumbnail URL becomes null, so the loader shows the stub.
        ImageLoader.getInstance().displayImage(thumbUrl == null || thumbUrl.length() == 0 ? null : thumbUrl,
                holder.thumb, options);
        return convertView;
    }

    @Override
    public int getCount() {
        // For example, 3 results give 3, no results while not loading give 1 (the empty row), and
        // no results after clear give 0.
        return super.getCount() == 0 && !inProgress ? 1 : super.getCount();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This uses the real count, so position 0 is the empty row only when the list has no
        // results.
        return super.getCount() == 0 ? EMPTY_TYPE : NORMAL_TYPE;
    }

    @Override
    public void clear() {
        super.clear();
        // Set after super.clear so the empty row stays hidden while new results are awaited.
        inProgress = true;
    }

    @Override
    public void add(NewsSearchResultObject object) {
        super.add(object);
        // The first result added ends the loading state.
        inProgress = false;
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        Bundle bundle = new Bundle();
        // The news item is passed only by its resource id, wrapped in a NewsObject under
        // "news_object", for NewsDetailsScreen to load.
        bundle.putParcelable("news_object", new NewsObject(holder.result.getResourceId(), true));
        BaseFragmentScreen fragment = new NewsDetailsScreen();
        // The adapter's context must be a MainActivity, because it is cast to one to show the
        // screen.
        fragment.setArguments(bundle);
        ((MainActivity) getContext()).showScreen(fragment);
    }
}
