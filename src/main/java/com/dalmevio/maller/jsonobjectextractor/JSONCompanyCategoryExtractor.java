/*
 * Parses like JSONCategoryExtractor, but over a different top-level array. With an OK status it
 * records the count and reads each entry's id, name, parent and childrens, all required. Otherwise
 * it attaches an ErrorObject. The priority given to the constructor is kept in a field.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.CategoryObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONCompanyCategoryExtractor extends BaseExtractor<List<CategoryObject>> {
    private static final String TAG = JSONCompanyCategoryExtractor.class.getSimpleName();

    /**
     * The array is read from the key chapters, although the constant is named FIELD_CATEGORIES.
     */
    private static final String FIELD_CATEGORIES = "chapters";

    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_PARENT = "parent";
    private static final String FIELD_CHILDRENS = "childrens";

    private int priority = 0;

    public JSONCompanyCategoryExtractor(String jsonString, int priority) {
        super(jsonString);

        this.priority = priority;
    }

    @Override
    public ExtractedObject<List<CategoryObject>> extract() {
        ExtractedObject<List<CategoryObject>> extractedObject = new ExtractedObject<>();

        List<CategoryObject> categoryList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            extractedObject.setStatus(getStatus(jsonObject));

            if (extractedObject.isOK()){
                extractedObject.setCount(getCount(jsonObject));

                // A missing or non-array chapters field throws here, so no list is set on the
                // result.
                JSONArray categories = jsonObject.getJSONArray(FIELD_CATEGORIES);

                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    Logger.d(TAG, "cur category " + category);

                    String id = category.getString(FIELD_ID);
                    String name = category.getString(FIELD_NAME);
                    String parentId = category.getString(FIELD_PARENT);

                    List<String> childrens = new ArrayList<>();
                    // Each childrens entry is read with getString, so numeric ids arrive as text.
                    JSONArray childrensArray = category.getJSONArray(FIELD_CHILDRENS);

                    for (int c = 0; c < childrensArray.length(); c++) {
                        String children = childrensArray.getString(c);
                        childrens.add(children);
                    }

                }

                extractedObject.setObject(categoryList);
            } else {
                extractedObject.setErrorObject(new ErrorObject( jsonString ) );
            }
        } catch (JSONException je) {
            // Any missing field is logged. The result then has its status and count but no list,
            // as setObject comes after the loop.
            Logger.e(TAG, je);
        }

        return extractedObject;
    }

}
