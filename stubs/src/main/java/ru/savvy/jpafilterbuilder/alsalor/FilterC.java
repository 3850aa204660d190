// Stand-in for the JPA filter builder library: turns the "query" request parameter into a JPA
// criteria query (and its count query), with every value passed as a query parameter.
//
// Query format (plain JSON; every part optional; a null or empty query selects everything):
// {
//   "filters": [{"field": "provincia.id", "op": "eq", "value": 3}],
//   "orders": [{"field": "nombre", "dir": "asc"}],
//   "pagination": {"pageNumber": 1, "pageSize": 10}
// }
// - field: attribute name of the entity; a dotted name ("provincia.pais.nombre") walks the
//   relations with left joins (a collection on the way makes the query DISTINCT).
// - op: eq | ne | like | ilike | gt | ge | lt | le | in | null | notnull (all filters are ANDed).
//   eq / ne with a null value mean null / notnull. like / ilike (case-insensitive) look for the
//   value as a substring, unless the value holds a % or _ of its own. in takes an array. null and
//   notnull take no value.
// - value: converted to the attribute's Java type: Long, Integer, Short, Double, Float,
//   BigDecimal, BigInteger, String, Boolean, Date (epoch millis, or ISO text such as
//   "2024-05-01", "2024-05-01T10:30:00" in the server's zone, or "2024-05-01T13:30:00Z"), enums by
//   constant name.
// - dir: asc (default) or desc; orders apply in the given sequence.
// - pagination: returned by getPagination() (null when absent); toQuery does not apply it.
package ru.savvy.jpafilterbuilder.alsalor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Parameter;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.ParameterExpression;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class FilterC {

    private static final List<String> OPS = List.of(
            "eq", "ne", "like", "ilike", "gt", "ge", "lt", "le", "in", "null", "notnull");

    private final Class<?> entityClass;
    private final List<Filter> filters = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    private Pagination pagination;

    public FilterC(String query, Class<?> entityClass) {
        this.entityClass = entityClass;
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(query).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("El parámetro query no es un JSON válido: " + query, e);
        }
        if (json.has("filters") && json.get("filters").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("filters")) {
                JsonObject f = el.getAsJsonObject();
                String field = string(f, "field");
                String op = string(f, "op");
                op = op == null ? "eq" : op.toLowerCase(Locale.ROOT);
                if (field == null || field.isEmpty()) {
                    throw new IllegalArgumentException("Falta el campo (field) de un filtro");
                }
                if (!OPS.contains(op)) {
                    throw new IllegalArgumentException("Operador de filtro desconocido: " + op);
                }
                filters.add(new Filter(field, op, f.get("value")));
            }
        }
        if (json.has("orders") && json.get("orders").isJsonArray()) {
            for (JsonElement el : json.getAsJsonArray("orders")) {
                JsonObject o = el.getAsJsonObject();
                String field = string(o, "field");
                String dir = string(o, "dir");
                if (field == null || field.isEmpty()) {
                    throw new IllegalArgumentException("Falta el campo (field) de un orden");
                }
                if (dir != null && !dir.equalsIgnoreCase("asc") && !dir.equalsIgnoreCase("desc")) {
                    throw new IllegalArgumentException("Dirección de orden desconocida: " + dir);
                }
                orders.add(new Order(field, !"desc".equalsIgnoreCase(dir)));
            }
        }
        if (json.has("pagination") && json.get("pagination").isJsonObject()) {
            JsonObject p = json.getAsJsonObject("pagination");
            pagination = new Pagination(integer(p, "pageNumber"), integer(p, "pageSize"));
        }
    }

    public Pagination getPagination() {
        return pagination;
    }

    /**
     * Select of the entity with the filters and orders; first/max results are left to the caller.
     */
    @SuppressWarnings("unchecked")
    public <E> TypedQuery<E> toQuery(EntityManager em) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        Class<E> type = (Class<E>) entityClass;
        CriteriaQuery<E> cq = cb.createQuery(type);
        Root<E> root = cq.from(type);
        Build b = new Build(cb, root);
        Predicate[] where = b.predicates();
        List<javax.persistence.criteria.Order> os = new ArrayList<>();
        for (Order o : orders) {
            Path<?> p = b.path(o.field);
            os.add(o.asc ? cb.asc(p) : cb.desc(p));
        }
        cq.select(root).where(where).orderBy(os).distinct(b.plural);
        TypedQuery<E> q = em.createQuery(cq);
        b.bind(q);
        return q;
    }

    /**
     * Count of the rows the filters select.
     */
    public TypedQuery<Long> toCountQuery(EntityManager em) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<?> root = cq.from(entityClass);
        Build b = new Build(cb, root);
        Predicate[] where = b.predicates();
        cq.select(b.plural ? cb.countDistinct(root) : cb.count(root)).where(where);
        TypedQuery<Long> q = em.createQuery(cq);
        b.bind(q);
        return q;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString().trim();
    }

    private static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    public static class Pagination {

        private final Integer pageNumber;
        private final Integer pageSize;

        Pagination(Integer pageNumber, Integer pageSize) {
            this.pageNumber = pageNumber;
            this.pageSize = pageSize;
        }

        public Integer getPageNumber() {
            return pageNumber;
        }

        public Integer getPageSize() {
            return pageSize;
        }
    }

    private static final class Filter {

        final String field;
        final String op;
        final JsonElement value;

        Filter(String field, String op, JsonElement value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final class Order {

        final String field;
        final boolean asc;

        Order(String field, boolean asc) {
            this.field = field;
            this.asc = asc;
        }
    }

    /**
     * Paths, joins and parameter values of one criteria query.
     */
    private final class Build {

        final CriteriaBuilder cb;
        final Root<?> root;
        final Map<String, From<?, ?>> joins = new HashMap<>();
        final List<Object[]> values = new ArrayList<>();
        boolean plural;

        Build(CriteriaBuilder cb, Root<?> root) {
            this.cb = cb;
            this.root = root;
        }

        Path<?> path(String field) {
            String[] parts = field.split("\\.");
            try {
                From<?, ?> from = root;
                String key = "";
                for (int i = 0; i < parts.length - 1; i++) {
                    key = key.isEmpty() ? parts[i] : key + "." + parts[i];
                    From<?, ?> next = joins.get(key);
                    if (next == null) {
                        Join<?, ?> j = from.join(parts[i], JoinType.LEFT);
                        plural |= j.getAttribute().isCollection();
                        joins.put(key, j);
                        next = j;
                    }
                    from = next;
                }
                return from.get(parts[parts.length - 1]);
            } catch (IllegalArgumentException | IllegalStateException e) {
                throw new IllegalArgumentException("Campo desconocido en el filtro: " + field, e);
            }
        }

        Predicate[] predicates() {
            List<Predicate> res = new ArrayList<>();
            for (Filter f : filters) {
                res.add(predicate(f));
            }
            return res.toArray(new Predicate[0]);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        Predicate predicate(Filter f) {
            Path<?> p = path(f.field);
            Class<?> type = box(p.getJavaType());
            boolean noValue = f.value == null || f.value.isJsonNull();
            switch (f.op) {
                case "null":
                    return p.isNull();
                case "notnull":
                    return p.isNotNull();
                case "eq":
                    return noValue ? p.isNull() : cb.equal(p, param(type, convert(f.value, type, f.field)));
                case "ne":
                    return noValue ? p.isNotNull() : cb.notEqual(p, param(type, convert(f.value, type, f.field)));
                case "like":
                case "ilike": {
                    String text = noValue ? "" : f.value.getAsString();
                    if (!text.contains("%") && !text.contains("_")) {
                        text = "%" + text + "%";
                    }
                    Expression<String> e = p.as(String.class);
                    if (f.op.equals("ilike")) {
                        return cb.like(cb.lower(e), param(String.class, text.toLowerCase(Locale.ROOT)));
                    }
                    return cb.like(e, param(String.class, text));
                }
                case "in": {
                    if (noValue || !f.value.isJsonArray()) {
                        throw new IllegalArgumentException("El filtro in de " + f.field + " requiere una lista de valores");
                    }
                    JsonArray arr = f.value.getAsJsonArray();
                    if (arr.size() == 0) {
                        return cb.disjunction();
                    }
                    CriteriaBuilder.In<Object> in = cb.in((Expression<Object>) p);
                    for (JsonElement el : arr) {
                        in.value((Expression<Object>) (Expression) param(type, convert(el, type, f.field)));
                    }
                    return in;
                }
                default: {
                    if (noValue) {
                        throw new IllegalArgumentException("El filtro " + f.op + " de " + f.field + " requiere un valor");
                    }
                    Expression<Comparable> e = (Expression<Comparable>) p;
                    Expression<Comparable> v = (Expression<Comparable>) (Expression) param(type, convert(f.value, type, f.field));
                    switch (f.op) {
                        case "gt":
                            return cb.greaterThan(e, v);
                        case "ge":
                            return cb.greaterThanOrEqualTo(e, v);
                        case "lt":
                            return cb.lessThan(e, v);
                        default:
                            return cb.lessThanOrEqualTo(e, v);
                    }
                }
            }
        }

        <T> ParameterExpression<T> param(Class<T> type, Object value) {
            ParameterExpression<T> pe = cb.parameter(type);
            values.add(new Object[]{pe, value});
            return pe;
        }

        @SuppressWarnings("unchecked")
        void bind(TypedQuery<?> q) {
            for (Object[] v : values) {
                q.setParameter((Parameter<Object>) v[0], v[1]);
            }
        }
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return Character.class;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(JsonElement v, Class<?> type, String field) {
        if (v == null || v.isJsonNull()) {
            return null;
        }
        if (!v.isJsonPrimitive()) {
            throw new IllegalArgumentException("Valor no admitido para " + field + ": " + v);
        }
        String s = v.getAsString().trim();
        try {
            if (type == String.class) {
                return v.getAsString();
            }
            if (type == Long.class) {
                return new BigDecimal(s).longValueExact();
            }
            if (type == Integer.class) {
                return new BigDecimal(s).intValueExact();
            }
            if (type == Short.class) {
                return new BigDecimal(s).shortValueExact();
            }
            if (type == Byte.class) {
                return new BigDecimal(s).byteValueExact();
            }
            if (type == Double.class) {
                return Double.valueOf(s);
            }
            if (type == Float.class) {
                return Float.valueOf(s);
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(s);
            }
            if (type == BigInteger.class) {
                return new BigDecimal(s).toBigIntegerExact();
            }
            if (type == Boolean.class) {
                if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
                    throw new IllegalArgumentException(s);
                }
                return Boolean.valueOf(s);
            }
            if (type == Character.class && s.length() == 1) {
                return s.charAt(0);
            }
            if (type.isEnum()) {
                return Enum.valueOf((Class<Enum>) type, s);
            }
            if (Date.class.isAssignableFrom(type)) {
                long millis = v.getAsJsonPrimitive().isNumber() ? v.getAsLong() : parseDate(s);
                if (type == java.sql.Timestamp.class) {
                    return new java.sql.Timestamp(millis);
                }
                if (type == java.sql.Date.class) {
                    return new java.sql.Date(millis);
                }
                if (type == java.sql.Time.class) {
                    return new java.sql.Time(millis);
                }
                return new Date(millis);
            }
        } catch (IllegalArgumentException | ArithmeticException | DateTimeParseException e) {
            throw new IllegalArgumentException("Valor no válido para " + field + ": " + s, e);
        }
        throw new IllegalArgumentException("Tipo de campo no admitido en el filtro: " + field);
    }

    private static long parseDate(String s) {
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        if (s.length() <= 10) {
            return LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return Instant.parse(s).toEpochMilli();
            } catch (DateTimeParseException e2) {
                return LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
        }
    }
}
