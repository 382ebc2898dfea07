/*
 * Reads a categories response. With an OK status it records the count and reads each category's
 * id, name, parent and childrens list, every one of them required. A non-OK status wraps the
 * response in an ErrorObject instead.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.CategoryObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCategoryExtractor extends BaseExtractor<List<CategoryObject>>{

    private static final String TAG = JSONCategoryExtractor.class.getSimpleName();

    private static final String FIELD_CATEGORIES = "categories";

    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_PARENT = "parent";
    private static final String FIELD_CHILDRENS = "childrens";

    public JSONCategoryExtractor(String jsonString) {
        super(jsonString);
    }

    @Override
    public ExtractedObject<List<CategoryObject>> extract() {
        ExtractedObject<List<CategoryObject>> extractedObject = new ExtractedObject<List<CategoryObject>>();

        List<CategoryObject> categoryList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            extractedObject.setStatus(getStatus(jsonObject));

            if (extractedObject.isOK()){
                extractedObject.setCount(getCount(jsonObject));

                // A missing categories array, or a category lacking any of the four fields,
                // throws. The exception is logged, and the result comes back without a list, since
                // setObject is reached only after the loop.
                JSONArray categories = jsonObject.getJSONArray(FIELD_CATEGORIES);
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    Logger.d(TAG, "category: " + category);

                    String id = category.getString(FIELD_ID);
                    String name = category.getString(FIELD_NAME);
                    // getString requires parent to be present, so a top-level category still needs
                    // a parent field.
                    String parentId = category.getString(FIELD_PARENT);

                    List<String> childrens = new ArrayList<>();
                    JSONArray childrensArray = category.getJSONArray(FIELD_CHILDRENS);

                    // Child ids are read with getString, which also turns numeric entries into
                    // text, e.g. 7 becomes "7".
                    for (int c = 0; c < childrensArray.length(); c++) {
                        String children = childrensArray.getString(c);
                        childrens.add(children);
                    }

                }

                extractedObject.setObject(categoryList);
            } else {
                extractedObject.setErrorObject(new ErrorObject(jsonString));
            }
        } catch (JSONException je) {
            Logger.e(TAG, je.getMessage());
        }

        return extractedObject;
    }

}
