/*
 * Immutable pairing of an HTTP status code with the body text: the constructor sets both once, and
 * the rest of the class only reads them.
 */
package com.alsalor.core.http;

/**
 * Status and body text of an HTTP answer.
 */
public class HttpResponse {

    private final int code;
    private final String response;

    public HttpResponse(int code, String response) {
        this.code = code;
        this.response = response;
    }

    public int getCode() {
        return code;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "HttpResponse{" + code + ", " + response + "}";
    }
}
