package com.alsalor.core;

import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.json.bind.annotation.JsonbTransient;

/**
 * Base of the request DTOs ("trans"). me is the entity the tran is built onto: set by the
 * controller on update, otherwise a new instance of the type argument made on first use.
 */
public class GenericTran<E> {

    private Long id;

    @JsonbTransient
    private transient E me;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @SuppressWarnings("unchecked")
    public E getMe() {
        if (me == null) {
            Class<?> type = CoreGlobal.typeArgument(getClass(), GenericTran.class, 0);
            if (type != null && type != Object.class && !Modifier.isAbstract(type.getModifiers())) {
                try {
                    me = (E) type.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("No se pudo crear " + type.getName(), e);
                }
            }
        }
        return me;
    }

    public void setMe(E me) {
        this.me = me;
    }

    /**
     * Writes the tran onto the entity; the subclasses copy their fields. This base returns me as
     * it is.
     */
    public PersistableEntity build(Op op) throws Ex, IllegalAccessException {
        return (PersistableEntity) getMe();
    }

    public PersistableEntity build() throws Ex, IllegalAccessException {
        return (PersistableEntity) getMe();
    }

    /**
     * True when any field (of this class and its superclasses) that is not static, transient or
     * marked @IsSetOmit holds a value.
     */
    public boolean isSet() throws IllegalAccessException {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                        || f.isAnnotationPresent(IsSetOmit.class)) {
                    continue;
                }
                f.setAccessible(true);
                if (f.get(this) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}
