/*
 * Carries a request URL with two parameter sets, one for the query string and one for the body, as
 * a Parcelable so it can travel in a Bundle under KEY_OBJECT. writeToParcel and the Parcel
 * constructor must use the same order: url, then paramsUrl, then paramsBody.
 */
package com.dalmevio.maller.executeobjects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.apache.http.NameValuePair;

public class ParamsEntity implements Parcelable {
    private String url;
    private BaseUrlParamsEntity paramsUrl;
    private BaseUrlParamsEntity paramsBody;

    public ParamsEntity(Parcel parcel) {
        url = parcel.readString();
        paramsUrl = parcel.readParcelable(BaseUrlParamsEntity.class.getClassLoader());
        paramsBody = parcel.readParcelable(BaseUrlParamsEntity.class.getClassLoader());
    }

    /**
     * The second list becomes the query parameters and the third the body, each wrapped together
     * with the same url.
     */
    public ParamsEntity(String url, List<NameValuePair> paramsUrl, List<NameValuePair> paramsBody) {
        this.url = url;
        this.paramsBody = new BaseUrlParamsEntity(url, paramsBody);
        this.paramsUrl = new BaseUrlParamsEntity(url, paramsUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        // The class loader passed when reading lets the nested BaseUrlParamsEntity be resolved; a
        // change to this write order must be matched in the Parcel constructor.
        dest.writeParcelable(paramsUrl, 0);
        dest.writeParcelable(paramsBody, 0);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BaseUrlParamsEntity getParamsBody() {
        return paramsBody;
    }

    public void setParamsBody(BaseUrlParamsEntity paramsBody) {
        this.paramsBody = paramsBody;
    }

    public BaseUrlParamsEntity getParamsUrl() {
        return paramsUrl;
    }

    public void setParamsUrl(BaseUrlParamsEntity paramsUrl) {
        this.paramsUrl = paramsUrl;
    }

    /**
     * Bundle.getParcelable uses this public static CREATOR field to rebuild instances through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ParamsEntity> CREATOR = new Creator<ParamsEntity>() {

        @Override
        public ParamsEntity[] newArray(int size) {
            return new ParamsEntity[size];
        }

        @Override
        public ParamsEntity createFromParcel(Parcel source) {
            return new ParamsEntity(source);
        }
    };
}
