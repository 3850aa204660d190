package com.alsalor.core;

import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.http.HttpRequest;
import com.alsalor.core.http.HttpRequestManagement;
import com.alsalor.core.http.HttpResponse;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.util.SearchUtil;

import io.vertx.core.json.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.Lob;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;
import javax.ws.rs.container.ContainerRequestContext;
import javax.validation.constraints.Size;

import ru.savvy.jpafilterbuilder.alsalor.FilterC;

/**
 * Base of the EJB controllers of entity E: lookups, listings and the checks shared by the
 * controllers. Messages name the entity through its @EntityInfo. The subclasses are @Stateless
 * @LocalBean.
 */
public abstract class GenericCont<E> {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

    private static final String RECAPTCHA_URL = "https://www.google.com/recaptcha/api/siteverify";

    @PersistenceContext
    protected EntityManager em;

    private Class<E> entityClass;

    public GenericCont() {
    }

    public EntityManager getEm() {
        return em;
    }

    /**
     * E of the concrete controller, read from the generic superclass chain (container subclasses
     * in between are skipped); null for a raw controller.
     */
    @SuppressWarnings("unchecked")
    public Class<E> getEntityClass() {
        if (entityClass == null) {
            entityClass = (Class<E>) CoreGlobal.typeArgument(getClass(), GenericCont.class, 0);
        }
        return entityClass;
    }

    // ---------------------------------------------------------------- lookups

    /**
     * The row with that id; null for a null id or when it does not exist.
     */
    public E find(Long id) {
        if (id == null) {
            return null;
        }
        return em.find(getEntityClass(), id);
    }

    /**
     * The rows with those ids that exist, in the same order.
     */
    public List<E> find(Collection<Long> ids) {
        List<E> res = new LinkedList<>();
        if (ids != null) {
            for (Long id : ids) {
                E e = find(id);
                if (e != null) {
                    res.add(e);
                }
            }
        }
        return res;
    }

    /**
     * Like find, but Ex when no id is given or the row does not exist.
     */
    public E findEx(Long id) throws Ex {
        if (id == null) {
            throw new Ex("No se recibió el identificador " + del(info(null)));
        }
        E e = em.find(getEntityClass(), id);
        if (e == null) {
            throw new Ex("No se encontró " + el(info(null)));
        }
        return e;
    }

    /**
     * findEx of each id; empty list for null.
     */
    public List<E> findEx(List<Long> ids) throws Ex {
        List<E> res = new LinkedList<>();
        if (ids != null) {
            for (Long id : ids) {
                res.add(findEx(id));
            }
        }
        return res;
    }

    /**
     * The rows with those ids that exist; empty set for null.
     */
    public Set<E> findAsSet(Collection<Long> ids) {
        return new LinkedHashSet<>(find(ids));
    }

    public List<E> findAll() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<E> cq = cb.createQuery(getEntityClass());
        cq.select(cq.from(getEntityClass()));
        return em.createQuery(cq).getResultList();
    }

    public long count() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        cq.select(cb.count(cq.from(getEntityClass())));
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Rows [from, from + limit) ordered by id; a null from starts at 0, a null limit has no end.
     */
    public List<E> findFromToLimit(Integer from, Integer limit) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<E> cq = cb.createQuery(getEntityClass());
        Root<E> root = cq.from(getEntityClass());
        cq.select(root).orderBy(cb.asc(root.get(idAttribute())));
        TypedQuery<E> q = em.createQuery(cq);
        q.setFirstResult(from == null ? 0 : Math.max(0, from));
        if (limit != null) {
            q.setMaxResults(limit);
        }
        return q.getResultList();
    }

    /**
     * n random rows; with unique the same row is not returned twice (then at most all rows).
     */
    public List<E> findRandom(int n, boolean unique) {
        List<Long> ids = allIds();
        List<E> res = new LinkedList<>();
        if (ids.isEmpty()) {
            return res;
        }
        if (unique) {
            Collections.shuffle(ids);
            for (Long id : ids.subList(0, Math.min(n, ids.size()))) {
                res.add(find(id));
            }
        } else {
            for (int i = 0; i < n; i++) {
                res.add(find(ids.get(ThreadLocalRandom.current().nextInt(ids.size()))));
            }
        }
        return res;
    }

    /**
     * Id of a random row; null when there are none.
     */
    public Long findRandomId() {
        List<Long> ids = allIds();
        if (ids.isEmpty()) {
            return null;
        }
        return ids.get(ThreadLocalRandom.current().nextInt(ids.size()));
    }

    public E getReferenceEx(Long id) throws Ex {
        return findEx(id);
    }

    /**
     * First row of the query, null when it returns none.
     */
    @SuppressWarnings("unchecked")
    public <X> X singleResult(Query query) {
        query.setMaxResults(1);
        List<?> list = query.getResultList();
        return list.isEmpty() ? null : (X) list.get(0);
    }

    /**
     * Plain merge, without @MethodName.
     */
    public E nativeMerge(E entity) {
        return em.merge(entity);
    }

    /**
     * Merge in a transaction of its own (only when called through the EJB reference).
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public E nativeMergeRN(E entity) {
        return em.merge(entity);
    }

    // ---------------------------------------------------------------- listings

    /**
     * Rows selected by the filter, with its orders, without paging.
     */
    public List<E> query(FilterC filter) {
        TypedQuery<E> q = filter.toQuery(em);
        return q.getResultList();
    }

    /**
     * One page of the rows selected by the filter (pagination of the filter, defaults 1 and 10).
     */
    public ResultPaginated queryPaginate(FilterC filter) {
        Integer pageNumber = filter.getPagination() == null ? null : filter.getPagination().getPageNumber();
        Integer pageSize = filter.getPagination() == null ? null : filter.getPagination().getPageSize();
        int page = pageNumber == null || pageNumber < 1 ? 1 : pageNumber;
        int size = pageSize == null || pageSize < 1 ? 10 : pageSize;
        TypedQuery<E> q = filter.toQuery(em);
        q.setFirstResult((page - 1) * size);
        q.setMaxResults(size);
        long count = filter.toCountQuery(em).getSingleResult();
        return paginated(q.getResultList(), count, size);
    }

    /**
     * Text search on a column that holds SearchUtil.toStore text: rows whose column contains the
     * search text (lower case, no accents), newest first, paged by the DTO (defaults 1 and 10).
     */
    public ResultPaginated search(SearchDTO search, String field) throws Exception {
        int page = search.getPageNumber() == null || search.getPageNumber() < 1 ? 1 : search.getPageNumber();
        int size = search.getPageSize() == null || search.getPageSize() < 1 ? 10 : search.getPageSize();
        String text = SearchUtil.toStore(search.getTexto());
        String pattern = "%" + (text == null ? "" : text) + "%";

        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<E> cq = cb.createQuery(getEntityClass());
        Root<E> root = cq.from(getEntityClass());
        cq.select(root).where(like(cb, root, field)).orderBy(cb.desc(root.get(idAttribute())));
        TypedQuery<E> q = em.createQuery(cq);
        q.setParameter("texto", pattern);
        q.setFirstResult((page - 1) * size);
        q.setMaxResults(size);

        CriteriaQuery<Long> cc = cb.createQuery(Long.class);
        Root<E> rootCount = cc.from(getEntityClass());
        cc.select(cb.count(rootCount)).where(like(cb, rootCount, field));
        TypedQuery<Long> qc = em.createQuery(cc);
        qc.setParameter("texto", pattern);

        return paginated(q.getResultList(), qc.getSingleResult(), size);
    }

    private static Predicate like(CriteriaBuilder cb, Root<?> root, String field) {
        Expression<String> column = root.<String>get(field);
        return cb.like(column, cb.parameter(String.class, "texto"));
    }

    private static ResultPaginated paginated(List<?> list, long count, int size) {
        ResultPaginated res = new ResultPaginated();
        res.setList(list);
        res.setCount(count);
        res.setPages((int) ((count + size - 1) / size));
        return res;
    }

    private SingularAttribute<? super E, ?> idAttribute() {
        EntityType<E> type = em.getMetamodel().entity(getEntityClass());
        return type.getId(type.getIdType().getJavaType());
    }

    private List<Long> allIds() {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Object> cq = cb.createQuery(Object.class);
        Root<E> root = cq.from(getEntityClass());
        cq.select(root.get(idAttribute()));
        List<Long> ids = new ArrayList<>();
        for (Object id : em.createQuery(cq).getResultList()) {
            ids.add((Long) id);
        }
        return ids;
    }

    // ---------------------------------------------------------------- checks

    /**
     * True for null, a blank String and an empty Collection or Map.
     */
    public boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return false;
    }

    public boolean isEmptyId(Long id) {
        return id == null || id <= 0;
    }

    public boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    /**
     * Ex(message) when the value is empty (isEmpty); returns this to chain the checks.
     */
    public GenericCont<E> emptyEx(Object value, String message) throws Ex {
        if (isEmpty(value)) {
            throw new Ex(message);
        }
        return this;
    }

    public void emptyExc(String value, String message) throws Ex {
        if (isEmpty(value)) {
            throw new Ex(message);
        }
    }

    /**
     * Ex "Debe ingresar el <fieldName> del <entity>" when the value is empty.
     */
    public void emptyExGen(String value, String fieldName) throws Ex {
        if (isEmpty(value)) {
            throw new Ex("Debe ingresar el " + fieldName + " " + del(info(null)));
        }
    }

    /**
     * Ex(String.format(format, max)) when the value is longer than max.
     */
    public void maxLength(String value, int max, String format) throws Ex {
        if (value != null && value.length() > max) {
            throw new Ex(String.format(format, max));
        }
    }

    /**
     * Checks every String field of the entity against its @Size(max) or @Column(length).
     */
    public void maxLength(E entity) throws Ex {
        if (entity == null) {
            return;
        }
        for (Class<?> c = entity.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                int max;
                String message = null;
                Size size = f.getAnnotation(Size.class);
                Column column = f.getAnnotation(Column.class);
                if (size != null) {
                    max = size.max();
                    if (!size.message().startsWith("{")) {
                        message = size.message();
                    }
                } else if (column != null && column.columnDefinition().isEmpty() && !f.isAnnotationPresent(Lob.class)) {
                    max = column.length();
                } else {
                    continue;
                }
                String value;
                try {
                    f.setAccessible(true);
                    value = (String) f.get(entity);
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (value != null && value.length() > max) {
                    throw new Ex(message != null ? message
                            : "El campo " + f.getName() + " no puede superar los " + max + " caracteres");
                }
            }
        }
    }

    /**
     * Duplicate check: nothing when found is null; Ex when it exists, telling whether it is in
     * the trash (papelera) so that it can be restored instead.
     */
    public void existDisabledEx(E found) throws Ex {
        if (found == null) {
            return;
        }
        EntityInfo info = info(found);
        String msg = "Ya existe " + un(info) + " con esos datos";
        if (found instanceof AuditableEntity && ((AuditableEntity) found).getDeletedAt() != null) {
            msg += " en la papelera";
        }
        throw new Ex(msg);
    }

    public void existDisabledEx(E found, String message) throws Ex {
        if (found != null) {
            throw new Ex(message);
        }
    }

    /**
     * Verifies the reCAPTCHA token of the request (header g-recaptcha-response) with the secret of
     * the "sistem" settings; skipped when no secret is set.
     */
    public void validateRecaptcha() throws Exception {
        SistemConfig sc = ServerConfigCont.read("sistem", SistemConfig.class);
        if (sc == null || isEmpty(sc.getRecaptcha_secret())) {
            return;
        }
        ContainerRequestContext request = RequestContext.getContainerRequestContext();
        String token = request == null ? null : request.getHeaderString("g-recaptcha-response");
        if (isEmpty(token)) {
            throw new Ex("No se pudo validar el captcha");
        }
        String url = isEmpty(sc.getRecaptcha_url()) ? RECAPTCHA_URL : sc.getRecaptcha_url();
        HttpRequest req = new HttpRequest(url, HttpRequest.HttpMethod.POST);
        req.addContentParam("secret", sc.getRecaptcha_secret());
        req.addContentParam("response", token);
        HttpResponse resp = HttpRequestManagement.send(req);
        boolean success = false;
        if (resp != null && resp.getCode() >= 200 && resp.getCode() < 300) {
            try {
                success = new JsonObject(resp.getResponse()).getBoolean("success", false);
            } catch (RuntimeException e) {
                success = false;
            }
        }
        if (!success) {
            throw new Ex("No se pudo validar el captcha");
        }
    }

    // ---------------------------------------------------------------- entity names

    /**
     * Article and name: "el contenido", "la provincia".
     */
    public String entityInfoEl(EntityInfo info) {
        return el(info);
    }

    private EntityInfo info(Object entity) {
        EntityInfo info = entity == null ? null : entity.getClass().getAnnotation(EntityInfo.class);
        if (info == null && getEntityClass() != null) {
            info = getEntityClass().getAnnotation(EntityInfo.class);
        }
        return info;
    }

    private static String el(EntityInfo info) {
        if (info == null) {
            return "el registro";
        }
        return (info.gender().isMale() ? "el " : "la ") + info.name();
    }

    private static String del(EntityInfo info) {
        if (info == null) {
            return "del registro";
        }
        return (info.gender().isMale() ? "del " : "de la ") + info.name();
    }

    private static String un(EntityInfo info) {
        if (info == null) {
            return "un registro";
        }
        return (info.gender().isMale() ? "un " : "una ") + info.name();
    }
}
