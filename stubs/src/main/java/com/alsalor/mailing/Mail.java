// Stand-in for the mail message of the mailing service client: recipients, subject and HTML body.
package com.alsalor.mailing;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Mail {

    private List<String> to = new ArrayList<>();
    private List<String> cc = new ArrayList<>();
    private String subject;
    private String html;

    public Mail() {
    }

    /**
     * Reads "to" and "cc" (array of addresses, or one address), "subject" and "html".
     */
    public Mail(JsonObject json) {
        to = addresses(json.getValue("to"));
        cc = addresses(json.getValue("cc"));
        subject = json.getString("subject");
        html = json.getString("html");
    }

    private static List<String> addresses(Object value) {
        List<String> res = new ArrayList<>();
        if (value instanceof JsonArray) {
            for (Object o : (JsonArray) value) {
                if (o != null) {
                    res.add(o.toString());
                }
            }
        } else if (value != null) {
            res.add(value.toString());
        }
        return res;
    }

    public Mail setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public Mail setTo(String[] to) {
        this.to = new ArrayList<>(Arrays.asList(to));
        return this;
    }

    public Mail addTo(String... to) {
        this.to.addAll(Arrays.asList(to));
        return this;
    }

    public Mail addTo(Collection<String> to) {
        this.to.addAll(to);
        return this;
    }

    public Mail setCc(String[] cc) {
        this.cc = new ArrayList<>(Arrays.asList(cc));
        return this;
    }

    public List<String> getTo() {
        return to;
    }

    public Mail setHtml(String html) {
        this.html = html;
        return this;
    }

    /**
     * {"to":[...],"cc":[...],"subject":...,"html":...}
     */
    public JsonObject toJson() {
        return new JsonObject()
                .put("to", new JsonArray(new ArrayList<>(to)))
                .put("cc", new JsonArray(new ArrayList<>(cc)))
                .put("subject", subject)
                .put("html", html);
    }
}
