/*
 * A banner with description, photo, title and link strings, filled from JSON, from a Parcel, or
 * through chained setters after the no-argument constructor.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerObject extends BaseDataObject implements Parcelable {

	private static final String FIELD_DESCRIPTION = "description";
	private static final String FIELD_PHOTO = "photo";
	private static final String FIELD_TITLE = "title";
	private static final String FIELD_LINK = "link";
	
	private String description;
	private String photo;
	private String link;
	private String title;

	// ----- constructors ------

	public BannerObject() {
	}
	
	public BannerObject(String JSONString) {
		super(JSONString);
	}

	/**
	 * Reads the base fields, then description, photo, title, link; this order must match
	 * writeToParcel, and it differs from the field declaration order, so keep both methods in step
	 * when adding a field.
	 */
	public BannerObject(Parcel in) {
		super(in);
		description = in.readString();
		photo = in.readString();
		title = in.readString();
		link = in.readString();
	}

    // parse objects
    
	@Override
	protected void parse(JSONObject jsonObject) throws JSONException {
		// optString turns each missing field into an empty string, so getters return "" rather
		// than null after JSON parsing; objects made with the no-argument constructor keep null
		// until a setter runs.
		description = jsonObject.optString(FIELD_DESCRIPTION);
		photo = jsonObject.optString(FIELD_PHOTO);
		title = jsonObject.optString(FIELD_TITLE);
		link = jsonObject.optString(FIELD_LINK);
	}
	
	// Parcelable
	
    @Override
    public int describeContents() {
        return 0;
    }
	
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	super.writeToParcel(out, flags);
    	out.writeString(description);
    	out.writeString(photo);
    	out.writeString(title);
    	out.writeString(link);
    }

    /**
     * Lets a Parcel or Intent extras rebuild a BannerObject through the Parcel constructor.
     */
    public static final Parcelable.Creator<BannerObject> CREATOR = new Parcelable.Creator<BannerObject>() {
        @Override
        public BannerObject createFromParcel(Parcel in) {
            return new BannerObject(in);
        }

        @Override
        public BannerObject[] newArray(int size) {
            return new BannerObject[size];
        }
    };

	// ----- properties get & sets ------

	public String getDescription() {
		return description;
	}

	/**
	 * Setters return this so calls chain, for example new BannerObject().setTitle(t).setLink(l).
	 */
	public BannerObject setDescription(String description) {
		this.description = description;
		return this;
	}

	public String getPhoto() {
		return photo;
	}
	
	public BannerObject setPhoto(String photo) {
		this.photo = photo;
		return this;
	}

	public String getTitle() {
		return title;
	}
	
	public BannerObject setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public String getLink() {
		return link;
	}
	
	public BannerObject setLink(String link) {
		this.link = link;
		return this;
	}
}
