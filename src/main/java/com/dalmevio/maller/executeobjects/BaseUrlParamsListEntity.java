/*
 * Wraps a list of UrlParamsHolder so it can be passed as a single Parcelable. writeToParcel writes
 * the list with writeList and the Parcel constructor reads it back with readList into a new
 * ArrayList.
 */
package com.dalmevio.maller.executeobjects;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalmevio.maller.utils.UrlParamsHolder;

import java.util.ArrayList;
import java.util.List;

public class BaseUrlParamsListEntity implements Parcelable {
    private List<UrlParamsHolder> urls;

    public List<UrlParamsHolder> getUrls() {
        return urls;
    }

    /**
     * Stores the given list reference as is; unlike BaseUrlParamsEntity, a null list is not
     * replaced with an empty one.
     */
    public BaseUrlParamsListEntity(List<UrlParamsHolder> urls) {


        this.urls = urls;
    }

    public BaseUrlParamsListEntity(Parcel parcel) {
        List<UrlParamsHolder> paramsHolderList = new ArrayList<UrlParamsHolder>();
        // readList needs the element class's loader so it can recreate UrlParamsHolder instances.
        parcel.readList(paramsHolderList, UrlParamsHolder.class.getClassLoader());
        this.urls = paramsHolderList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.urls);
    }

    public static final Parcelable.Creator<BaseUrlParamsListEntity> CREATOR = new Creator<BaseUrlParamsListEntity>() {

        @Override
        public BaseUrlParamsListEntity[] newArray(int size) {
            return new BaseUrlParamsListEntity[size];
        }

        @Override
        public BaseUrlParamsListEntity createFromParcel(Parcel source) {
            return new BaseUrlParamsListEntity(source);
        }
    };
}
