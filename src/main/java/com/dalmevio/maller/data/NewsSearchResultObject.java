/*
 * One news search hit held as four strings: resource id, description, caption and thumbnail URL.
 * parse logs the raw object at debug level and then reads each field with optString. A missing key
 * therefore gives "" instead of an exception, and no parse step here throws for absent data.
 */
package com.dalmevio.maller.data;

import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsSearchResultObject extends BaseDataObject {

    private static final String TAG = NewsSearchResultObject.class.getSimpleName();

    private static final String FIELD_RESOURCE_ID = "resource_id";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_CAPTION = "caption";
    private static final String FIELD_THUMB_URL = "thumb_url";

    private String resourceId;
    private String description;
    private String caption;
    private String thumbUrl;

    public NewsSearchResultObject(String jsonString) {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        Logger.d(TAG, jsonObject.toString());

        this.resourceId = jsonObject.optString(FIELD_RESOURCE_ID);
        this.description = jsonObject.optString(FIELD_DESCRIPTION);
        this.caption = jsonObject.optString(FIELD_CAPTION);
        this.thumbUrl = jsonObject.optString(FIELD_THUMB_URL);
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getDescription() {
        return description;
    }

    public String getCaption() {
        return caption;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

}
