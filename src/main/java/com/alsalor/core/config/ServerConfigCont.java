/*
 * Maps each setting name to a <name>.json file in a config folder, which comes from a system
 * property, then an environment variable, then a path under the app folder. read parses the file
 * with one shared Jackson mapper and keeps the object in a concurrent cache keyed by name. The
 * cached object is reused while the file's modification time and the requested class both still
 * match. save writes the file and refreshes the cache entry, and remove drops both. readEx turns a
 * missing file into an Ex, readOrSave writes a default in its place, and readAsJson reads the file
 * without the cache.
 */
package com.alsalor.core.config;

import com.alsalor.core.ex.Ex;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Server settings: one JSON file <name>.json per setting in the config folder, read with Jackson
 * and cached by name. A file changed on disk is read again.
 */
public class ServerConfigCont {

    /**
     * Unknown JSON properties are ignored, so a file that holds fields the target class lacks
     * still loads. Output is indented so saved files stay readable by hand.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Each entry pairs the parsed object with the file time it was read or written at; the
     * concurrent map lets reads and saves on several threads share it.
     */
    private static final Map<String, Cached> cache = new ConcurrentHashMap<>();

    private static class Cached {

        final Object value;
        final long lastModified;

        Cached(Object value, long lastModified) {
            this.value = value;
            this.lastModified = lastModified;
        }
    }

    /**
     * System property alsalor.app, else env ALSALOR_APP, else ${user.home}/alsalor.
     */
    public static String appFolder() {
        String folder = System.getProperty("alsalor.app");
        // A blank value (null, empty or only spaces) falls through to the next source, so an empty
        // property does not block the environment variable or the default path.
        if (isBlank(folder)) {
            folder = System.getenv("ALSALOR_APP");
        }
        if (isBlank(folder)) {
            folder = System.getProperty("user.home") + File.separator + "alsalor";
        }
        return folder;
    }

    /**
     * System property alsalor.config, else env ALSALOR_CONFIG, else <appFolder>/config.
     */
    public static String configFolder() {
        String folder = System.getProperty("alsalor.config");
        if (isBlank(folder)) {
            folder = System.getenv("ALSALOR_CONFIG");
        }
        if (isBlank(folder)) {
            folder = appFolder() + File.separator + "config";
        }
        return folder;
    }

    public static String absolutePath(String sub) {
        return new File(configFolder(), sub).getAbsolutePath();
    }

    public static File file(String relPath) {
        return new File(configFolder(), relPath);
    }

    private static File configFile(String name) {
        return new File(configFolder(), name + ".json");
    }

    /**
     * The setting, or null when its file does not exist.
     */
    @SuppressWarnings("unchecked")
    public static <T> T read(String name, Class<T> clazz) throws Ex {
        File f = configFile(name);
        if (!f.exists()) {
            // A deleted file also clears its cache entry, so a file created later is parsed fresh.
            cache.remove(name);
            return null;
        }
        Cached c = cache.get(name);
        // Reuse needs both the same file time and an instance of the requested class; reading the
        // same name as another class parses again and replaces the entry. The cached object is
        // returned itself, so changes a caller makes to it are seen by later reads until the file
        // changes.
        if (c != null && c.lastModified == f.lastModified() && clazz.isInstance(c.value)) {
            return (T) c.value;
        }
        try {
            T value = mapper.readValue(f, clazz);
            cache.put(name, new Cached(value, f.lastModified()));
            return value;
        } catch (IOException e) {
            // The name is wrapped in <b> because Ex messages are shown to the user as HTML.
            throw new Ex("No se pudo leer la configuración <b>" + name + "</b>: " + e.getMessage(), e);
        }
    }

    public static <T> T readEx(String name, Class<T> clazz) throws Ex, IOException {
        T value = read(name, clazz);
        if (value == null) {
            throw new Ex("No se encontró la configuración " + name);
        }
        return value;
    }

    /**
     * Reads the setting; when its file is missing, writes the default and returns it.
     */
    public static <T> T readOrSave(String name, Class<T> clazz, T defaultValue) throws Ex {
        T value = read(name, clazz);
        if (value == null) {
            // The default object itself is saved, cached and returned, so later reads of this name
            // return that same instance while the file is unchanged.
            save(name, defaultValue);
            value = defaultValue;
        }
        return value;
    }

    /**
     * The setting as a JSON object, or the given default when the file is missing.
     */
    public static JsonObject readAsJson(String name, JsonObject defaultValue) throws Ex {
        File f = configFile(name);
        if (!f.exists()) {
            return defaultValue;
        }
        try {
            // Read from disk as UTF-8 on every call; a missing file gives the default, and any
            // read or parse error becomes an Ex.
            return new JsonObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Ex("No se pudo leer la configuración <b>" + name + "</b>: " + e.getMessage(), e);
        }
    }

    public static void save(String name, Object value) throws Ex {
        File f = configFile(name);
        try {
            // Missing folders are created first so the first save into a new config folder can
            // write its file.
            f.getParentFile().mkdirs();
            mapper.writeValue(f, value);
            // The file time is taken after the write, so the next read of the unchanged file
            // returns this same object without parsing.
            cache.put(name, new Cached(value, f.lastModified()));
        } catch (IOException e) {
            throw new Ex("No se pudo guardar la configuración <b>" + name + "</b>: " + e.getMessage(), e);
        }
    }

    public static void remove(String name) {
        // The cache entry goes first, and a file that does not exist is not an error.
        cache.remove(name);
        File f = configFile(name);
        if (f.exists()) {
            f.delete();
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
