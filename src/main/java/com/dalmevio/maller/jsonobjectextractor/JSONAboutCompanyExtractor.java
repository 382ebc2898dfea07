/*
 * Reads a single-company response after checking its status. On OK it records the count and then
 * reads id, name, description, the favourite, subscription and vote flags, logo, phones,
 * locations, e-mails and web addresses in turn. A non-OK status attaches an ErrorObject. Unlike
 * the other extractors here, any JSONException makes extract() return null rather than a partly
 * filled result.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.CompanyObject;
import com.dalmevio.maller.data.LocationObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JSONAboutCompanyExtractor extends BaseExtractor<CompanyObject> {

    private static final String TAG = JSONAboutCompanyExtractor.class.getSimpleName();

    public JSONAboutCompanyExtractor(String jsonString) {
        super(jsonString);
        Logger.d(TAG, "jsonString: "+jsonString);
    }

    @Override
    public ExtractedObject<CompanyObject> extract() {
        ExtractedObject<CompanyObject> extractedObject = new ExtractedObject<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Logger.d(TAG, "company: "+jsonObject);

            extractedObject.setStatus(getStatus(jsonObject));

            if (extractedObject.isOK()) {
                extractedObject.setCount(getCount(jsonObject));

                getValue(jsonObject, FIELD_id);
                getValue(jsonObject, FIELD_name);
                getValue(jsonObject, FIELD_description);

                // getBoolean throws when is_favorite or is_subscribed is absent or not a boolean,
                // and extraction then ends with null.
                jsonObject.getBoolean(FIELD_is_favorite);

                jsonObject.getBoolean(FIELD_is_subscribed);

                // isNull is true both for a missing my_vote and for a JSON null, so the field is
                // read only when it holds a value.
                if (!jsonObject.isNull(FIELD_my_vote)) {
                    jsonObject.getBoolean(FIELD_my_vote);
                }

                getValue(jsonObject, FIELD_logo);

                // The same isNull guard lets phones, locations, emails and web be absent or null
                // without failing.
                if (!jsonObject.isNull(FIELD_phones)) {
                    JSONArray jsonArray = jsonObject.getJSONArray(FIELD_phones);

                    ArrayList<String> phones = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each phone entry must be an object whose reprs array has at least three
                        // items; the item at index 2 is taken as the phone text.
                        String phone = jsonArray.getJSONObject(i).getJSONArray("reprs").getString(2);
                        phones.add(phone);
                    }

                }

                if (!jsonObject.isNull(FIELD_locations)) {
                    JSONArray jsonArray = jsonObject.getJSONArray(FIELD_locations);
                    ArrayList<LocationObject> locations = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each location element is handed to LocationObject as its JSON text,
                        // whatever its type.
                        LocationObject location = new LocationObject(jsonArray.get(i).toString());
                        locations.add(location);
                    }

                }

                if (!jsonObject.isNull(FIELD_emails)) {
                    JSONArray jsonArray = jsonObject.getJSONArray(FIELD_emails);

                    ArrayList<String> emails = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each e-mail entry must be an object with an email field; a bare string
                        // element throws.
                        String email = jsonArray.getJSONObject(i).getString("email");
                        emails.add(email);
                    }
                }

                if (!jsonObject.isNull(FIELD_web)) {
                    // "web" may be a single string or an array of strings
                    JSONArray jsonArray = jsonObject.optJSONArray(FIELD_web);
                    ArrayList<String> websites = new ArrayList<>();
                    // optJSONArray returns null when web is not an array, so a single string, e.g.
                    // "web":"x", becomes a one-item list.
                    if (jsonArray == null) {
                        websites.add(jsonObject.getString(FIELD_web));
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String web = jsonArray.getString(i);
                            websites.add(web);
                        }
                    }

                }
            } else {
                extractedObject.setErrorObject(new ErrorObject(jsonString));
            }
        } catch (JSONException e) {
            Logger.e(TAG, e.getMessage());
            // Callers receive null, not a partial object, on any JSON failure.
            extractedObject = null;
        }

        return extractedObject;
    }

    private static final String FIELD_id = "id";
    private static final String FIELD_CITY = "city_id";
    private static final String FIELD_name = "name";
    private static final String FIELD_description = "description";
    private static final String FIELD_is_favorite = "is_favorite";
    private static final String FIELD_is_subscribed = "is_subscribed";
    private static final String FIELD_LEGAL_FORM = "legal_form";
    private static final String FIELD_SHORT_NAME = "short_name";
    private static final String FIELD_VIEWS_COUNT = "views_count";
    private static final String FIELD_LIKES_COUNT = "likes_count";
    private static final String FIELD_COMMENTS_COUNT = "comments_count";
    private static final String FIELD_my_vote = "my_vote";
    private static final String FIELD_logo = "logo";
    private static final String FIELD_phones = "phones";
    private static final String FIELD_locations = "locations";
    private static final String FIELD_emails = "emails";
    private static final String FIELD_web = "web";

}
