package com.alsalor.core;

import com.alsalor.core.extras.Op;
import com.alsalor.jconf.JConfUtils;

import io.vertx.core.json.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.PostConstruct;

import ru.savvy.jpafilterbuilder.alsalor.FilterC;

/**
 * Base of the JAX-RS resources of controller C. cont is looked up from the type argument when
 * the resource is created. get carries no JAX-RS annotation: the resources that list override it
 * with @GET.
 */
public abstract class GenericServ<C> {

    protected C cont;

    @PostConstruct
    @SuppressWarnings("unchecked")
    public void initCont() {
        Class<?> type = CoreGlobal.typeArgument(getClass(), GenericServ.class, 0);
        if (type != null && type != Object.class) {
            cont = (C) CoreGlobal.injectEJB(type);
        }
    }

    /**
     * id: that row; otherwise the rows of the filter in query, one page when the filter has
     * pagination. The answer is shaped by jconf.
     */
    public String get(GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        GenericCont<?> gc = (GenericCont<?>) cont;
        Object res;
        if (tran.getId() != null) {
            res = gc.find(tran.getId());
        } else {
            FilterC filterC = new FilterC(tran.getQuery(), gc.getEntityClass());
            if (filterC.getPagination() != null) {
                res = gc.queryPaginate(filterC);
            } else {
                res = gc.query(filterC);
            }
        }
        return JConfUtils.gen(res, tran.getJconf());
    }

    /**
     * {"sms": "Se agregó el país <b>Argentina</b> correctamente"}; a list gives the plural form.
     */
    public String genSms(Object entity, Op op) {
        return genSms(smsText(entity, op));
    }

    public String genSms(String sms) {
        return new JsonObject().put("sms", sms).encode();
    }

    public String genList(Object obj, String jconf) throws Exception {
        return JConfUtils.gen(obj, jconf);
    }

    /**
     * Success text for the entity (or collection of entities) and operation, named by its
     * @EntityInfo and MyName.
     */
    public static String smsText(Object entity, Op op) {
        if (entity instanceof Collection) {
            Collection<?> list = (Collection<?>) entity;
            if (list.size() == 1) {
                return smsText(list.iterator().next(), op);
            }
            EntityInfo info = list.isEmpty() || list.iterator().next() == null
                    ? null : list.iterator().next().getClass().getAnnotation(EntityInfo.class);
            String names = namePlural(info);
            if (list.isEmpty()) {
                return "No se " + verb(op, true) + " " + names;
            }
            List<String> myNames = new ArrayList<>();
            for (Object o : list) {
                String n = myName(o);
                if (n != null) {
                    myNames.add(n);
                }
            }
            String article = info == null || info.gender().isMale() ? "los " : "las ";
            return "Se " + verb(op, true) + " " + article + names
                    + (myNames.isEmpty() ? "" : " <b>" + String.join(", ", myNames) + "</b>") + " correctamente";
        }
        if (entity == null) {
            return "Se " + verb(op, false) + " correctamente";
        }
        EntityInfo info = entity.getClass().getAnnotation(EntityInfo.class);
        String el = info == null ? "el registro" : (info.gender().isMale() ? "el " : "la ") + info.name();
        String n = myName(entity);
        return "Se " + verb(op, false) + " " + el + (n == null ? "" : " <b>" + n + "</b>") + " correctamente";
    }

    private static String myName(Object entity) {
        return entity instanceof MyName ? ((MyName) entity).myName() : null;
    }

    private static String namePlural(EntityInfo info) {
        if (info == null) {
            return "registros";
        }
        return info.namePlural().isEmpty() ? info.name() : info.namePlural();
    }

    private static String verb(Op op, boolean plural) {
        if (op == null) {
            return plural ? "guardaron" : "guardó";
        }
        switch (op) {
            case CREATE:
                return plural ? "agregaron" : "agregó";
            case UPDATE:
                return plural ? "modificaron" : "modificó";
            default:
                return plural ? "quitaron" : "quitó";
        }
    }
}
