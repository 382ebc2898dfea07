/*
 * Holds an error read from a failed response: a type, a message and, for attribute errors, a map
 * from key to text. The JSON constructor fills these from the errors field. When no message was
 * given, getErrorMessage() joins the key texts into one. The Parcel constructor and writeToParcel
 * move the same three parts between Android components in one fixed order.
 */
package com.dalmevio.maller.jsonobjectextractor;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ErrorObject implements Parcelable {

    private static final String TAG = ErrorObject.class.getSimpleName();

    /**
     * Lets Android rebuild the object from a Parcel through the Parcel constructor.
     */
    public static final Creator<ErrorObject> CREATOR = new Creator<ErrorObject>() {
        @Override
        public ErrorObject createFromParcel(Parcel source) {
            return new ErrorObject(source);
        }

        @Override
        public ErrorObject[] newArray(int size) {
            return new ErrorObject[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // an empty string stands for a null value when read back
        dest.writeString(type != null ? type : "");
        dest.writeString(message != null ? message : "");
        // A flag byte, 1 or 0, tells the reader whether two lists follow. Both lists come from the
        // same HashMap, whose keySet and values iterate in the same order, so position i in one
        // matches position i in the other.
        if (!keys.isEmpty()) {
            dest.writeByte((byte) 1);
            List<String> keysList = new ArrayList<>(keys.keySet());
            List<String> valueList = new ArrayList<>(keys.values());
            dest.writeStringList(keysList);
            dest.writeStringList(valueList);
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static final String TYPE_DOES_NOT_EXIST = "DoesNotExist";
    public static final String TYPE_ATTRIBUTE_ERROR = "AttributeError";
    public static final String TYPE_RELATION_ERROR = "RelationError";
    public static final String TYPE_MULTIPLE_OBJECTS_EXCEPTION = "MultipleObjectsException";
    public static final String TYPE_API_EXPIRED_KEY_ERROR = "APIExpiredKeyError";
    public static final String TYPE_API_WRONG_KEY_ERROR = "APIWrongKeyError";
    public static final String TYPE_SERVER_ERROR = "ServerError";
    public static final String TYPE_PERMISSION_ERROR = "PermissionError";

    private static final String FIELD_TYPE = "type";
    private static final String FIELD_KEYS = "keys";
    private static final String FIELD_ERRORS = "errors";
    private static final String FIELD_MESSAGE = "message";

    private String type = null;
    private String message = null;
    private HashMap<String, String> keys = new HashMap<>();

    /**
     * Must read in exactly the order writeToParcel writes: type, message, the flag byte, then the
     * keys list and the values list.
     */
    public ErrorObject(Parcel source) {
        String typeStr = source.readString();
        if (typeStr.isEmpty()) {
            type = null;
        } else {
            type = typeStr;
        }

        String messageStr = source.readString();
        if (messageStr.isEmpty()) {
            message = null;
        } else {
            message = messageStr;
        }

        if (source.readByte() == 1) {
            List<String> keysList = new ArrayList<>();
            source.readStringList(keysList);
            List<String> valuesList = new ArrayList<>();
            source.readStringList(valuesList);

            // Pairs each key with the value at the same index; both lists were written from one
            // map, so they have equal length.
            for (int i = 0; i < keysList.size(); i++) {
                keys.put(keysList.get(i), valuesList.get(i));
            }
        }
    }

    /**
     * Parses a response body; if the string is not JSON at all, the catch below keeps the raw
     * string as the message.
     */
    public ErrorObject( String jsonString ) {

        try {
            JSONObject baseJsonObject = new JSONObject(jsonString);
            // An errors object leaves message null, so its type and keys are read below; a missing
            // errors field also leaves it null for the message field.
            message = baseJsonObject.optJSONObject(FIELD_ERRORS) != null ? null : baseJsonObject.optString(FIELD_ERRORS, null);

            if( message == null ) {
                try {
                    JSONObject errorsJO = baseJsonObject.getJSONObject(FIELD_ERRORS);

                    // optString gives an empty string for a missing type, not null.
                    type = errorsJO.optString(FIELD_TYPE);
                    // Only an AttributeError reads a keys object, and each of its fields is copied
                    // in, e.g. {"email":"invalid"} maps email to invalid.
                    if ((type != null) && (TYPE_ATTRIBUTE_ERROR.equals(type))) {
                        JSONObject keysJO = errorsJO.getJSONObject(FIELD_KEYS);
                        final Iterator<String> keysIterator = keysJO.keys();

                        while (keysIterator.hasNext()) {
                            final String key = keysIterator.next();
                            final String value = keysJO.getString(key);

                            keys.put(key, value);
                        }
                    }
                } catch (JSONException je) {
                    // A missing or non-object errors or keys field is logged and keeps any keys
                    // already copied.
                    Logger.e(TAG, je.getMessage());
                }
            }

            // With neither a string errors field nor any keys, the top-level message is used, or
            // "" when it is absent.
            if( message == null && keys.isEmpty() ) {
                message = baseJsonObject.optString(FIELD_MESSAGE);
            }
        } catch (JSONException je) {
            // Non-JSON input, such as a plain-text error page, becomes the message unchanged.
            message = jsonString;
        }
    }

    /**
     * With no message but some keys, joins the key texts with newlines and drops the trailing one.
     * For keys a to "x" and b to "y" this gives "x\ny" or "y\nx", since HashMap order is not
     * fixed. The result is cached in message, so later calls return it unchanged, even after
     * addKeysItem.
     */
    public String getErrorMessage() {
        if ((message == null) && (!keys.isEmpty())) {
            StringBuilder messageBuilder = new StringBuilder();
            for (String key : keys.keySet()) {
                messageBuilder.append(keys.get(key)).append("\n");
            }
            if (messageBuilder.length() > 0) {
                messageBuilder.setLength(messageBuilder.length() - "\n".length());
            }

            message = messageBuilder.toString();
        }

        return message;
    }

    public String getType() {
        return type;
    }

    public void addKeysItem(String key, String value) {
        keys.put(key, value);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
