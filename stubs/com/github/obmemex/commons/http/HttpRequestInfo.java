// Stand-in for com.github.obmemex.commons, the maker's library, which cannot be had here.
package com.github.obmemex.commons.http;

import java.util.Map;

/**
 * A form POST: the URL and the form fields.
 */
public class HttpRequestInfo {

    private final String url;
    private final Map<String, ?> params;

    public HttpRequestInfo(String url, Map<String, ?> params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, ?> getParams() {
        return params;
    }
}
