/*
 * Turns one company JSON object into fields: names, an HTML-wrapped description, flags, the user's
 * vote, counters, and optional lists of phones, emails, sites, banners and locations. The string
 * constructor passes the JSON to the base class, and parse fills the fields from the decoded
 * object. Nested locations are rebuilt as LocationObject instances from their own JSON text. After
 * parsing, the setters let callers replace lists and update favorite, subscription and vote state
 * in place. The getters hand back the very list objects the fields hold.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmevio.maller.constants.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed from a JSON string through the base class. It writes a partial parcel: lists, banners and
 * sites are not written. There is no CREATOR, so the parcel cannot be read back into this
 * class.
 */
public class CompanyObject extends BaseDataObject implements Parcelable {

    private static final String FIELD_ID = "id";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_LEGAL_FORM = "legal_form";
    private static final String FIELD_SHORT_NAME = "short_name";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_LOGO = "logo";
    private static final String FIELD_WEB = "web";
    private static final String FIELD_PHONES = "phones";
    private static final String FIELD_EMAILS = "emails";
    private static final String FIELD_LOCATIONS = "locations";
    private static final String FIELD_IS_FAVORITE = "is_favorite";
    private static final String FIELD_IS_SUBSCRIBED = "is_subscribed";
    private static final String FIELD_MY_VOTE = "my_vote";
    private static final String FIELD_LIKES_COUNT = "likes_count";
    private static final String FIELD_COMMENTS_COUNT = "comments_count";
    private static final String FIELD_VIEWS_COUNT = "views_count";
    private static final String FIELD_BANNERS = "banners";
    private static final String FIELD_CITY = "city_id";

    private String id;
    private String name;
    private String shortName;
    private String description;
    private String logo;
    private ArrayList<String> banners;

    /**
     * Each list, and banners above, stays null unless its key is present and not JSON null, so
     * callers must null-check every list getter.
     */
    private ArrayList<String> phones;
    private ArrayList<LocationObject> locations;
    private ArrayList<String> emails;
    private ArrayList<String> sites;
    private boolean isFavorite;
    private boolean isSubscribed;
    /** the absence of the element in the response says no vote from the user */
    private boolean myVote;
    /**
     * True only when my_vote was present and non-null, or after setRating. It separates a vote of
     * false from no vote at all.
     */
    private boolean hasMyVote;
    private int likesCount;
    private int commentsCount;
    private int viewsCount;

    public CompanyObject(String jsonString) {
        super(jsonString);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {
        id = getValue(jsonObject, FIELD_ID);
        name = getValue(jsonObject, FIELD_NAME);
        // shortName comes only from the nested legal_form object. When legal_form is absent, null
        // or not an object, shortName stays null.
        if (jsonObject.has(FIELD_LEGAL_FORM) && jsonObject.optJSONObject(FIELD_LEGAL_FORM)!=null) {
            shortName = getValue(jsonObject.getJSONObject(FIELD_LEGAL_FORM), FIELD_SHORT_NAME);
        }
        // Wraps the description in a full HTML page with a fixed viewport and style for a WebView.
        // Each literal percent sign of the page is doubled ("%%") because it goes through
        // String.format, and only the single %s takes the value.
        description = String.format(Constants.HTML,
                getValue(jsonObject, FIELD_DESCRIPTION));
        // getBoolean throws JSONException when either key is missing or not a boolean (the strings
        // "true" and "false" are accepted), and that exception leaves parse at this point.
        isFavorite = jsonObject.getBoolean(FIELD_IS_FAVORITE);
        isSubscribed = jsonObject.getBoolean(FIELD_IS_SUBSCRIBED);
        myVote = false;
        hasMyVote = false;
        // isNull is true both for an absent key and for an explicit null, so either case keeps
        // hasMyVote false. A present value must be boolean or getBoolean throws.
        if (!jsonObject.isNull(FIELD_MY_VOTE)) {
                hasMyVote = true;
                myVote = jsonObject.getBoolean(FIELD_MY_VOTE);
        }

        logo = getValue(jsonObject, FIELD_LOGO);

        if (!jsonObject.isNull(FIELD_PHONES)) {
            // getJSONArray throws if phones holds anything other than an array.
            JSONArray phonesArray = jsonObject.getJSONArray(FIELD_PHONES);
            phones = new ArrayList<String>();
            for (int i=0; i<phonesArray.length(); i++) {
                if (phonesArray.optJSONObject(i)!=null) {
                    // Entries that are not objects are skipped. Each object gives the third
                    // element of its reprs array, and a missing reprs or one with fewer than three
                    // elements throws.
                    phones.add(phonesArray.getJSONObject(i).getJSONArray("reprs").getString(2));
                }
            }
        }

        if (!jsonObject.isNull(FIELD_LOCATIONS)) {
            JSONArray locationsArray = jsonObject.getJSONArray(FIELD_LOCATIONS);
            locations = new ArrayList<LocationObject>();
            for (int i=0; i<locationsArray.length(); i++) {
                if (locationsArray.optJSONObject(i)!=null) {
                    // Each object entry is re-serialized with toString and parsed afresh by
                    // LocationObject. Entries that are not objects are skipped.
                    LocationObject location = new LocationObject(locationsArray.get(i).toString());
                    locations.add(location);
                }
            }
        }

        if (!jsonObject.isNull(FIELD_EMAILS)) {
            JSONArray emailsArray = jsonObject.getJSONArray(FIELD_EMAILS);
            emails = new ArrayList<String>();
            for (int i=0; i<emailsArray.length(); i++) {
                if (emailsArray.optJSONObject(i)!=null) {
                    // getString throws when an email object has no email key.
                    emails.add(emailsArray.getJSONObject(i).getString("email"));
                }
            }
        }

        if (!jsonObject.isNull(FIELD_WEB)) {
            // web may be one value or an array, and optJSONArray returns null for the single-value
            // case. For example, "web": "x" gives sites [x], while "web": ["x", "y"] gives [x, y].
            JSONArray sitesArray = jsonObject.optJSONArray(FIELD_WEB);
            sites = new ArrayList<String>();
            if (sitesArray==null) {
                sites.add(jsonObject.getString(FIELD_WEB));
            } else {
                for (int i = 0; i < sitesArray.length(); i++) {
                    sites.add(sitesArray.getString(i));
                }
            }
        }

        if (!jsonObject.isNull(FIELD_BANNERS)) {
            // Same single-value-or-array handling as web above.
            JSONArray bannersArray = jsonObject.optJSONArray(FIELD_BANNERS);
            banners = new ArrayList<String>();
            if (bannersArray==null) {
                banners.add(jsonObject.getString(FIELD_BANNERS));
            } else {
                for (int i = 0; i < bannersArray.length(); i++) {
                    banners.add(bannersArray.getString(i));
                }
            }
        }
        // optInt yields 0 when a counter is missing or not numeric, so absent counts never throw.
        likesCount = jsonObject.optInt(FIELD_LIKES_COUNT);
        commentsCount = jsonObject.optInt(FIELD_COMMENTS_COUNT);
        viewsCount = jsonObject.optInt(FIELD_VIEWS_COUNT);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is fixed: four strings, the three counters, four flags as 1/0 bytes, then
        // logo. Any reader must consume the values in exactly this order.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(description);

        dest.writeInt(likesCount);
        dest.writeInt(commentsCount);
        dest.writeInt(viewsCount);
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeByte((byte) (isSubscribed ? 1 : 0));
        dest.writeByte((byte) (myVote ? 1 : 0));
        dest.writeByte((byte) (hasMyVote ? 1 : 0));
        dest.writeString(logo);
    }

    @Override
    public String getId() {
        return id;
    }

    public ArrayList<String> getBanners() {
        return banners;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public boolean getMyVote() {
        return myVote;
    }

    public boolean hasMyVote() {
        return hasMyVote;
    }

    public ArrayList<String> getPhones() {
        return phones;
    }

    /**
     * Stores the given list reference itself; it is not copied.
     */
    public void setPhones(ArrayList<String> phones) {
        this.phones = phones;
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public void setEmails(ArrayList<String> emails) {
        this.emails = emails;
    }

    public ArrayList<String> getSites() {
        return sites;
    }

    public void setSites(ArrayList<String> sites) {
        this.sites = sites;
    }

    public ArrayList<LocationObject> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<LocationObject> locations) {
        this.locations = locations;
    }

    public void setFavorite(boolean value) {
        isFavorite = value;
    }

    public void setSubscribed(boolean value) {
        isSubscribed = value;
    }

    /**
     * Recording a rating always marks the vote as present, so hasMyVote turns true even when rate
     * is false.
     */
    public void setRating(boolean rate) {
        hasMyVote = true;
        myVote = rate;
    }

}
