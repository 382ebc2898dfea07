/*
 * Base for extractors that turn a JSON response string into an ExtractedObject. A subclass
 * receives the string through this constructor. Its extract() first reads the shared status and
 * count fields with the static helpers here, then reads its own fields.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseExtractor<RESULT> {

    private static final String TAG = BaseExtractor.class.getSimpleName();

    protected String jsonString = null;

    protected static final String FIELD_STATUS = "status";
    protected static final String FIELD_COUNT = "count";

    /**
     * A null string is rejected with a NullPointerException, so every subclass's extract() can
     * parse jsonString without a null check.
     */
    public BaseExtractor(String jsonString) {
        this.jsonString = jsonString;

        if (jsonString == null) {
            throw new NullPointerException();
        }
    }

    /**
     * An absent field gives null instead of the JSONException that getString alone would throw.
     */
    protected static String getValue(JSONObject jsonObject, String fieldName) throws JSONException {
        if (jsonObject.has(fieldName)) {
            return jsonObject.getString(fieldName);
        } else {
            return null;
        }
    }

    protected static String getStatus(JSONObject jsonObject) {
        return jsonObject.optString(FIELD_STATUS);
    }

    /**
     * An absent or empty count gives 0. A non-numeric one, e.g. "12a", is logged and also gives 0.
     */
    protected static int getCount(JSONObject jsonObject) {
        int result = 0;
        String countString = jsonObject.optString(FIELD_COUNT);

        try {
            if (countString.length() > 0) {
                result = Integer.parseInt(countString);
            }
        } catch (NumberFormatException nfe) {
            Logger.e(TAG, nfe.getMessage());
        }

        return result;
    }

    public abstract ExtractedObject<RESULT> extract();

}
