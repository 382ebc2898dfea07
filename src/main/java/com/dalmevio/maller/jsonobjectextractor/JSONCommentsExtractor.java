/*
 * Builds a list of CommentObject from a comments response, each created from its comment's own
 * JSON text. A non-OK status attaches an ErrorObject and leaves the list empty. Unlike the other
 * list extractors here, it records no count.
 */
package com.dalmevio.maller.jsonobjectextractor;

import com.dalmevio.maller.data.CommentObject;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a "comments" array. Each comment needs id, text and creation_date.
 */
public class JSONCommentsExtractor extends BaseExtractor<List<CommentObject>>{

    private static final String TAG = JSONCommentsExtractor.class.getSimpleName();

    private static final String FIELD_COMMENTS = "comments";
    private static final String FIELD_ID = "id";
    private static final String FIELD_TEXT = "text";
    private static final String FIELD_CREATION_DATE = "creation_date";
    private static final String FIELD_OWNER = "owner";
    private static final String FIELD_NICKNAME = "nickname";
    private static final String FIELD_LOGIN = "login";

    public JSONCommentsExtractor(String jsonString) {
        super(jsonString);

    }

    @Override
    public ExtractedObject<List<CommentObject>> extract() {
        ExtractedObject<List<CommentObject>> extractedObject = new ExtractedObject<List<CommentObject>>();

        List<CommentObject> commentsList = new ArrayList<>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            extractedObject.setStatus(getStatus(jsonObject));

            if (extractedObject.isOK()) {
                JSONArray commentsArray = jsonObject.getJSONArray(FIELD_COMMENTS);

                for (int i = 0; i < commentsArray.length(); i++) {
                    JSONObject commentObj = commentsArray.getJSONObject(i);

                    // These getString calls throw when a field is missing. That ends the loop,
                    // keeping the comments already added.
                    String id = commentObj.getString(FIELD_ID);
                    String text = commentObj.getString(FIELD_TEXT);
                    String creationDate = commentObj.getString(FIELD_CREATION_DATE);
                    String ownerName = "";

                    // An owner given only by its id leaves ownerName "".
                    if (commentObj.optJSONObject(FIELD_OWNER) != null) {
                        JSONObject ownerObj = commentObj.getJSONObject(FIELD_OWNER);
                        // An owner object must have an id; without one, the exception ends the
                        // loop before this comment is added.
                        String ownerId = ownerObj.getString(FIELD_ID);

                        // nickname takes precedence over login when both exist; with neither,
                        // ownerName stays "".
                        if (ownerObj.has(FIELD_NICKNAME)) {
                            ownerName = ownerObj.getString(FIELD_NICKNAME);
                        } else if (ownerObj.has(FIELD_LOGIN)) {
                            ownerName = ownerObj.getString(FIELD_LOGIN);
                        }
                    }

                    // The CommentObject receives the whole comment JSON, not the separate values
                    // read above.
                    commentsList.add(new CommentObject(commentObj.toString()));
                }
            } else {
                extractedObject.setErrorObject(new ErrorObject(jsonString));
            }

        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        // Set after the try block, so callers get a list even on an error status (empty) or a parse
        // failure (the comments read before it).
        extractedObject.setObject(commentsList);

        return extractedObject;
    }

}
