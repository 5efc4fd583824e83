// Stand-in for the maker's HttpUtil: appends URL-encoded queries to a URL.
package com.tds.common.net.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {
    public static String buildUrl(String url, Map<String, String> queries) {
        StringBuilder builder = new StringBuilder(url);
        char separator = '?';
        for (Map.Entry<String, String> query : queries.entrySet()) {
            if (query.getValue() != null) {
                builder.append(separator).append(URLEncoder.encode(query.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(query.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        return builder.toString();
    }
}
