/*
 * Reads a list of companies from a positions array. After an OK status it records the count and
 * reads each entry's id, name, legal form short name, description, favourite and subscription
 * flags, vote and logo. A non-OK status attaches an ErrorObject. A JSONException is logged, and
 * the result is returned holding whatever was set before it.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JSONCompanyExtractor extends BaseExtractor<List<CompanyObject>> {

    private static final String TAG = JSONCompanyExtractor.class.getSimpleName();

    public JSONCompanyExtractor(String jsonString) {
        super(jsonString);
    }

    @Override
    public ExtractedObject<List<CompanyObject>> extract() {
        ExtractedObject<List<CompanyObject>> extractedObjects = new ExtractedObject<>();
        List<CompanyObject> companiesList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            extractedObjects.setStatus(getStatus(jsonObject));

            if (extractedObjects.isOK()) {
                extractedObjects.setCount(getCount(jsonObject));

                // The companies sit under positions, and a missing array throws before any list is
                // set on the result.
                JSONArray jsonArray = jsonObject.getJSONArray(FIELD_COMPANIES);

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject company = jsonArray.getJSONObject(i);

                    // Verbose logs show the array length and each company as it is read.
                    Logger.v(TAG, "length " + jsonArray.length());
                    Logger.v(TAG, "company " + company);

                    String id = getValue(company, FIELD_ID);
                    String name = getValue(company, FIELD_NAME);
                    // legal_form must be an object or getJSONObject throws; short_name inside it
                    // may be absent and then comes back as null.
                    JSONObject legalFormObj = company.getJSONObject(FIELD_LEGAL_FORM);
                    String shortName = getValue(legalFormObj, FIELD_SHORT_NAME);
                    // getValue lets id, name, description and logo be absent, giving null rather
                    // than failing.
                    String desc = getValue(company, FIELD_DESCRIPTION);

                    // is_favorite and is_subscribed are required booleans, and either one missing
                    // throws and ends the loop.
                    boolean isFavorite = company.getBoolean(FIELD_IS_FAVORITE);

                    boolean isSubscribed = company.getBoolean(FIELD_IS_SUBSCRIBED);

                    boolean isLiked = false;

                    // my_vote is optional: when it is absent or JSON null, isLiked stays false.
                    if (!company.isNull(FIELD_MY_VOTE)) {
                        isLiked = company.getBoolean(FIELD_MY_VOTE);
                    }

                    String logo = getValue(company, FIELD_LOGO);
                }

                extractedObjects.setObject(companiesList);
            } else {
                extractedObjects.setErrorObject(new ErrorObject(jsonString));
            }
        } catch (JSONException je) {
            // Only logged, so a failure partway leaves the result with its status and count but no
            // company list.
            Logger.e(TAG, je);
        }

        return extractedObjects;
    }

    private static final String FIELD_COMPANIES = "positions";

    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_IS_FAVORITE = "is_favorite";
    private static final String FIELD_IS_SUBSCRIBED = "is_subscribed";
    private static final String FIELD_SHORT_NAME = "short_name";
    private static final String FIELD_VIEWS_COUNT = "views_count";
    private static final String FIELD_LIKES_COUNT = "likes_count";
    private static final String FIELD_COMMENTS_COUNT = "comments_count";
    private static final String FIELD_LEGAL_FORM = "legal_form";

    private static final String FIELD_LOGO = "logo";
    private static final String FIELD_MY_VOTE = "my_vote";

}
