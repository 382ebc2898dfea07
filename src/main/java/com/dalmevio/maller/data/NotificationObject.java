/*
 * Holds one notification parsed from a JSON object: title, type, read flag, text, link, promo code
 * and a reference to the resource it concerns. The String constructor hands the JSON text to the
 * base class, and parse reads the fields from the resulting JSONObject. Every field except is_new
 * is optional and becomes an empty string when absent. The only derived value is resourceId, which
 * is taken from a nested resource object whose key depends on the resource type.
 */
package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationObject extends BaseDataObject {

    private static final String FIELD_TITLE = "title";
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_IS_NEW = "is_new";
    private static final String FIELD_NOTIFICATION = "notification";
    private static final String FIELD_LINK = "link";
    private static final String FIELD_PROMOCODE = "promocode";
    private static final String FIELD_RESOURCE_TYPE = "resource_type";
    private static final String FIELD_RESOURCE = "resource";
    private static final String FIELD_CREATION_DATE = "creation_date";

    private String title;
    private String type;
    private boolean isNew;
    private String notification;
    private String link;
    private String promocode;
    private String resourceType;
    /**
     * Stays null when the JSON has no resource object, so callers must handle null as well as an
     * empty string.
     */
    private String resourceId;


    public NotificationObject(String json) {
        super(json);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        title = jsonObject.optString(FIELD_TITLE);
        type = jsonObject.optString(FIELD_TYPE);
        // Unlike the other fields this one is required: a missing or non-boolean is_new makes
        // getBoolean throw JSONException out of parse.
        isNew = jsonObject.getBoolean(FIELD_IS_NEW);
        notification = jsonObject.optString(FIELD_NOTIFICATION);
        link = jsonObject.optString(FIELD_LINK);
        promocode = jsonObject.optString(FIELD_PROMOCODE);
        resourceType = jsonObject.optString(FIELD_RESOURCE_TYPE);
        if(resourceType != null) {
            JSONObject resource = jsonObject.optJSONObject(FIELD_RESOURCE);
            if(resource != null) {
                // comment resources keep their target under "resource", the rest under "id"
                String idField = resourceType.equalsIgnoreCase("comment_firm") || resourceType.equalsIgnoreCase("comment_news") ? FIELD_RESOURCE : FIELD_ID;
                resourceId = resource.optString(idField);
            }
        }

    }

    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public boolean isNew() {
        return isNew;
    }

    public String getNotification() {
        return notification;
    }

    public String getLink() {
        return link;
    }

    public String getPromocode() {
        return promocode;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getResourceId() {
        return resourceId;
    }
}
