/*
 * Converts an object graph to JSON text under a parsed Spec: gen parses the spec, emit dispatches
 * on the value's type, object walks the spec's attrs and children, and plain emits only
 * scalar-like attributes when no spec applies. Every attribute read goes through attribute, which
 * tries map keys, custom fields, getters and then fields, using per-class ClassInfo cached in
 * CLASSES; addCustomField clears that cache so it is rebuilt. Objects annotated with JConfEntity
 * pass a cached ClassRunListener before nested emission. Gson prints the tree with null members
 * kept and HTML escaping off.
 */
package com.alsalor.jconf;

import com.alsalor.core.ex.Ex;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.jconf.annot.JConfCustomAttr;
import com.alsalor.jconf.annot.JConfEntity;
import com.alsalor.jconf.listeners.ClassRunListener;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns an object (entity, list, ResultPaginated, SessionData, map) into strict JSON text following
 * a jconf spec: relaxed JSON (single quotes, bare keys) where "attrs" lists the attributes to emit
 * (dotted paths allowed, 'user.cuit' gives {user:{cuit:..}}) and every other key names an object or
 * collection attribute with its own spec, e.g. {attrs:['id','name'], roles:{attrs:['name']}}.
 * Without a spec an object gives only its plain attributes: scalars, collections of scalars, maps
 * of them and scalar custom fields, never other objects (no cycles, no lazy loads).
 * Dates are epoch millis, enums their name(), classes their simple name.
 */
public class JConfUtils {

    private static final Logger logger = Logger.getLogger(JConfUtils.class.getName());

    /**
     * serializeNulls keeps members holding JsonNull in the output; without it attributes whose
     * value is null would vanish from the text.
     */
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /**
     * Returned by attribute lookups when the object has no such attribute.
     */
    private static final Object ABSENT = new Object();

    /**
     * Per-class reflection metadata, filled lazily by info and emptied whenever a custom field is
     * registered.
     */
    private static final Map<Class<?>, ClassInfo> CLASSES = new ConcurrentHashMap<>();

    /**
     * One listener instance per listener class, created by accept on first use.
     */
    private static final Map<Class<?>, ClassRunListener> RUN_LISTENERS = new ConcurrentHashMap<>();

    /**
     * One shared instance per JConfCustomValue class named in a JConfCustomAttr annotation.
     */
    private static final Map<Class<?>, JConfCustomValue> CUSTOM_VALUES = new ConcurrentHashMap<>();

    public static String gen(Object obj, String jconf) throws Exception {
        // A null or blank jconf parses to a null spec, which means plain output.
        Spec spec = Spec.parse(jconf);
        JsonElement res;
        // Only a single non-map object takes this branch; scalars, arrays, collections, maps and
        // ResultPaginated go through emit, where nested objects are filtered.
        if (obj != null && !isScalar(obj) && !isMulti(obj) && !(obj instanceof Map) && !(obj instanceof ResultPaginated)) {
            // el objeto raiz siempre se emite, aunque su ClassRunListener lo rechace
            res = object(obj, spec);
        } else {
            res = emit(obj, spec);
        }
        return GSON.toJson(res);
    }

    /**
     * Runtime registry of custom fields; build copies the matching entries into each ClassInfo.
     */
    public static class Listeners {

        /**
         * Per owner class, attribute name to value in registration order; the synchronized map is
         * also locked by build while copying.
         */
        private static final Map<Class<?>, Map<String, JConfCustomValue<?, ?>>> CUSTOM_FIELDS = new ConcurrentHashMap<>();

        /**
         * attrName becomes an attribute of every instance of owner and its subclasses.
         */
        public static void addCustomField(Class<?> owner, String attrName, JConfCustomValue<?, ?> value) {
            CUSTOM_FIELDS.computeIfAbsent(owner, k -> Collections.synchronizedMap(new LinkedHashMap<>())).put(attrName, value);
            // ClassInfo built before this call would lack the new field, so the whole cache is
            // dropped and rebuilt on demand.
            CLASSES.clear();
        }

    }

    // ---------------------------------------------------------------- emission

    /**
     * Value with a spec (null = plain). Objects inside are subject to their ClassRunListener.
     */
    private static JsonElement emit(Object value, Spec spec) throws Exception {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (isScalar(value)) {
            return scalar(value);
        }
        if (value instanceof ResultPaginated) {
            return page((ResultPaginated) value, spec);
        }
        // Arrays count here except byte[], which was already handled as a scalar.
        if (isMulti(value)) {
            JsonArray arr = new JsonArray();
            for (Object e : elements(value)) {
                // An element that is a single object is left out entirely when its listener
                // rejects it; scalars, nested lists and maps are never filtered.
                if (e != null && !isScalar(e) && !isMulti(e) && !(e instanceof Map) && !accept(e)) {
                    continue;
                }
                // Each element gets the same spec, so a spec applied to a list describes its
                // elements.
                arr.add(emit(e, spec));
            }
            return arr;
        }
        // A map without spec emits every entry; keys become strings through String.valueOf, so a
        // null key gives "null".
        if (value instanceof Map && spec == null) {
            JsonObject res = new JsonObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                res.add(String.valueOf(entry.getKey()), emit(entry.getValue(), null));
            }
            return res;
        }
        // A rejected object reached as a single value becomes null, unlike a rejected list
        // element, which is omitted.
        if (!(value instanceof Map) && !accept(value)) {
            return JsonNull.INSTANCE;
        }
        // Maps that have a spec also arrive here and are read by key through attribute.
        return object(value, spec);
    }

    /**
     * Emits attrs in spec order, then the children not named in attrs; done ensures each name is
     * emitted once.
     */
    private static JsonElement object(Object obj, Spec spec) throws Exception {
        if (spec == null) {
            return plain(obj, Collections.emptySet());
        }
        JsonObject res = new JsonObject();
        Set<String> done = new HashSet<>();
        for (String attr : spec.attrs) {
            // An attr with its own sub-spec, as produced by 'user.cuit', is emitted with that
            // sub-spec instead of plain.
            if (spec.children.containsKey(attr)) {
                addChild(res, obj, attr, spec.children.get(attr));
            } else {
                Object v = attribute(obj, attr, true);
                // Attributes the object does not have are left out, while attributes whose value
                // is null are emitted as null.
                if (v != ABSENT) {
                    // No sub-spec means a null spec, so an object value here shows only its plain
                    // attributes.
                    res.add(attr, emit(v, null));
                }
            }
            done.add(attr);
        }
        // Children not listed in attrs are still emitted after all attrs; {attrs:['id'],
        // roles:{attrs:['name']}} gives id then roles.
        for (Map.Entry<String, Spec> child : spec.children.entrySet()) {
            if (!done.contains(child.getKey())) {
                addChild(res, obj, child.getKey(), child.getValue());
            }
        }
        return res;
    }

    private static void addChild(JsonObject res, Object obj, String name, Spec spec) throws Exception {
        Object v = attribute(obj, name, true);
        if (v != ABSENT) {
            res.add(name, emit(v, spec));
        }
    }

    /**
     * ResultPaginated: its own plain attributes (pages, count) and list with the spec on each
     * element. A spec that itself names "list" is applied to the ResultPaginated as to any object.
     */
    private static JsonElement page(ResultPaginated rp, Spec spec) throws Exception {
        // Also reached for a spec such as {list:{attrs:['id']}}, where list is treated as an
        // ordinary child attribute.
        if (spec != null && spec.children.containsKey("list")) {
            return object(rp, spec);
        }
        // Excluding list keeps plain from emitting it unfiltered; the spec then reaches each
        // element through emit.
        JsonObject res = (JsonObject) plain(rp, Collections.singleton("list"));
        res.add("list", emit(rp.getList(), spec));
        return res;
    }

    /**
     * Plain attributes only: scalars, collections of scalars, maps of plain values, scalar custom
     * fields. Object references are neither emitted nor read.
     */
    private static JsonElement plain(Object obj, Set<String> exclude) {
        JsonObject res = new JsonObject();
        // A map keeps only entries whose values are plain; nested maps are filtered the same way
        // through plainValue.
        if (obj instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                if (isPlain(entry.getValue())) {
                    res.add(String.valueOf(entry.getKey()), plainValue(entry.getValue()));
                }
            }
            return res;
        }
        ClassInfo info = info(obj.getClass());
        for (Map.Entry<String, Method> getter : info.getters.entrySet()) {
            String name = getter.getKey();
            Kind kind = info.kinds.get(name);
            // OBJECT getters are skipped before they are invoked, so no referenced entity is read;
            // custom fields are handled by the loop below.
            if (kind == Kind.OBJECT || exclude.contains(name) || info.customs.containsKey(name)) {
                continue;
            }
            Object v;
            // A getter that throws only drops its own attribute; the failure is logged at FINE.
            try {
                v = invoke(getter.getValue(), obj);
            } catch (Exception ex) {
                logger.log(Level.FINE, "jconf: no se pudo leer " + name, ex);
                continue;
            }
            // An UNKNOWN getter is read and kept only when its value turns out plain, e.g. an
            // Object getter returning a String.
            if (isPlain(v)) {
                res.add(name, plainValue(v));
            }
        }
        for (Map.Entry<String, JConfCustomValue> custom : info.customs.entrySet()) {
            Class rc = custom.getValue().getReturnClass();
            // Only custom fields declaring a scalar return class are emitted; a null or object
            // return class leaves them out.
            if (rc != null && isScalarClass(rc) && !exclude.contains(custom.getKey())) {
                res.add(custom.getKey(), plainValue(custom.getValue().getValue(obj, custom.getKey())));
            }
        }
        return res;
    }

    /**
     * Emits a value that passed isPlain.
     */
    private static JsonElement plainValue(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (isScalar(v)) {
            return scalar(v);
        }
        if (v instanceof Map) {
            return plain(v, Collections.emptySet());
        }
        // What remains is a collection or array whose elements are all null or scalar, as isPlain
        // required.
        JsonArray arr = new JsonArray();
        for (Object e : elements(v)) {
            arr.add(plainValue(e));
        }
        return arr;
    }

    private static boolean isPlain(Object v) {
        // Maps count as plain whatever they hold; plain then filters their entries.
        if (v == null || isScalar(v) || v instanceof Map) {
            return true;
        }
        // A collection is plain only if each element is null or scalar, so [1, [2]] is not plain.
        if (isMulti(v)) {
            for (Object e : elements(v)) {
                if (e != null && !isScalar(e)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Attribute value, ABSENT when the object has none by that name: map key, custom field,
     * getter, then non-static field.
     */
    private static Object attribute(Object obj, String name, boolean propagate) throws Exception {
        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            // containsKey separates a key mapped to null, which returns null, from a missing key,
            // which returns ABSENT.
            return map.containsKey(name) ? map.get(name) : ABSENT;
        }
        ClassInfo info = info(obj.getClass());
        // Custom fields are checked first, so they shadow a getter or field of the same name.
        JConfCustomValue custom = info.customs.get(name);
        if (custom != null) {
            return custom.getValue(obj, name);
        }
        Method getter = info.getters.get(name);
        if (getter != null) {
            return invoke(getter, obj);
        }
        // The field is the fallback for names without a getter, read even when not public as long
        // as it could be made accessible.
        Field field = info.field(name);
        if (field != null) {
            return field.get(obj);
        }
        return ABSENT;
    }

    private static Object invoke(Method m, Object obj) throws Exception {
        // Unwraps InvocationTargetException so the getter's own Exception reaches the caller; an
        // Error cause leaves the wrapper to be thrown.
        try {
            return m.invoke(obj);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw ex;
        }
    }

    // ---------------------------------------------------------------- ClassRunListener

    private static boolean accept(Object obj) throws Exception {
        JConfEntity ann = obj.getClass().getAnnotation(JConfEntity.class);
        // Objects whose class lacks JConfEntity are always accepted.
        if (ann == null) {
            return true;
        }
        ClassRunListener listener = RUN_LISTENERS.get(ann.beforeAddRun());
        if (listener == null) {
            // The listener class is instantiated through its no-argument constructor; a failure
            // there propagates out of emit.
            listener = ann.beforeAddRun().getDeclaredConstructor().newInstance();
            RUN_LISTENERS.put(ann.beforeAddRun(), listener);
        }
        // false makes emit omit the object from a list, or emit null when it is a single value.
        return listener.beforeAddObj(obj);
    }

    // ---------------------------------------------------------------- values

    private static boolean isMulti(Object v) {
        return v instanceof Collection || v.getClass().isArray() && v.getClass() != byte[].class;
    }

    private static List<Object> elements(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        // Arrays of primitives are boxed element by element through Array.get.
        int n = Array.getLength(v);
        List<Object> res = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            res.add(Array.get(v, i));
        }
        return res;
    }

    private static boolean isScalar(Object v) {
        return isScalarClass(v.getClass());
    }

    /**
     * Strings, numbers, booleans, characters, enums, dates, calendars, temporals, Class, UUID and
     * byte[] each count as one JSON value; anything else is an object or a container.
     */
    private static boolean isScalarClass(Class<?> c) {
        return c.isPrimitive()
                || Number.class.isAssignableFrom(c)
                || c == Boolean.class
                || c == Character.class
                || CharSequence.class.isAssignableFrom(c)
                || Enum.class.isAssignableFrom(c)
                || Date.class.isAssignableFrom(c)
                || Calendar.class.isAssignableFrom(c)
                || TemporalAccessor.class.isAssignableFrom(c)
                || c == Class.class
                || c == UUID.class
                || c == byte[].class;
    }

    private static JsonElement scalar(Object v) {
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Character) {
            return new JsonPrimitive((Character) v);
        }
        if (v instanceof Enum) {
            return new JsonPrimitive(((Enum<?>) v).name());
        }
        if (v instanceof Date) {
            return new JsonPrimitive(((Date) v).getTime());
        }
        if (v instanceof Calendar) {
            return new JsonPrimitive(((Calendar) v).getTimeInMillis());
        }
        if (v instanceof Class) {
            return new JsonPrimitive(((Class<?>) v).getSimpleName());
        }
        // byte[] becomes a Base64 string.
        if (v instanceof byte[]) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString((byte[]) v));
        }
        // CharSequence, TemporalAccessor and UUID fall through to toString, so a LocalDate gives
        // its ISO text.
        return new JsonPrimitive(v.toString());
    }

    // ---------------------------------------------------------------- class metadata

    /**
     * What a getter's declared type says before it is called: SCALAR (and collections of
     * scalars), OBJECT (never read without a spec), UNKNOWN (read, emitted only if plain).
     */
    private enum Kind {
        SCALAR, OBJECT, UNKNOWN
    }

    /**
     * Reflection data for one class: getters by property name in emission order, their Kinds, and
     * custom fields.
     */
    private static class ClassInfo {

        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Kind> kinds = new LinkedHashMap<>();
        final Map<String, JConfCustomValue> customs = new LinkedHashMap<>();
        final Class<?> clazz;

        ClassInfo(Class<?> clazz) {
            this.clazz = clazz;
        }

        Field field(String name) {
            // The first class in the chain declaring the name decides: a static or inaccessible
            // field there returns null without looking further up.
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    if (!Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) {
                        return f;
                    }
                    return null;
                } catch (NoSuchFieldException ex) {
                    // sigue con la superclase
                }
            }
            return null;
        }
    }

    private static ClassInfo info(Class<?> clazz) {
        // ClassInfo is built on the first request for a class and reused until addCustomField
        // clears the cache.
        ClassInfo info = CLASSES.get(clazz);
        if (info == null) {
            info = build(clazz);
            CLASSES.put(clazz, info);
        }
        return info;
    }

    private static ClassInfo build(Class<?> clazz) {
        ClassInfo info = new ClassInfo(clazz);
        Map<String, Method> found = new LinkedHashMap<>();
        // getMethods includes inherited public methods; the first method seen for a property name
        // is kept.
        for (Method m : clazz.getMethods()) {
            String name = propertyName(m);
            if (name != null && !found.containsKey(name)) {
                if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
                    // A public method of a non-public class cannot be invoked reflectively from
                    // here without being made accessible.
                    m.trySetAccessible();
                }
                found.put(name, m);
            }
        }
        // orden: campos declarados (de la superclase hacia abajo), luego el resto de getters
        List<Class<?>> hierarchy = new LinkedList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            // Inserting at the front puts the topmost superclass first.
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                // Removing from found places each getter once, at its field's first position; with
                // field a in superclass A and b in subclass B the order is a, b.
                Method m = found.remove(f.getName());
                if (m != null) {
                    info.getters.put(f.getName(), m);
                }
            }
        }
        // Getters without a same-named field go last, sorted by name.
        found.keySet().stream().sorted().forEach(name -> info.getters.put(name, found.get(name)));
        for (Map.Entry<String, Method> e : info.getters.entrySet()) {
            // Kinds come from the declared generic return type, so a List<Role> getter is OBJECT
            // before any call.
            info.kinds.put(e.getKey(), kind(e.getValue().getGenericReturnType()));
        }
        // Fields registered for this class or any supertype are copied in.
        for (Map.Entry<Class<?>, Map<String, JConfCustomValue<?, ?>>> e : Listeners.CUSTOM_FIELDS.entrySet()) {
            if (e.getKey().isAssignableFrom(clazz)) {
                // Locking the synchronized map itself, the lock its put also takes, keeps a
                // registration from interleaving with this copy.
                synchronized (e.getValue()) {
                    info.customs.putAll(e.getValue());
                }
            }
        }
        // anotaciones de la clase y de sus superclases (la subclase pisa por nombre)
        for (Class<?> c : hierarchy) {
            // Annotations are applied after registered fields, so an annotation overrides a
            // registered field of the same name.
            for (JConfCustomAttr attr : c.getDeclaredAnnotationsByType(JConfCustomAttr.class)) {
                info.customs.put(attr.name(), customValue(attr.value()));
            }
        }
        return info;
    }

    private static JConfCustomValue customValue(Class<? extends JConfCustomValue> clazz) {
        // One instance per class, shared by every class and name using it; a constructor failure
        // surfaces from build as IllegalStateException.
        return CUSTOM_VALUES.computeIfAbsent(clazz, c -> {
            try {
                return (JConfCustomValue) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("No se pudo instanciar " + c.getName(), ex);
            }
        });
    }

    /**
     * getX / isX (boolean) without parameters and not static; null otherwise.
     */
    private static String propertyName(Method m) {
        // Excludes Object's methods such as getClass, bridge and synthetic methods, and anything
        // that takes parameters or returns void.
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0 || m.isBridge() || m.isSynthetic()
                || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) {
            return null;
        }
        String n = m.getName();
        String base;
        // A method named just get or is is not a property.
        if (n.startsWith("get") && n.length() > 3) {
            base = n.substring(3);
        } else if (n.startsWith("is") && n.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            base = n.substring(2);
        } else {
            return null;
        }
        // Two leading capitals keep the name as is, so getURL gives URL while getName gives name.
        if (base.length() > 1 && Character.isUpperCase(base.charAt(0)) && Character.isUpperCase(base.charAt(1))) {
            return base;
        }
        return Character.toLowerCase(base.charAt(0)) + base.substring(1);
    }

    private static Kind kind(Type t) {
        Class<?> raw = raw(t);
        // Types too general to judge, and type variables or wildcards (raw null), must be read
        // before deciding.
        if (raw == null || raw == Object.class || raw == Serializable.class || raw == Comparable.class) {
            return Kind.UNKNOWN;
        }
        if (isScalarClass(raw)) {
            return Kind.SCALAR;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (t instanceof ParameterizedType && ((ParameterizedType) t).getActualTypeArguments().length == 2) {
                Kind k = kind(((ParameterizedType) t).getActualTypeArguments()[1]);
                // A map is OBJECT only when its value type is, e.g. Map<String, Role>; Map<String,
                // String> is UNKNOWN, read and then checked.
                return k == Kind.OBJECT ? Kind.OBJECT : Kind.UNKNOWN;
            }
            return Kind.UNKNOWN;
        }
        // Collections and arrays take the kind of their element type: List<String> is SCALAR,
        // Role[] is OBJECT, a raw List is UNKNOWN.
        if (Collection.class.isAssignableFrom(raw) || raw.isArray()) {
            Type elem = null;
            if (t instanceof GenericArrayType) {
                elem = ((GenericArrayType) t).getGenericComponentType();
            } else if (raw.isArray()) {
                elem = raw.getComponentType();
            } else if (t instanceof ParameterizedType && ((ParameterizedType) t).getActualTypeArguments().length == 1) {
                elem = ((ParameterizedType) t).getActualTypeArguments()[0];
            }
            if (elem == null) {
                return Kind.UNKNOWN;
            }
            return kind(elem);
        }
        // Any other class is treated as a referenced object.
        return Kind.OBJECT;
    }

    private static Class<?> raw(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return raw(((ParameterizedType) t).getRawType());
        }
        if (t instanceof GenericArrayType) {
            Class<?> c = raw(((GenericArrayType) t).getGenericComponentType());
            // A generic array maps to the array class of its raw component, e.g. List<String>[] to
            // List[].
            return c == null ? null : Array.newInstance(c, 0).getClass();
        }
        // TypeVariable, WildcardType: desconocido
        return null;
    }

    // ---------------------------------------------------------------- spec

    /**
     * Parsed jconf: attrs in order and named sub-specs (a null sub-spec = plain).
     */
    private static class Spec {

        /**
         * Unique names in order of first appearance; a dotted path keeps only its head here.
         */
        final List<String> attrs = new ArrayList<>();
        final Map<String, Spec> children = new LinkedHashMap<>();

        static Spec parse(String jconf) throws Ex {
            // Blank text gives null, which every caller treats as plain.
            if (jconf == null || jconf.trim().isEmpty()) {
                return null;
            }
            JsonElement el;
            try {
                // JsonParser.parseString reads leniently, which is what lets single quotes and
                // bare keys through.
                el = JsonParser.parseString(jconf);
            } catch (JsonParseException ex) {
                // Bad syntax becomes an Ex with the parse error as its cause.
                throw new Ex("El parámetro jconf no tiene un formato válido", ex);
            }
            return of(el);
        }

        /**
         * An object is a spec, an array is a list of attrs, anything else (or an empty spec) is
         * plain.
         */
        static Spec of(JsonElement el) {
            Spec spec = new Spec();
            if (el != null && el.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                    if ("attrs".equals(e.getKey())) {
                        spec.addAttrs(e.getValue());
                    } else {
                        // Every key other than attrs is a child; a value that is not an object or
                        // array, or is empty, yields null, which means plain.
                        spec.addChild(e.getKey(), of(e.getValue()));
                    }
                }
            } else if (el != null && el.isJsonArray()) {
                spec.addAttrs(el);
            }
            // Returning null for {} or [] means they ask for plain output.
            return spec.attrs.isEmpty() && spec.children.isEmpty() ? null : spec;
        }

        /**
         * A single string is accepted as well as an array; non-primitive entries are ignored.
         */
        void addAttrs(JsonElement el) {
            if (el.isJsonArray()) {
                for (JsonElement a : el.getAsJsonArray()) {
                    if (a.isJsonPrimitive()) {
                        addAttr(a.getAsString());
                    }
                }
            } else if (el.isJsonPrimitive()) {
                addAttr(el.getAsString());
            }
        }

        /**
         * 'user.cuit' becomes attr "user" with sub-spec {attrs:['cuit']} (merged with a spec of the
         * same key).
         */
        void addAttr(String path) {
            // Tracing 'a.b.c': head a is added, child a gets attr b, and a's child b gets attr c.
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            if (!attrs.contains(head)) {
                attrs.add(head);
            }
            if (dot >= 0) {
                Spec child = children.get(head);
                if (child == null) {
                    child = new Spec();
                    children.put(head, child);
                }
                child.addAttr(path.substring(dot + 1));
            }
        }

        void addChild(String name, Spec spec) {
            // get returns null both for an absent key and for a stored null (plain) child, so a
            // later spec replaces either; a null incoming spec never removes an existing one. With
            // attrs ['user.cuit'] and user:{attrs:['name']}, user ends up with cuit and name in
            // either key order.
            Spec old = children.get(name);
            if (old == null) {
                children.put(name, spec);
            } else if (spec != null) {
                for (String a : spec.attrs) {
                    if (!old.attrs.contains(a)) {
                        old.attrs.add(a);
                    }
                }
                for (Map.Entry<String, Spec> e : spec.children.entrySet()) {
                    old.addChild(e.getKey(), e.getValue());
                }
            }
        }
    }

}
