package com.alsalor.core;

import com.alsalor.core.ex.Ex;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.logicalremove.RemoveTranList;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Controller of entity E written from trans T: create, update and remove are the subclass's;
 * this adds removal by id or list, save (create or update by the tran's id) and the save of a
 * child referenced by a field of its owner.
 */
public abstract class GenericContTran<E, T> extends GenericCont<E> {

    /**
     * How a replaced child is removed: physically or sent to the trash.
     */
    public enum RemoveType {
        FISICO,
        LOGICO
    }

    /**
     * What happens to the previous child when the owner's field gets another one: only the
     * reference changes, or the previous child is also removed.
     */
    public enum ReferencedChangeType {
        CHANGE,
        CHANGE_AND_REMOVEFISICAL
    }

    /**
     * Whether the owner's field may be left null when no child tran is given.
     */
    public enum ReferencedNullableType {
        NULL,
        NOT_NULL
    }

    public abstract E create(T tran) throws Exception;

    public abstract E update(T tran) throws Exception;

    public abstract E remove(RemoveTran tran) throws Exception;

    public E remove(Long id) throws Exception {
        return remove(new RemoveTran(id));
    }

    /**
     * Removes each id of the list; returns the removed rows.
     */
    public List<E> remove(RemoveTranList tran) throws Exception {
        List<E> res = new LinkedList<>();
        if (tran != null && tran.getIds() != null) {
            for (Long id : tran.getIds()) {
                res.add(remove(new RemoveTran(id)));
            }
        }
        return res;
    }

    /**
     * create when the tran has no id, else update.
     */
    public E save(T tran) throws Exception {
        if (tranId(tran) == null) {
            return create(tran);
        }
        return update(tran);
    }

    /**
     * Saves the child tran and sets it in the field fieldName of owner (which may be an entity
     * not persisted yet). A null or unset tran leaves the field null (NULL) or fails (NOT_NULL);
     * a tran without id creates the child, with id updates it. The tran's me becomes the saved
     * child. With CHANGE_AND_REMOVEFISICAL a previous, different child is removed as removeType
     * says.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public E save(T childTran, Object owner, String fieldName, RemoveType removeType,
            ReferencedChangeType changeType, ReferencedNullableType nullableType) throws Exception {
        Field field = CoreGlobal.getField(owner.getClass(), fieldName);
        if (field == null) {
            throw new IllegalArgumentException("No existe el campo " + fieldName + " en " + owner.getClass().getName());
        }
        field.setAccessible(true);
        Object previous = field.get(owner);

        E child = null;
        boolean unset = childTran == null
                || (childTran instanceof GenericTran && !((GenericTran) childTran).isSet());
        if (unset) {
            if (nullableType == ReferencedNullableType.NOT_NULL) {
                throw new Ex("Debe ingresar " + entityInfoEl(info()));
            }
        } else {
            child = tranId(childTran) == null ? create(childTran) : update(childTran);
            if (childTran instanceof GenericTran) {
                ((GenericTran) childTran).setMe(child);
            }
        }
        // A managed owner records changes through its setters only (the JPA provider weaves
        // them), so the setter is used; the field is written directly when there is none.
        try {
            owner.getClass().getMethod("set" + Character.toUpperCase(fieldName.charAt(0))
                    + fieldName.substring(1), field.getType()).invoke(owner, child);
        } catch (NoSuchMethodException e) {
            field.set(owner, child);
        }

        if (previous != null && !Objects.equals(previous, child)
                && changeType == ReferencedChangeType.CHANGE_AND_REMOVEFISICAL) {
            removeChild((E) previous, removeType);
        }
        return child;
    }

    private void removeChild(E previous, RemoveType removeType) throws Exception {
        if (removeType == RemoveType.LOGICO && previous instanceof AuditableEntity) {
            AuditableEntity ae = (AuditableEntity) previous;
            ae.setDeletedAt(new Date());
            em.merge(previous);
        } else if (previous instanceof PersistableEntity && ((PersistableEntity) previous).getId() != null) {
            remove(new RemoveTran(((PersistableEntity) previous).getId()));
        }
    }

    private EntityInfo info() {
        return getEntityClass() == null ? null : getEntityClass().getAnnotation(EntityInfo.class);
    }

    private static Long tranId(Object tran) {
        return tran instanceof GenericTran ? ((GenericTran<?>) tran).getId() : null;
    }
}
