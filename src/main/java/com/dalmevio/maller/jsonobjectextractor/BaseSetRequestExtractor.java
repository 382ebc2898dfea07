/*
 * Reads only the status of a response that carries no payload. An OK status records the count; any
 * other status wraps the whole response in an ErrorObject.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseSetRequestExtractor extends BaseExtractor<Object> {

    public static final String TAG = BaseSetRequestExtractor.class.getSimpleName();

    public BaseSetRequestExtractor(String jsonString) {
        super(jsonString);
    }

    @Override
    public ExtractedObject<Object> extract() {
        ExtractedObject<Object> extractedObject = new ExtractedObject<Object>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            extractedObject.setStatus(getStatus(jsonObject));

            if (extractedObject.isOK() ) {
                extractedObject.setCount(getCount(jsonObject));
            } else {
                extractedObject.setErrorObject(new ErrorObject(jsonString));
            }
        } catch (JSONException je) {
            Logger.e(TAG, je);
        }

        return extractedObject;
    }
}
