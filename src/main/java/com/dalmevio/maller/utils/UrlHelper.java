package com.dalmevio.maller.utils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class UrlHelper {

    public static String buildGetUrl(List<NameValuePair> params, String url) {

        // With null or empty params the URL is returned exactly as given, with no "?" added.
        boolean pow = (params == null || params.size() == 0);
        if (pow)
            return url;

        // The query string is appended after "?", or after "&" when the URL already has parameters.
        if (!url.endsWith("?"))
            url += url.contains("?") ? "&" : "?";

        List<NameValuePair> nameValuePair = params;

        if (nameValuePair != null) {
            String paramString = URLEncodedUtils.format(nameValuePair, "utf-8");
            url += paramString;
        }
        return url;

    }
}
