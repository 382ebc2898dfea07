/*
 * Reads the "news" array through the base list. It then stores the response's total count, which
 * can exceed the number of items in one page.
 */
package com.dalmevio.maller.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents list of news. Adds the total "count" from the response to the base list parsing.
 */
public class NewsList extends BaseObjectList<NewsObject> {

    private static final String TAG = NewsList.class.getSimpleName();

    private int count;
    private boolean onlyPreview;

    public NewsList(String jsonString) {
        this(jsonString, false);
    }

    public NewsList(String jsonString, boolean onlyPreview) {
        super(jsonString);
        this.onlyPreview = onlyPreview;
    }

    @Override
    public void parse(JSONObject jsonObject) throws JSONException {
        // The base parse runs first, so the items are in place before the count is read. If it
        // throws, the count is not read.
        super.parse(jsonObject);

        // optInt gives 0 when the count key is absent or not numeric.
        this.count = jsonObject.optInt(FIELD_COUNT);
    }

    @Override
    public String getListFieldName() {
        return "news";
    }

    @Override
    public NewsObject createObject(String item) {
        return new NewsObject(item);
    }

    @Override
    public int getCount() {
        return count;
    }

}
