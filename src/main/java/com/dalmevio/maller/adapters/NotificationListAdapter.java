/*
 * Binds NotificationObjects to item_notification rows through a ViewHolder. How a row looks
 * depends on isNew: a new notification gets a bold title and section_background, and any other
 * gets a normal title and screen_background.
 */
package com.dalmevio.maller.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalmevio.maller.R;
import com.dalmevio.maller.data.NotificationObject;

import java.util.List;

/**
 * The user's notifications: title and text, unread ones in bold on a highlighted row. It shows the
 * caller's list itself, so the caller adds to that list and calls notifyDataSetChanged.
 */
public class NotificationListAdapter extends ArrayAdapter<NotificationObject> {

    static class ViewHolder {
        TextView title;
        TextView text;
    }

    private final LayoutInflater inflater;

    public NotificationListAdapter(Context context, List<NotificationObject> notifications) {
        // The resource is 0 because getView always inflates item_notification itself and never
        // uses ArrayAdapter's default view.
        super(context, 0, notifications);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_notification, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.notificationTitle);
            holder.text = (TextView) convertView.findViewById(R.id.notificationText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NotificationObject notification = getItem(position);
        holder.title.setText(notification.getTitle());
        // The typeface is set both ways on every bind, so a recycled row that showed a new
        // notification does not stay bold.
        holder.title.setTypeface(null, notification.isNew() ? Typeface.BOLD : Typeface.NORMAL);
        String text = notification.getNotification();
        holder.text.setText(text);
        // A null or empty text hides the text view.
        holder.text.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        // The background is set on every bind for the same reason as the typeface.
        convertView.setBackgroundResource(notification.isNew() ? R.color.section_background : R.color.screen_background);
        return convertView;
    }
}
