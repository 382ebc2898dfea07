/*
 * Holds one news item, built from JSON or from a Parcel. With onlyPreview false, parse reads the
 * category (rebuilt as a CategoryObject from its JSON text), text fields, counters, the photo list
 * and a combined category label. In every case parse reads the preview photo id. writeToParcel
 * writes the base part and then nine strings, and the Parcel constructor reads them back in the
 * same order. The CategoryObject and the photo list are not written, so after a restore getPhotos
 * and getPhotoId return null.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmevio.maller.constants.Constants;
import com.dalmevio.maller.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents news
 */
public class NewsObject extends BaseDataObject implements Parcelable {

    public static final Creator<NewsObject> CREATOR = new Creator<NewsObject>() {
        @Override
        public NewsObject createFromParcel(Parcel parcel) {
            return new NewsObject(parcel);
        }

        @Override
        public NewsObject[] newArray(int size) {
            return new NewsObject[size];
        }
    };

    private static final String TAG = NewsObject.class.getSimpleName();

    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_TEXT = "text";
    private static final String FIELD_CREATION_DATE = "creation_date";
    private static final String FIELD_AUTHOR = "author";
    private static final String FIELD_COMMENTS_COUNT = "comments_count";
    private static final String FIELD_VIEWS_COUNT = "views_count";
    private static final String FIELD_PREVIEW_PHOTO = "preview_photo";
    private static final String FIELD_PHOTOS = "photos";

    /**
     * When true at parse time, only previewPhotoId is read from the JSON.
     */
    private boolean onlyPreview;

    // fields
    private CategoryObject category;
    private String categoryId;
    private String fullCategoryName;
    private String title;
    private String text;
    private String creationDate;
    private String author;
    /**
     * Number of comments
     */
    private String commentsCount;
    /**
     * Counters are kept as text: optString turns a numeric 12 into "12", and an absent key into
     * "".
     */
    private String viewsCount;
    private String previewPhotoId;
    private ArrayList<String> photos;


    public NewsObject(String id, boolean isLazy) {
        super(id, isLazy);
    }

    public NewsObject(String jsonString) {
        this(false, jsonString);
    }

    public NewsObject(boolean onlyPreview, String jsonString) {
        super(jsonString);

        this.onlyPreview = onlyPreview;
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        Logger.d(TAG, jsonObject.toString());

        if (!onlyPreview) {
            // get throws JSONException when category is missing, so a full parse requires it.
            this.category = new CategoryObject(jsonObject.get(FIELD_CATEGORY).toString());
            this.categoryId = category.getId();
            this.title = jsonObject.optString(FIELD_TITLE);
            this.text = jsonObject.optString(FIELD_TEXT);
            this.creationDate = jsonObject.optString(FIELD_CREATION_DATE);
            this.author = jsonObject.optString(FIELD_AUTHOR);
            this.commentsCount = jsonObject.optString(FIELD_COMMENTS_COUNT);
            this.viewsCount = jsonObject.optString(FIELD_VIEWS_COUNT);
            JSONArray photosArray = jsonObject.optJSONArray(FIELD_PHOTOS);
            // photos stays null when "photos" is absent or not an array.
            if (photosArray!=null) {
                photos = new ArrayList<>();

                for (int i = 0; i<photosArray.length(); i++) {
                    photos.add(photosArray.optString(i));
                }
            }

            CategoryObject parentCategory = category.getParent();
            // Parent "A" with category "B" gives "A/B". With no parent, or a parent named
            // news_hidden in any letter case, it gives just "B".
            this.fullCategoryName = (parentCategory != null && !parentCategory.getName().equalsIgnoreCase("news_hidden")) ?
                    String.format("%s/%s", parentCategory.getName(), category.getName()) : category.getName();

            Logger.d(TAG, "parentCategory : " + parentCategory + " category : " + category.getName());
        }
        // Read outside the onlyPreview check, so previews get it too. It is "" when absent.
        this.previewPhotoId = jsonObject.optString(FIELD_PREVIEW_PHOTO);
    }

    /**
     * Reads the strings in the exact order writeToParcel writes them, after the base part.
     */
    public NewsObject(Parcel in) {
        super(in);

        categoryId = in.readString();
        fullCategoryName = in.readString();
        title = in.readString();
        text = in.readString();
        creationDate = in.readString();
        author = in.readString();
        commentsCount = in.readString();
        viewsCount = in.readString();
        previewPhotoId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base part goes first, matching super(in) in the Parcel constructor.
        super.writeToParcel(dest, flags);

        dest.writeString(categoryId);
        dest.writeString(fullCategoryName);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(creationDate);
        dest.writeString(author);
        dest.writeString(commentsCount);
        dest.writeString(viewsCount);
        dest.writeString(previewPhotoId);
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getFullCategoryName() {
        return fullCategoryName;
    }

    public String getTitle() {
        return title;
    }

    public String getFormattedText() {
       // Wraps the text in the same HTML page as company descriptions.
       return String.format(Constants.HTML, text);
    }

    public String getText() {
        return text;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getAuthor() {
        return author;
    }

    public String getCommentsCount() {
        return commentsCount;
    }

    public String getViewsCount() {
        return viewsCount;
    }


    public String getPreviewPhotoId() {
        Logger.v("JSONNews", "getPreviewPhotoId " + previewPhotoId);
        return previewPhotoId;
    }

    /**
     * Returns the first photo, or null when the list is null or empty.
     */
    public String getPhotoId(){
        return (photos!=null && photos.size()>0) ? photos.get(0) : null;
    }

    public ArrayList<String> getPhotos(){
        return photos;
    }
}
