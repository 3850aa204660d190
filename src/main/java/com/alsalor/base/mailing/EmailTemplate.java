package com.alsalor.base.mailing;

import io.vertx.core.json.JsonObject;

/**
 * Name of a Velocity template in the config "template" folder plus the model it is rendered with.
 */
public class EmailTemplate {

    private final String template;

    private final JsonObject model;

    public EmailTemplate(String template, JsonObject model) {
        this.template = template;
        this.model = model;
    }

    public String getTemplate() {
        return template;
    }

    public JsonObject getModel() {
        return model;
    }

}
