/*
 * Carries a request URL, an optional local file path, an optional bitmap and a list of name/value
 * parameters, and lets them travel between Android components as a Parcelable. Every constructor
 * that takes a url or params replaces a null url with an empty string and null params with an
 * empty list, and a null path with "" where a path is taken. writeToParcel writes url, path, all
 * names, then all values, and the Parcel constructor reads them back in exactly that order and
 * pairs names with values by index. The bitmap is not written, so an entity rebuilt from a Parcel
 * has a null image.
 */
package com.dalmevio.maller.executeobjects;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseUrlParamsEntity implements Parcelable {
    private String url;
    private String path;
    private Bitmap image;
    private List<NameValuePair> params;

    public BaseUrlParamsEntity(String url, String path, List<NameValuePair> params) {
        if (url == null)
            url = "";
        if (path == null)
            path = "";
        if (params == null)
            params = new ArrayList<NameValuePair>();

        this.url = url;
        this.path = path;
        this.params = params;
    }

    public BaseUrlParamsEntity(String url, String path, Bitmap bmp, List<NameValuePair> params) {
        this(url, path, params);
        this.image = bmp;
    }

    /**
     * Path-less form: the path is fixed to "" and no image is set.
     */
    public BaseUrlParamsEntity(String url, List<NameValuePair> params) {
        if (url == null)
            url = "";
        if (params == null)
            params = new ArrayList<NameValuePair>();

        this.url = url;
        this.path = "";
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getImage() {
        return image;
    }

    public List<NameValuePair> getNameValuePair() {
        return params;
    }

    /**
     * Replaces the list by reference; the value given here is what writeToParcel will walk.
     */
    public void setNameValuePair(List<NameValuePair> params) {
        this.params = params;
    }

    /**
     * Read order must mirror writeToParcel (url, path, names, values); swapping any two reads
     * would put the wrong data into each field.
     */
    public BaseUrlParamsEntity(Parcel parcel) {
        url = parcel.readString();
        path = parcel.readString();

        List<String> nameList = new ArrayList<>();
        parcel.readStringList(nameList);

        List<String> valueList = new ArrayList<>();
        parcel.readStringList(valueList);

        // If the two lists differ in length the params become null instead of a partial list.
        params = createNVListFromArrs(nameList, valueList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(path);
        // Parameters are split into two parallel string lists because a Parcel can write string
        // lists directly but not NameValuePair objects.
        dest.writeStringList(nvListToNameList(params));
        dest.writeStringList(nvListToValueList(params));
    }

    /**
     * The Parcelable framework looks up this static CREATOR to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<BaseUrlParamsEntity> CREATOR = new Creator<BaseUrlParamsEntity>() {

        @Override
        public BaseUrlParamsEntity[] newArray(int size) {
            return new BaseUrlParamsEntity[size];
        }

        @Override
        public BaseUrlParamsEntity createFromParcel(Parcel source) {
            return new BaseUrlParamsEntity(source);
        }
    };


    /**
     * Keeps list order, so index i here matches index i in nvListToValueList.
     */
    private List<String> nvListToNameList(List<NameValuePair> nvList) {
        List<String> nameList = new ArrayList<>();
        for (int i=0;i<nvList.size();i++) {
            nameList.add(nvList.get(i).getName());
        }
        return nameList;
    }
    private List<String> nvListToValueList(List<NameValuePair> nvList) {
        List<String> valueList = new ArrayList<>();
        for (int i=0;i<nvList.size();i++) {
            valueList.add(nvList.get(i).getValue());
        }
        return valueList;
    }
    private List<NameValuePair> createNVListFromArrs(List<String> nameList,
                                                     List<String> valueList) {
        List<NameValuePair> nvList;

        // Example: names [a, b] and values [1, 2] give pairs a=1, b=2; names [a, b] and values [1]
        // give null.
        if (nameList.size() != valueList.size()) {
            nvList = null;
        }
        else {
            nvList = new ArrayList<>();
            for (int i=0; i<nameList.size(); i++) {
                nvList.add(new BasicNameValuePair(nameList.get(i), valueList.get(i)));
            }
        }

        return nvList;
    }
}
