// Stand-in for com.github.obmemex.commons, the maker's library, which cannot be had here.
package com.github.obmemex.commons.http;

/**
 * The answer to a request: the HTTP status, the body, and a status text for error messages.
 */
public class HttpResult {

    private final int code;
    private final String body;

    public HttpResult(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    /**
     * "HTTP 500 " followed by the body, for messages about a failed request.
     */
    public String getResponse() {
        return "HTTP " + code + " " + body;
    }
}
