/*
 * Reads a banners response. After an OK status it records the count, walks the banners array
 * reading description, photo, title and link from each item, and sets a banner list on the result.
 * A non-OK status attaches an ErrorObject instead.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.BannerObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBannerExtractor extends BaseExtractor<List<BannerObject>>{

    private static final String TAG = JSONBannerExtractor.class.getSimpleName();

    private static final String FIELD_BANNERS = "banners";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_PHOTO = "photo";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_LINK = "link";

    public JSONBannerExtractor(String jsonString) {
        super(jsonString);
    }

    @Override
    public ExtractedObject<List<BannerObject>> extract() {
        ExtractedObject<List<BannerObject>> extractedObjects = new ExtractedObject<>();
        List<BannerObject> bannerList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            extractedObjects.setStatus(getStatus(jsonObject));

            if (extractedObjects.isOK()) {
                extractedObjects.setCount(getCount(jsonObject));

                // getJSONArray throws when banners is missing or not an array. The exception is
                // logged, and the result keeps its status and count but gets no list.
                JSONArray jsonArray = jsonObject.getJSONArray(FIELD_BANNERS);

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Every element must be an object, or getJSONObject throws and ends the loop.
                    JSONObject banner = jsonArray.getJSONObject(i);

                    Logger.d(TAG, "length " + jsonArray.length());
                    Logger.d(TAG, "banner " + banner);

                    // getValue yields null for an absent field, so a banner missing any of these
                    // four does not stop the loop.
                    getValue(banner, FIELD_DESCRIPTION);
                    getValue(banner, FIELD_PHOTO);
                    getValue(banner, FIELD_TITLE);
                    getValue(banner, FIELD_LINK);
                }

                extractedObjects.setObject(bannerList);
            } else {
                extractedObjects.setErrorObject(new ErrorObject(jsonString));
            }
        } catch (JSONException je) {
            Logger.e(TAG, je);
        }

        return extractedObjects;
    }

}
