// Stand-in for the template rendering service client: renders Velocity templates of the config
// folder "template" in-process, on a worker thread.
package ar.gob.misiones.template;

import com.alsalor.core.config.ServerConfigCont;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;

public class Template {

    private final String secret;
    private final Vertx vertx;

    public Template(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }

    /**
     * Renders <absolutePath("template")>/<name> with the model. Fails when the template is
     * missing or does not parse.
     */
    public Future<String> velocity(String name, JsonObject model) {
        final String folder = ServerConfigCont.absolutePath("template");
        final Map<String, Object> data = toMap(model == null ? new JsonObject() : model);
        return vertx.executeBlocking(() -> {
            VelocityEngine engine = new VelocityEngine();
            engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "file");
            engine.setProperty("resource.loader.file.path", folder);
            engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
            engine.init();
            org.apache.velocity.Template template = engine.getTemplate(name, "UTF-8");
            VelocityContext context = new VelocityContext(data);
            StringWriter writer = new StringWriter();
            template.merge(context, writer);
            return writer.toString();
        }, false);
    }

    // JsonObject -> Map and JsonArray -> List, at every level; other values as they are.
    private static Map<String, Object> toMap(JsonObject json) {
        Map<String, Object> res = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : json.getMap().entrySet()) {
            res.put(e.getKey(), convert(e.getValue()));
        }
        return res;
    }

    private static Object convert(Object value) {
        if (value instanceof JsonObject) {
            return toMap((JsonObject) value);
        }
        if (value instanceof JsonArray) {
            List<Object> res = new ArrayList<>();
            for (Object o : ((JsonArray) value).getList()) {
                res.add(convert(o));
            }
            return res;
        }
        if (value instanceof Map) {
            Map<String, Object> res = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                res.put(String.valueOf(e.getKey()), convert(e.getValue()));
            }
            return res;
        }
        if (value instanceof List) {
            List<Object> res = new ArrayList<>();
            for (Object o : (List<?>) value) {
                res.add(convert(o));
            }
            return res;
        }
        return value;
    }
}
