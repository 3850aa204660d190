package com.alsalor.base.contenido.cont;

import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.contenido.entities.EspacioUsado;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.GenericCont;
import com.alsalor.core.GetTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.session.SessionUser;

import java.util.List;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.FlushModeType;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;

import ru.savvy.jpafilterbuilder.alsalor.FilterC;

/**
 * Keeps the space used by each user's uploads. The owner of a content is its createdBy user, or
 * the session user while createdBy is still empty; contents without either are not counted.
 */
@Stateless
@LocalBean
public class EspacioUsadoCont extends GenericCont<EspacioUsado> {

    /**
     * Adds the size of a new content to its owner's used space, creating the row when missing.
     */
    public void add(Contenido contenido) {
        sumar(contenido, size(contenido.getSize()));
    }

    /**
     * A replaced file: adds the difference between the new size and sizeOld.
     */
    public void add(Contenido contenido, Long sizeOld) {
        sumar(contenido, size(contenido.getSize()) - size(sizeOld));
    }

    /**
     * Subtracts the size of a removed content; the used space never goes below zero.
     */
    public void remove(Contenido contenido) {
        sumar(contenido, -size(contenido.getSize()));
    }

    /**
     * Rows filtered by user id and by a text contained in the user name (case-insensitive), ordered
     * by user name. Only the pagination of tran's query is read: with it the result is a
     * ResultPaginated, otherwise the whole list.
     */
    public Object getEspacioUsados(GetTran tran, String filter, Long user) throws Exception {
        StringBuilder where = new StringBuilder(" WHERE 1=1");
        if (user != null) {
            where.append(" AND e.userId=:user");
        }
        if (StringUtils.isNotBlank(filter)) {
            where.append(" AND LOWER(e.userName) LIKE :filter");
        }
        Query q = em.createQuery("Select e FROM EspacioUsado as e" + where + " ORDER BY e.userName");
        Query qCount = em.createQuery("Select count(e) FROM EspacioUsado as e" + where);
        if (user != null) {
            q.setParameter("user", user);
            qCount.setParameter("user", user);
        }
        if (StringUtils.isNotBlank(filter)) {
            String like = "%" + filter.trim().toLowerCase() + "%";
            q.setParameter("filter", like);
            qCount.setParameter("filter", like);
        }

        Integer pageNumber = null;
        Integer pageSize = null;
        if (tran != null && tran.getQuery() != null) {
            var pagination = new FilterC(tran.getQuery(), EspacioUsado.class).getPagination();
            if (pagination != null) {
                pageNumber = pagination.getPageNumber();
                pageSize = pagination.getPageSize();
            }
        }
        if (pageSize == null || pageSize <= 0) {
            return q.getResultList();
        }
        int page = pageNumber == null || pageNumber < 1 ? 1 : pageNumber;
        q.setFirstResult((page - 1) * pageSize);
        q.setMaxResults(pageSize);
        List<?> list = q.getResultList();
        long count = (Long) qCount.getSingleResult();

        ResultPaginated res = new ResultPaginated();
        res.setList(list);
        res.setPages((int) Math.ceil((double) count / pageSize));
        res.setCount(count);
        return res;
    }

    private void sumar(Contenido contenido, long delta) {
        User user = owner(contenido);
        if (user == null) {
            return;
        }
        EspacioUsado espacio = findByUser(user);
        if (espacio == null) {
            espacio = new EspacioUsado();
            espacio.setUser(user);
            espacio.setCapacidadUsada(0L);
            em.persist(espacio);
        }
        // The denormalised id and name are refreshed on every change.
        espacio.setUserId(user.getId());
        espacio.setUserName(user.getName());
        espacio.setCapacidadUsada(Math.max(0L, size(espacio.getCapacidadUsada()) + delta));
        em.merge(espacio);
    }

    private User owner(Contenido contenido) {
        Long userId = contenido.getCreatedBy();
        if (userId == null) {
            SessionUser sessionUser = SessionManager.getUser();
            userId = sessionUser == null ? null : sessionUser.getId();
        }
        return userId == null ? null : em.find(User.class, userId);
    }

    private EspacioUsado findByUser(User user) {
        Query q = em.createNamedQuery("EspacioUsado.find.user");
        q.setParameter("user", user);
        // No flush here: a pending removal (e.g. a content still referenced by its owner) must
        // wait for the commit, which deletes the rows in their dependency order.
        q.setFlushMode(FlushModeType.COMMIT);
        q.setMaxResults(1);
        List<?> res = q.getResultList();
        return res.isEmpty() ? null : (EspacioUsado) res.get(0);
    }

    private static long size(Long size) {
        return size == null ? 0L : size;
    }

}
