/*
 * Turns an HttpRequest into a java.net.http request and sends it synchronously on one shared
 * client, returning the status and body text as an HttpResponse. Query params, and content params
 * unless they form the body, are URL-encoded into the query string. The body is a form when
 * content params are given on a POST or PUT without content, JSON text when content is set, and
 * empty otherwise.
 */
package com.alsalor.core.http;

import com.alsalor.core.CoreGlobal;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import javax.json.JsonValue;

/**
 * Sends HttpRequests synchronously. Any status is returned, also non-2xx.
 */
public class HttpRequestManagement {

    /**
     * The client only limits connecting to 20 seconds; each request also gets its own 60-second
     * limit below.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    public static HttpResponse send(HttpRequest request) throws Exception {
        String method = request.getMethod().name();
        boolean hasBody = request.getMethod() == HttpRequest.HttpMethod.POST
                || request.getMethod() == HttpRequest.HttpMethod.PUT;
        // Example: a POST with content params and no content sends them as a form body; the same
        // POST with content set sends the JSON and moves the params into the query string, and a
        // GET always puts them in the query.
        boolean formBody = hasBody && request.getContent() == null && !request.getContentParams().isEmpty();

        StringBuilder url = new StringBuilder(request.getUrl());
        String query = encode(request.getQueryParams());
        if (!formBody) {
            String contentQuery = encode(request.getContentParams());
            if (!contentQuery.isEmpty()) {
                query = query.isEmpty() ? contentQuery : query + "&" + contentQuery;
            }
        }
        if (!query.isEmpty()) {
            // A URL that already has a query gets "&" instead of "?", so one ending in "?a=1" plus
            // "b=2" ends in "?a=1&b=2".
            url.append(url.indexOf("?") >= 0 ? "&" : "?").append(query);
        }

        java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(url.toString()))
                .timeout(Duration.ofSeconds(60));
        for (Map.Entry<String, String> h : request.getHeaderParams().entrySet()) {
            // Headers with a null value are not sent.
            if (h.getValue() != null) {
                builder.header(h.getKey(), h.getValue());
            }
        }

        java.net.http.HttpRequest.BodyPublisher body = java.net.http.HttpRequest.BodyPublishers.noBody();
        if (formBody) {
            // A Content-Type the caller set, in any letter case, is kept.
            if (!hasHeader(request, "Content-Type")) {
                builder.header("Content-Type", "application/x-www-form-urlencoded");
            }
            body = java.net.http.HttpRequest.BodyPublishers.ofString(encode(request.getContentParams()), StandardCharsets.UTF_8);
        } else if (request.getContent() != null) {
            if (!hasHeader(request, "Content-Type")) {
                builder.header("Content-Type", "application/json");
            }
            body = java.net.http.HttpRequest.BodyPublishers.ofString(contentText(request.getContent()), StandardCharsets.UTF_8);
        }
        // Content set on a GET or DELETE is sent as a body too, because the body is chosen without
        // looking at the method.
        builder.method(method, body);

        // Blocks until the whole body is read as UTF-8; a non-2xx status is returned, not thrown,
        // while timeouts and I/O failures propagate as exceptions.
        java.net.http.HttpResponse<String> res = client.send(builder.build(),
                java.net.http.HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new HttpResponse(res.statusCode(), res.body());
    }

    private static String contentText(Object content) {
        if (content instanceof String) {
            return (String) content;
        }
        if (content instanceof JsonValue) {
            // A javax.json value's toString gives its JSON text.
            return content.toString();
        }
        return CoreGlobal.gson.toJson(content);
    }

    private static boolean hasHeader(HttpRequest request, String name) {
        for (String key : request.getHeaderParams().keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8)).append('=');
            // Pairs keep the map's insertion order and are form-encoded, so a space becomes "+"; a
            // null value gives "name=" with nothing after it.
            if (p.getValue() != null) {
                sb.append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
