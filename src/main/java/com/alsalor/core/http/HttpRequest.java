package com.alsalor.core.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An outgoing HTTP request, sent with HttpRequestManagement.send. Content params become a form
 * body on POST/PUT without content, otherwise they go to the query string.
 */
public class HttpRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    private final String url;
    private final HttpMethod method;
    private final Map<String, String> headerParams = new LinkedHashMap<>();
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, String> contentParams = new LinkedHashMap<>();
    private Object content;

    public HttpRequest(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public HttpRequest addHeaderParam(String name, String value) {
        headerParams.put(name, value);
        return this;
    }

    public HttpRequest addQueryParam(String name, String value) {
        queryParams.put(name, value);
        return this;
    }

    public HttpRequest addContentParam(String name, String value) {
        contentParams.put(name, value);
        return this;
    }

    /**
     * JSON body: a javax.json value or a String is sent as its text, anything else through Gson.
     */
    public HttpRequest addContent(Object content) {
        this.content = content;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public Map<String, String> getHeaderParams() {
        return headerParams;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    /**
     * The live map: changes are sent.
     */
    public Map<String, String> getContentParams() {
        return contentParams;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "HttpRequest{" + method + " " + url
                + ", headers=" + headerParams.keySet()
                + ", query=" + queryParams.keySet()
                + ", contentParams=" + contentParams.keySet()
                + (content != null ? ", content=" + content.getClass().getSimpleName() : "")
                + "}";
    }
}
