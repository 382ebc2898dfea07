/*
 * Builds a GET URL once at construction, appending the encoded params through
 * UrlHelper.buildGetUrl, and then only returns it.
 */
package com.dalmevio.maller.utils;

import java.util.List;

import org.apache.http.NameValuePair;

public class UrlParamsHolder {
    private String url;

    public UrlParamsHolder(String url, List<NameValuePair> params) {
        this.url = UrlHelper.buildGetUrl(params, url);
    }

    public String getUrl() {
        return url;
    }
}
