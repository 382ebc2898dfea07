/*
 * Reads the "notifications" array through the base list, then the count of new notifications from
 * count_new. The base parse runs first, so the items exist before the count is read. getNewCount
 * reports the count from the response, not the size of the list.
 */
package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents list of notifications
 */
public class NotificationList extends BaseObjectList<NotificationObject> {

    private static final String TAG = NotificationList.class.getSimpleName();

    private static final String FIELD_NOTIFICATIONS = "notifications";
    private static final String FIELD_NEW_COUNT = "count_new";

    private int newCount;

    public NotificationList(String jsonString) {
        super(jsonString);
    }

    @Override
    public String getListFieldName() {
        return FIELD_NOTIFICATIONS;
    }

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        super.parse(jsonObject);

        // getInt throws when count_new is absent: the list read above stays and newCount stays 0.
        this.newCount = jsonObject.getInt(FIELD_NEW_COUNT);
    }

    @Override
    public NotificationObject createObject(String item) {
        return new NotificationObject(item);
    }

    public int getNewCount() {
        return newCount;
    }

}
