/*
 * Serves action log entries through two read-only GET endpoints under logs/actionlog that share
 * one selection order: objId first, then clazz, then a general listing. Both check the same
 * permission first and serialize the result with JConfUtils using the caller's jconf parameter.
 * getData builds its fallback from a filter expression in the query parameter. get instead pages
 * through all entries with default paging values.
 */
package com.alsalor.base.logs;

import com.alsalor.base.logs.cont.ActionLogCont;
import com.alsalor.base.logs.entities.ActionLog;
import com.alsalor.core.GenericServ;
import com.alsalor.core.log.NotRequestLog;
import com.alsalor.core.pagination.PaginateTran;
import com.alsalor.core.pagination.ResultPaginated;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import ru.savvy.jpafilterbuilder.alsalor.FilterC;

@RequestScoped
@Path("logs/actionlog")
@NotRequestLog
public class ActionLogServ extends GenericServ<ActionLogCont> {

    @GET
    @Path("/getData")
    @Produces("application/json")
    public String getData(
            @QueryParam("jconf") String jconf,
            @QueryParam("clazz") String clazz,
            @QueryParam("query") String query,
            @QueryParam("objId") Long id
    ) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        SecurityM.testPermitted("ACTION_LOG_LIST");
        String res;
        // objId takes priority, so when both objId and clazz are supplied, clazz is ignored.
        if (id != null) {
            List<ActionLog> actionLogs = cont.findObjID(id);
            res = JConfUtils.gen(actionLogs, jconf);

        } else if (clazz != null) {
            List<ActionLog> actionLogs = cont.findClazz(clazz);
            res = JConfUtils.gen(actionLogs, jconf);
        } else {
            // This branch is reached whenever objId and clazz are both absent, including when
            // query itself is null.
            FilterC filterC = new FilterC(query, ActionLog.class);
            // The parsed filter decides the shape of the reply: with pagination present it returns
            // a paginated result, otherwise the plain query result.
            if (filterC.getPagination() != null) {
                res = JConfUtils.gen(cont.queryPaginate(filterC), jconf);
            } else {
                res = JConfUtils.gen(cont.query(filterC), jconf);
            }
        }
        return res;

    }

    /**
     * Uses the same objId/clazz precedence as getData, but its fallback pages through all entries
     * instead of applying a filter.
     */
    @GET
    @Produces("application/json")
    public String get(
            @QueryParam("objId") Long id,
            @QueryParam("clazz") String clazz,
            @QueryParam("pageNumber") Integer pageNumber,
            @QueryParam("pageSize") Integer pageSize,
            @QueryParam("jconf") String jconf
    ) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        SecurityM.testPermitted("ACTION_LOG_LIST");
        String response;
        if (id != null) {
            List<ActionLog> actionLogs = cont.findObjID(id);
            response = JConfUtils.gen(actionLogs, jconf);
        } else if (clazz != null) {
            List<ActionLog> actionLogs = cont.findClazz(clazz);
            response = JConfUtils.gen(actionLogs, jconf);
        } else {
            PaginateTran paginateTran = new PaginateTran();
            // Missing values default to page 1 and size 10, so ?pageSize=25 alone asks for page 1
            // with 25 entries. Explicit values, including zero or negatives, are passed through
            // unchanged.
            paginateTran.setPageNumber(pageNumber == null ? 1 : pageNumber);
            paginateTran.setPageSize(pageSize == null ? 10 : pageSize);
            ResultPaginated findAll = cont.findAll(paginateTran);
            response = JConfUtils.gen(findAll, jconf);
        }
        return response;
    }
}
