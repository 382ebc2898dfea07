/*
 * Models a user profile: names, birthday, gender, contact phone and email, default city and
 * profile photo. parse fills it from JSON and delegates each nested part to its own data class.
 * City, email and photo accept either a nested object or a plain value and fall back to building
 * from the raw string. The object also travels as a Parcel. The Parcel constructor and
 * writeToParcel must keep the same field order, and nested objects are carried as Parcelables.
 * toString gives a short multi-line debug summary.
 */
package com.dalmevio.maller.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmevio.maller.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileObject extends BaseDataObject implements Parcelable{

    private String loginName;
    private String firstName;
    private String secondName;
    private String lastName;
    private String birthday;
    private PhotoObject photo;
    private boolean isMan;
    private Phone contactPhone;
    private AreaObject city;
    private EmailObject contactEmail;

    private static final String TAG = ProfileObject.class.getSimpleName();

    private static final String FIELD_LOGIN = "login";
    private static final String FIELD_FIRST_NAME = "firstname";
    private static final String FIELD_SECOND_NAME = "secondname";
    private static final String FIELD_LAST_NAME = "surname";
    private static final String FIELD_BIRTHDAY = "birthdate";
    private static final String FIELD_PHOTO = "logo_profile";
    private static final String FIELD_GENDER = "sex";
    private static final String FIELD_CONTACT_PHONE = "contact_phone";
    private static final String FIELD_DEFAULT_CITY = "default_city";
    private static final String FIELD_CONTACT_EMAIL = "contact_email";

    public ProfileObject(String json) {
        super(json);
    }

    /**
     * Reads in the order writeToParcel writes: base data, five strings, the gender byte, then
     * phone, photo, city and email as Parcelables.
     */
    public ProfileObject(Parcel parcel) {
        super(parcel);
        loginName = parcel.readString();
        firstName = parcel.readString();
        secondName = parcel.readString();
        lastName = parcel.readString();
        birthday = parcel.readString();
        // Gender is one byte: 1 means male. Any other value reads as false.
        isMan= parcel.readByte() == 1;
        // Each nested object is read with its own class's loader. A null written by
        // writeParcelable comes back as null here.
        contactPhone = parcel.readParcelable(Phone.class.getClassLoader());
        photo = parcel.readParcelable(PhotoObject.class.getClassLoader());
        city = parcel.readParcelable(AreaObject.class.getClassLoader());
        contactEmail = parcel.readParcelable(EmailObject.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(loginName);
        dest.writeString(firstName);
        dest.writeString(secondName);
        dest.writeString(lastName);
        dest.writeString(birthday);
        // Parcel has no boolean writer here, so the flag is stored as a byte that the Parcel
        // constructor compares with 1.
        dest.writeByte((byte)(isMan ? 1 : 0));
        dest.writeParcelable(contactPhone, 0);
        dest.writeParcelable(photo, 0);
        dest.writeParcelable(city, 0);
        dest.writeParcelable(contactEmail, 0);
    }

    @Override
    protected void parse(JSONObject jsonObject) throws JSONException {

        // Logs the raw profile JSON at debug level before any field is read.
        Logger.d(TAG, jsonObject.toString());
            loginName = jsonObject.optString(FIELD_LOGIN);
            firstName = jsonObject.optString(FIELD_FIRST_NAME);
            lastName = jsonObject.optString(FIELD_LAST_NAME);
            birthday = jsonObject.optString(FIELD_BIRTHDAY);
            // Only a "male" value, in any case, sets isMan; "female", any other value or a missing
            // sex field all give false.
            isMan = "male".equalsIgnoreCase(jsonObject.optString(FIELD_GENDER));
            try{
                // The object form is turned back into text because AreaObject is built from a JSON
                // string. getJSONObject throws when default_city is missing or is not an object,
                // for example a plain string, which sends control to the fallback.
                city = new AreaObject(jsonObject.getJSONObject(FIELD_DEFAULT_CITY).toString());
            }catch (JSONException e){
                // If default_city is absent entirely, optString gives an empty string and an empty
                // AreaObject is built, so the later fields are still read.
                city = new AreaObject(jsonObject.optString(FIELD_DEFAULT_CITY));
                Logger.e(TAG, e);
            }

            try{
                contactEmail = new EmailObject(jsonObject.getJSONObject(FIELD_CONTACT_EMAIL).toString());
            }catch (JSONException e){
                // Same two-form handling as the city, and likewise for a missing contact_email.
                contactEmail = new EmailObject(jsonObject.optString(FIELD_CONTACT_EMAIL));
                Logger.e(TAG, e);
            }

            try{
                // Unlike the other nested parts, there is no fallback here. When contact_phone is
                // not an object, contactPhone stays as it was, which is null on a freshly parsed
                // profile.
                contactPhone = new Phone(jsonObject.getJSONObject(FIELD_CONTACT_PHONE).toString());
            }catch (JSONException e){
                Logger.e(TAG, e);
            }

            try{
                // PhotoObject.parse looks for a "photo" key inside this text, so logo_profile is
                // expected to wrap its data as {"photo":{...}}.
                photo = new PhotoObject(jsonObject.getJSONObject(FIELD_PHOTO).toString());
            }catch (JSONException e){
                // A non-object logo_profile is passed on as its string form, and an absent one as
                // an empty string.
                photo = new PhotoObject(jsonObject.optString(FIELD_PHOTO));
                Logger.e(TAG, e);
            }
    }

    /**
     * Covers only login, names and the three nested parts. Each nested value is null-checked so a
     * profile with no phone, email or city still prints, showing "null" for that part.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("loginName: ").append(loginName).append("\n");
        sb.append("lastName: ").append(lastName).append("\n");
        sb.append("firstName: ").append(firstName).append("\n");
        if(contactPhone != null) {
            sb.append("contactPhone: "). append(contactPhone.getPhone()).append("\n");
        }else{
            sb.append("contactPhone: null").append("\n");
        }
        if(contactEmail != null) {
            sb.append("contactEmail: "). append(contactEmail.getEmail()).append("\n");
        }else{
            sb.append("contactEmail: null").append("\n");
        }
        if(city != null) {
            sb.append("city: "). append(city.getName()).append("\n");
        }else{
            sb.append("city: null").append("\n");
        }
        return sb.toString();
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getSecondName() {
        return secondName;
    }

    public void setSecondName(String secondName) {
        this.secondName = secondName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public Phone getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(Phone contactPhone) {
        this.contactPhone = contactPhone;
    }

    public PhotoObject getPhoto() {
        return photo;
    }


    public void setPhoto(PhotoObject photo) {
        this.photo = photo;
    }

    public AreaObject getCity() {
        return city;
    }

    public void setCity(AreaObject city) {
        this.city = city;
    }



    public EmailObject getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(EmailObject contactEmail) {
        this.contactEmail = contactEmail;
    }

    public boolean isMan() {
        return isMan;
    }

    /**
     * Rebuilds profiles through the Parcel constructor, so it depends on the same field order as
     * writeToParcel.
     */
    public static final Parcelable.Creator<ProfileObject> CREATOR = new Parcelable.Creator<ProfileObject>() {

        @Override
        public ProfileObject createFromParcel(Parcel source) {
            return new ProfileObject(source);
        }

        @Override
        public ProfileObject[] newArray(int size) {
            return new ProfileObject[size];
        }
    };

}
