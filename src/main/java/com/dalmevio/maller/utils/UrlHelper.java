package com.dalmevio.maller.utils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class UrlHelper {

    public static String buildGetUrl(List<NameValuePair> params, String url) {

        // With null or empty params the URL is returned exactly as given, with no "?" added.
        if (params == null || params.size() == 0)
            return url;

        // The query string is appended after "?", or after "&" when the URL already has parameters.
        if (!url.endsWith("?"))
            url += url.contains("?") ? "&" : "?";

        if (params != null) {
            String paramString = URLEncodedUtils.format(params, "utf-8");
            url += paramString;
        }
        return url;

    }
}
