/*
 * Models one journal issue with a title, a number, page image entries and a cover photo, read from
 * JSON or restored from a Parcel. The base class writes and reads its own part first. Then title,
 * number, pages and photo follow in the same order in writeToParcel and in the Parcel constructor,
 * so a change to one side must be mirrored in the other.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalObject extends BaseDataObject implements Parcelable {

    private static final String FIELD_TITLE = "title";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_PAGES = "pages";
    private static final String FIELD_PHOTO = "photo";

    public static final Creator<JournalObject> CREATOR = new Creator<JournalObject>() {
        @Override
        public JournalObject createFromParcel(Parcel source) {
            return new JournalObject(source);
        }

        @Override
        public JournalObject[] newArray(int size) {
            return new JournalObject[size];
        }
    };

    private String title;
    private int number;
    private List<String> pages;
    private String photo;

    public JournalObject(String jsonString) {
        super(jsonString);
    }

    public JournalObject(Parcel parcel) {
        super(parcel);
        this.title = parcel.readString();
        this.number = parcel.readInt();
        // readStringList fills an existing list, so the list must be created before the call.
        this.pages = new ArrayList<>();
        parcel.readStringList(this.pages);
        this.photo = parcel.readString();

    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        this.title = jsonObject.optString(FIELD_TITLE);
        // optString yields "" and optInt yields 0 for missing keys, so none of these reads throw.
        this.number = jsonObject.optInt(FIELD_NUMBER);
        // pages is never null after parse. It is empty when "pages" is absent, not an array, or
        // empty.
        this.pages = new ArrayList<>();
        JSONArray pagesJSONArray = jsonObject.optJSONArray(FIELD_PAGES);
        this.photo = jsonObject.optString(FIELD_PHOTO);
        // With photo "" and pages ["p1", "p2"], photo becomes "p1" and pages holds both. With no
        // pages, photo stays as read, possibly "".
        if (pagesJSONArray != null && pagesJSONArray.length() > 0) {
            // fall back to the first page when the photo field is empty
            if (photo.length() == 0) {
                this.photo = pagesJSONArray.getString(0);
            }
            for (int index = 0; index < pagesJSONArray.length(); index++) {
                pages.add(pagesJSONArray.getString(index));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.title);
        dest.writeInt(this.number);
        dest.writeStringList(this.pages);
        dest.writeString(this.photo);
    }

    public String getTitle() {
        return title;
    }

    public int getNumber() {
        return number;
    }

    public List<String> getPages() {
        return pages;
    }

    public String getPhoto() {
        return photo;
    }
}
