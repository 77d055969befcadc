// Stand-in for com.github.obmemex.commons, the maker's library, which cannot be had here.
package com.github.obmemex.commons.http;

/**
 * A JSON POST: the URL and the JSON text of the body.
 */
public class HttpRequestJsonInfo {

    private final String url;
    private final String json;

    public HttpRequestJsonInfo(String url, String json) {
        this.url = url;
        this.json = json;
    }

    public String getUrl() {
        return url;
    }

    public String getJson() {
        return json;
    }
}
