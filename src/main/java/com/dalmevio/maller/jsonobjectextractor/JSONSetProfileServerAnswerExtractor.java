/*
 * Handles the server's answer to a profile update by reading its status. The count is recorded on
 * OK, and otherwise an ErrorObject built from the raw text is stored. Parse failures are logged
 * and the result is returned as filled so far.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.ProfileObject;
import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONSetProfileServerAnswerExtractor extends BaseExtractor<ProfileObject> {

    private static final String TAG = JSONSetProfileServerAnswerExtractor.class.getSimpleName();

    private static final String FIELD_HASH = "hash";

    public JSONSetProfileServerAnswerExtractor(String jsonString) {
        super(jsonString);
    }

    @Override
    public ExtractedObject<ProfileObject> extract() {
        ExtractedObject<ProfileObject> result = new ExtractedObject<>();
        try {
        	// The raw answer is logged before parsing, so even text that fails to parse still
        	// shows up in the debug log.
        	Logger.d(TAG, jsonString);
            JSONObject object = new JSONObject(jsonString);
            result.setStatus(getStatus(object));
            if (result.isOK()) {
                // The success path records only the count from the answer.
                result.setCount(getCount(object));
            } else {
                result.setErrorObject(new ErrorObject(jsonString));
            }
        } catch (JSONException je) {
            Logger.e(getClass().getSimpleName(), je);
        }
        return result;
    }
}
