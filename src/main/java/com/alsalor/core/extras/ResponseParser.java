package com.alsalor.core.extras;

import com.alsalor.core.GenericServ;

import io.vertx.core.json.JsonObject;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Success answers of the resources.
 */
public class ResponseParser {

    /**
     * {"sms": "..."} with the standard text for the entity and operation.
     */
    public static String genSms(Object entity, Op op) {
        return new JsonObject().put("sms", GenericServ.smsText(entity, op)).encode();
    }

    /**
     * 200 with a JSON body: JSON text (object or array) is sent as is, any other text as
     * {"sms": text}.
     */
    public static Response genOk(String text) {
        String body;
        if (isJson(text)) {
            body = text;
        } else {
            body = new JsonObject().put("sms", text).encode();
        }
        return Response.ok(body, MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8")).build();
    }

    private static boolean isJson(String text) {
        if (text == null) {
            return false;
        }
        String t = text.trim();
        if (!(t.startsWith("{") && t.endsWith("}")) && !(t.startsWith("[") && t.endsWith("]"))) {
            return false;
        }
        try {
            io.vertx.core.json.Json.decodeValue(t);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
